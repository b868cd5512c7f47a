/*
 * Plain holder whose public fields a TrackInfoTask subclass fills, either with stream status
 * counters or with the tag strings read by fromTags. Every string starts as "", so getSongTitle
 * and getTrackDescription never meet null. EMPTY is one shared object, so any write to its fields
 * would be seen by every caller of empty().
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.media.MediaMetadataRetriever;

/**
 * What a TrackInfoTask found about a track: a live stream's server status (the fields of a
 * Shoutcast status page) or a file's tags. empty() is the one instance that stands for "nothing
 * found"; callers compare with it by reference.
 */
public class TrackMetadata {
	/**
	 * Built once and never replaced, so identity with it is a reliable "nothing found" test.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Stream status: 1 while the server has a source, 0 when it has none. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** Stream bitrate in kbps. */
	public int bitrate;
	public String artist = "";
	public String album = "";
	public String year = "";
	/**
	 * Package-private, so it can be set only within this package, as fromTags does. Other code
	 * reads it through getSongTitle.
	 */
	String songTitle = "";

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song a stream is playing now, or a file's title tag; "" when unknown. */
	public String getSongTitle() {
		return songTitle;
	}

	/** A file's other tags (artist, album, year), the known ones one a line; "" when none is known. */
	public String getTrackDescription() {
		StringBuilder text = new StringBuilder();
		for (String tag : new String[] {artist, album, year}) {
			if (tag.length() > 0) {
				// A separator goes before every present tag but the first, so there is none at the
				// end. Example: artist "A", album "", year "1999" gives "A", a line break, then
				// "1999".
				text.append(text.length() > 0 ? System.getProperty("line.separator") : "").append(tag);
			}
		}
		return text.toString();
	}

	/** Reads the title, artist, album and year tags of the retriever's source. */
	static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
		TrackMetadata tags = new TrackMetadata();
		tags.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag comes back null and becomes "". Present tags lose surrounding spaces, so a
		// blank tag counts as absent in getTrackDescription.
		return value != null ? value.trim() : "";
	}
}
