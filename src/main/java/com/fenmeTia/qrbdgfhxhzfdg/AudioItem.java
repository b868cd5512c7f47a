/*
 * Describes one playlist entry by uri, title, description, type and optional artist, album and
 * year, and travels between components as a Parcelable. Two items count as the same track when uri
 * and type match; titles and descriptions play no part. TrackType maps configuration strings to
 * kinds, with REMOTE as the fallback.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a remote playlist
 * (podcast feed, M3U or PLS) that the playlist's expander turns into tracks.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named in the activities' _track_types arrays by its string.
	 */
	public enum TrackType {
		/** A file bundled in the APK's assets, relative to the playlist folder. */
		ASSET("asset"),
		/** An audio file on a web server; it can be downloaded to the cache. */
		REMOTE("remote"),
		/** A live stream (Shoutcast or Icecast); it has no length and is never cached. */
		LIVE("live"),
		/** The URL of a podcast's RSS feed; expansion makes each episode a REMOTE track. */
		PODCAST("podcast"),
		/** The URL of an M3U or PLS playlist; expansion makes each entry a LIVE track. */
		PLAYLIST("playlist");

		/**
		 * The lowercase name matched by fromName, which differs from the constant's name that
		 * parcels use.
		 */
		public final String typeName;

		TrackType(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** True for types that name a remote playlist, to be fetched and expanded. */
		public boolean isExpandable() {
			return this == PODCAST || this == PLAYLIST;
		}

		/** The type named by a _track_types entry; an unknown or empty name is REMOTE. */
		public static TrackType fromName(String name) {
			if (name != null) {
				// Surrounding spaces and letter case are ignored, so " Live " gives LIVE.
				String trimmed = name.trim();
				for (TrackType type : values()) {
					if (type.typeName.equalsIgnoreCase(trimmed)) {
						return type;
					}
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String title;
	public String description;
	/** The asset path, relative to the playlist folder, or the URL of a remote track. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes REMOTE, so type is non-null after construction and matches and
		// writeToParcel can use it.
		this.type = type != null ? type : TrackType.REMOTE;
	}

	/** The one item that stands for no track; it matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null, or both name the same track. */
	public static boolean areSame(AudioItem first, AudioItem second) {
		if (first == null || second == null) {
			return first == second;
		}
		return first.matches(second);
	}

	/** True when the other item is the same track: the same uri and type. */
	public boolean matches(AudioItem other) {
		// other == this is a shortcut for the same object. Otherwise uri is compared by value with
		// two nulls equal, and type by identity.
		return other != null && (other == this || (equal(uri, other.uri) && type == other.type));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** True for a track on a web server, which can be downloaded to the cache (unless live). */
	public boolean isCacheable() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** True when a share of this track should carry its URL: a track on a web server. */
	public boolean isShareable() {
		return isCacheable();
	}

	private static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Seven strings in a fixed order, which createFromParcel reads back in the same order. The
		// type is stored by its constant name, for example "REMOTE", not by typeName.
		parcel.writeString(uri);
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(type.name());
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel parcel) {
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
					TrackType.valueOf(parcel.readString()));
			item.artist = parcel.readString();
			item.album = parcel.readString();
			item.year = parcel.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
