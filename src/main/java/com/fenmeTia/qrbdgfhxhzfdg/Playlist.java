/*
 * Keeps a private copy of the track list, a current index and an optional shuffled order, and
 * computes from them a play order that advance() and previous() walk under the repeat mode.
 * Building happens in PlaylistExpander, either straight from resource arrays or by fetching remote
 * feeds and stream playlists on the caller's thread, with a volatile state that cancel() can flip
 * from another thread. PlaylistLoader turns a playlist into a JSON file holding the save time and
 * its fields, and back again; open() must run before read(). readAll() is the shared UTF-8 reader
 * for HTTP bodies and saved files.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, and the rules for moving through it under a
 * shuffle and a repeat mode. Lists are built by a PlaylistExpander (from resource arrays, with
 * remote playlists fetched and expanded) and saved and loaded by a PlaylistLoader.
 */
public class Playlist {

	/** SEQUENTIAL plays in list order; SHUFFLE plays in the order the last shuffle() drew. */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** OFF stops after the last track; ONE_TRACK replays a finished track; ALL_TRACKS wraps. */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** MANUAL for a user's skip; AUTOMATIC when the current track has finished playing. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/** Where a playlist comes from: AUTOMATIC lists are built from the activity's resources. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	public String id;
	public String name;
	public String description;
	public String author;
	public String version;
	public String category;
	public String image;
	public String sourceUrl;
	public String options;
	/** Asset tracks are opened as folder + "/" + uri when the folder is set. */
	public String folder;
	public String className;
	public long created;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order, indexes into items; drawn on first need in SHUFFLE mode. */
	private int[] shuffleOrder;
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// Copies the caller's list so later changes to it do not reach this playlist.
		this.items = new ArrayList<AudioItem>(items);
	}

	/** Called by activities before they compare lists; comparing needs nothing prepared. */
	public static void prepare() {
	}

	/**
	 * True when a track of the resource arrays names a remote playlist (type "podcast" or
	 * "playlist"), so the list must be fetched and expanded by the PlaylistManager.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array; a podcast or playlist entry with an empty file name does not
		// count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of the first item that matches the given one, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.matches rather than equals, so when duplicates exist the first
			// matching track wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with the given uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so it returns -1 rather than finding a track that has no
			// uri.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current index; -1 means no current track, and other invalid indexes are ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false even when no track is current.
		return index != -1 && index == currentIndex;
	}

	/** True for the same list: a Playlist with the same id and the same items in the same order. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist that = (Playlist) other;
		// Ids compare null-safely; a size mismatch ends the check before any item is compared.
		if (!(id == null ? that.id == null : id.equals(that.id)) || that.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(that.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when the other list is the same list and would play its tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// playOrder() may draw a shuffle order on either list as a side effect, and two separately
		// shuffled lists rarely agree.
		return matches(other) && Arrays.equals(playOrder(), other.playOrder());
	}

	/** Draws a new play order for SHUFFLE mode, with the current track (if any) first. */
	public void shuffle() {
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Random random = new Random();
		// Fisher–Yates: each step swaps position i with a random position at or before it, so
		// every order is equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Moves the current track to the front: with current 2 and a drawn order [3, 0, 2, 1],
		// position 2 swaps with position 0, giving [2, 0, 3, 1]; with no current track (-1)
		// nothing moves.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. A finished track (AUTOMATIC) stays current under
	 * ONE_TRACK. Past the last track the list wraps under ONE_TRACK and ALL_TRACKS for a manual
	 * skip, and under ALL_TRACKS for a finished track; otherwise nothing moves. With no current
	 * track the first in play order becomes current.
	 *
	 * @return true when there is a current track to play, false at the end of the list
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			currentIndex = order[0];
			return true;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example with order [0, 1, 2] and track 2 current: position becomes 3, equal to the
		// length, so OFF returns false and leaves 2 current, while ALL_TRACKS, or ONE_TRACK on a
		// manual skip, wraps to track 0.
		position++;
		if (position == order.length) {
			if (repeatMode == RepeatMode.OFF || (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC)) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the previous track in play order. Before the first track it wraps to the last
	 * when a repeat mode is on, and otherwise stays.
	 *
	 * @return true when the current track changed
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			currentIndex = order[0];
			return true;
		}
		// Example with order [0, 1, 2] and track 0 current: OFF returns false and keeps 0; any
		// repeat mode sets position to 3, so order[2], the last track, becomes current.
		if (position == 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = order.length;
		}
		currentIndex = order[position - 1];
		return true;
	}

	/**
	 * SEQUENTIAL builds a fresh identity order on every call; SHUFFLE reuses the stored order and
	 * draws one only when none exists or its length no longer fits items.
	 */
	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Returns -1 for the -1 index or for any index not in the order, which callers treat as no
	 * current track.
	 */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist: from the resource arrays (fromResources), or from arrays whose remote
	 * playlists it fetches over HTTP and expands into tracks (expand, on a worker thread).
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String playlistId;
		public String name;
		public String description;
		public String author;
		public String version;
		public String category;
		public String image;
		public String sourceUrl;
		public String options;
		public String folder;
		public String className;
		public long created;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel() writes it from another thread while expand() reads it between
		 * tracks.
		 */
		private volatile State state = State.PENDING;
		/**
		 * The fetch in progress, if any, published so cancel() can disconnect it and unblock the
		 * worker's read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// Only the calling object's class name is kept; the playlist id and name stay null
			// until set.
			className = context.getClass().getName();
		}

		public PlaylistExpander(String playlistId, String name) {
			this.playlistId = playlistId;
			this.name = name;
		}

		/** Adds the tracks of the four resource arrays as they stand, fetching nothing. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// Rows follow the files array; a shorter titles, descriptions or types array gives
			// empty strings through entry() for the missing rows.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.fromName(entry(types, i))));
			}
			return this;
		}

		/**
		 * Adds the tracks of the arrays. A track whose type names a remote playlist is fetched
		 * over HTTP and replaced by its entries: a podcast feed (RSS) by its episodes, an M3U or
		 * PLS playlist by its streams. A failed fetch fails the expansion, and build() then
		 * returns null. Runs on the caller's thread; cancel() stops it between and during fetches.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expander runs once: a second call, or one after cancel(), returns without
			// touching the items.
			if (state != State.PENDING) {
				return this;
			}
			state = State.RUNNING;
			try {
				// The state check lets a cancel stop the loop before the next track is fetched.
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
					if (type == AudioItem.TrackType.PODCAST) {
						items.addAll(parseFeed(fetch(files[i])));
					}
					else if (type == AudioItem.TrackType.PLAYLIST) {
						items.addAll(parseStreamPlaylist(files[i], fetch(files[i]), entry(titles, i), entry(descriptions, i)));
					}
					else {
						// Every other type is added as the track it names, with no fetch.
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			}
			catch (IOException e) {
				// A cancel that breaks the open fetch lands here; the state is then CANCELLED and
				// is kept, so build() returns the tracks gathered so far rather than null.
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
			return this;
		}

		/** The playlist built so far, or null when the expansion failed. */
		public Playlist build() {
			// A cancelled or still-running expansion is not refused: it builds from whatever items
			// were added.
			if (state == State.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId, items);
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			playlist.category = category;
			playlist.image = image;
			playlist.sourceUrl = sourceUrl;
			playlist.options = options;
			playlist.folder = folder;
			playlist.className = className;
			// A created time of 0 means unset, so the build time is used.
			playlist.created = created != 0 ? created : System.currentTimeMillis();
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** True before expand() has started. */
		public boolean isPending() {
			return state == State.PENDING;
		}

		/** True while expand() runs. */
		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private static String entry(String[] array, int index) {
			// Missing arrays and rows past their end read as an empty string, never null.
			return array != null && index < array.length ? array[index] : "";
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
			// Published before the timeouts and the request, so a cancel during connect or read
			// can disconnect it.
			connection = open;
			try {
				// 15-second limits on connecting and on each read, so a stalled server fails the
				// expansion instead of hanging it.
				open.setConnectTimeout(15000);
				open.setReadTimeout(15000);
				// Only 200 passes; 204 or 206, for example, fail the fetch.
				if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + open.getResponseCode() + " for " + url);
				}
				InputStream in = open.getInputStream();
				try {
					return readAll(in);
				}
				finally {
					in.close();
				}
			}
			finally {
				// Cleared before disconnecting, so a later cancel() never touches a finished
				// connection.
				connection = null;
				open.disconnect();
			}
		}

		/** RSS: each item with an enclosure becomes a REMOTE track of the feed's album. */
		private static List<AudioItem> parseFeed(String xml) throws IOException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xml));
				String channelTitle = null;
				String channelAuthor = null;
				AudioItem episode = null;
				String date = null;
				// getName() is null for text and document events, so the tag comparisons below are
				// false for them.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						// uri starts null and is filled only by an enclosure inside this item.
						episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
						date = null;
					}
					else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && episode != null) {
						episode.uri = parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.START_TAG) {
						boolean author = "author".equals(tag);
						if ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag) || author) {
							// nextText() consumes the text and the closing tag, so the loop
							// continues after the element.
							String text = parser.nextText().trim();
							if (episode == null) {
								// Outside any item, the first title is the channel title and the
								// last author seen is the channel author.
								channelTitle = "title".equals(tag) && channelTitle == null ? text : channelTitle;
								channelAuthor = author ? text : channelAuthor;
							}
							else if ("title".equals(tag)) {
								episode.title = text;
							}
							else if ("description".equals(tag)) {
								episode.description = text;
							}
							else if (author) {
								episode.artist = text;
							}
							else {
								date = text;
							}
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
						// Items without an enclosure url are dropped; the episode author, when
						// given, wins over the channel author.
						if (episode.uri != null && episode.uri.length() > 0) {
							episode.album = channelTitle;
							episode.artist = episode.artist != null ? episode.artist : channelAuthor;
							Matcher year = date != null ? YEAR.matcher(date) : null;
							// YEAR takes the first standalone four-digit number from 1800 to 2999
							// in pubDate; no date or no match leaves year null.
							episode.year = year != null && year.find() ? year.group() : null;
							episodes.add(episode);
						}
						episode = null;
					}
				}
			}
			catch (XmlPullParserException e) {
				// Malformed XML becomes an IOException, so expand() treats it like a failed fetch.
				throw new IOException("Not an RSS feed", e);
			}
			return episodes;
		}

		/**
		 * PLS ("[playlist]", FileN= and TitleN= keys) or M3U (one URL a line, #EXTINF:length,title
		 * naming the next one): each entry becomes a LIVE track. Relative entries resolve against
		 * the playlist's URL; an entry without a title takes the playlist track's title.
		 */
		private static List<AudioItem> parseStreamPlaylist(String url, String text, String title, String description) throws IOException {
			List<AudioItem> streams = new ArrayList<AudioItem>();
			// Splits on CRLF, LF or a lone CR, so files from any platform give the same lines.
			String[] lines = text.split("\r?\n|\r");
			TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			// The format is chosen once, by whether the text starts with [playlist] in any letter
			// case; everything else is read as M3U.
			boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
			String entryTitle = null;
			for (String raw : lines) {
				String line = raw.trim();
				Matcher key = PLS_ENTRY.matcher(line);
				if (pls && key.matches()) {
					// Entries are grouped by their number, so File1= and Title1= fill slots 0 and
					// 1 of the same entry whatever their order in the file.
					String[] entry = entries.get(Integer.valueOf(key.group(2)));
					if (entry == null) {
						entry = new String[2];
						entries.put(Integer.valueOf(key.group(2)), entry);
					}
					entry["file".equalsIgnoreCase(key.group(1)) ? 0 : 1] = key.group(3).trim();
				}
				else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
					entryTitle = line.substring(line.indexOf(',') + 1).trim();
				}
				else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					// The running size is the key, so M3U entries keep their file order in the
					// TreeMap.
					entries.put(Integer.valueOf(entries.size()), new String[] { line, entryTitle });
					entryTitle = null;
				}
			}
			// TreeMap iterates by number, so PLS File2 comes before File10.
			for (String[] entry : entries.values()) {
				// A TitleN with no matching FileN is skipped.
				if (entry[0] != null) {
					String name = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
					// A bare file name resolves against the playlist URL's directory, and an
					// absolute URL stays as it is; a malformed one throws and fails the whole
					// expansion.
					streams.add(new AudioItem(new URL(new URL(url), entry[0]).toString(), name, description, AudioItem.TrackType.LIVE));
				}
			}
			return streams;
		}

		/**
		 * \b keeps the year from matching inside longer runs of digits.
		 */
		private static final Pattern YEAR = Pattern.compile("\\b(1[89]|2[0-9])[0-9]{2}\\b");
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)([0-9]+)=(.*)");
	}

	/**
	 * Saves a playlist to a JSON file in the app's private files, and loads one back: open()
	 * reads the file and its save time (timestamp), read() then builds the playlist.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/** Written by other threads to cancel: CANCELLED stops a load before read() builds. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the opened file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		/**
		 * The playlist object of the opened file, kept until read() builds from it; null until
		 * open() gets that far.
		 */
		private JSONObject saved;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads a saved file. A missing file throws FileNotFoundException, and a read error an
		 * IOException; a file that holds no saved playlist leaves the loader failed (hasFailed).
		 */
		public void open(Context context, String fileName) throws IOException {
			// Set directly rather than through setState, so opening again clears an earlier
			// CANCELLED.
			state = LoaderState.LOADING;
			InputStream in = context.openFileInput(fileName);
			String text;
			try {
				text = readAll(in);
			}
			finally {
				in.close();
			}
			try {
				JSONObject file = new JSONObject(text);
				// A file without saved or playlist keys fails here; timestamp may already be set
				// when only the playlist is missing.
				timestamp = file.getLong("saved");
				saved = file.getJSONObject("playlist");
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
			}
		}

		/** The playlist of the opened file, or null when nothing was opened or it was cancelled. */
		public Playlist read(Context context) {
			// saved stays null when open() failed before reaching it.
			if (saved == null || state == LoaderState.CANCELLED) {
				return null;
			}
			try {
				JSONArray tracks = saved.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// text() turns missing and JSON null values into null, matching the keys
					// save() leaves out for null fields.
					AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
							AudioItem.TrackType.fromName(text(track, "type")));
					item.artist = text(track, "artist");
					item.album = text(track, "album");
					item.year = text(track, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(text(saved, "id"), items);
				loaded.name = text(saved, "name");
				loaded.description = text(saved, "description");
				loaded.author = text(saved, "author");
				loaded.version = text(saved, "version");
				loaded.category = text(saved, "category");
				loaded.image = text(saved, "image");
				loaded.sourceUrl = text(saved, "sourceUrl");
				loaded.options = text(saved, "options");
				loaded.folder = text(saved, "folder");
				loaded.className = text(saved, "className");
				loaded.created = saved.optLong("created");
				// An unknown enum name throws IllegalArgumentException and a missing one throws
				// JSONException; both end in FAILED and null.
				loaded.source = PlaylistSource.valueOf(saved.getString("source"));
				loaded.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
				// An index outside the loaded items is ignored by setCurrentIndex, leaving -1.
				loaded.setCurrentIndex(saved.optInt("currentIndex", -1));
				setState(LoaderState.LOADED);
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				return null;
			}
		}

		/** Writes the loader's playlist, stamped with the current time. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONArray tracks = new JSONArray();
				// Only the track list and current index are kept; the shuffle order is not, so a
				// reloaded SHUFFLE list draws a new order on first use.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.typeName).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// JSONObject.put with a null value stores no key, which read() turns back into
				// null.
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("author", playlist.author).put("version", playlist.version)
						.put("category", playlist.category).put("image", playlist.image).put("sourceUrl", playlist.sourceUrl)
						.put("options", playlist.options).put("folder", playlist.folder).put("className", playlist.className)
						.put("created", playlist.created).put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", tracks);
				// The save time wraps the playlist, so open() can read it as timestamp without
				// building anything.
				String text = new JSONObject().put("saved", System.currentTimeMillis()).put("playlist", json).toString();
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
				finally {
					out.close();
				}
				setState(LoaderState.SAVED);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Playlist not written", e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** True while a load is under way: opened, not yet read. */
		public boolean isPending() {
			return state == LoaderState.LOADING;
		}

		/** True while a save is being written. */
		public boolean isRunning() {
			return state == LoaderState.SAVING;
		}

		/** True when the opened file held no readable playlist. */
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** A cancel from another thread is kept. */
		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		private static String text(JSONObject json, String key) {
			// isNull is true for missing keys and JSON null alike; other values come back as their
			// string form.
			return json.isNull(key) ? null : json.optString(key, null);
		}
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Collects every byte before decoding, so a UTF-8 character split between two reads is
		// decoded whole.
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
			bytes.write(buffer, 0, count);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
