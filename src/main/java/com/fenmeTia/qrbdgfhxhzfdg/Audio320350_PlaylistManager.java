/*
 * An IntentService that loads, expands and saves one static current playlist on its worker thread,
 * driven by action intents, and reports each outcome in a broadcast. Each step writes its progress
 * into a private SharedPreferences status, so other components can poll it through readStatus and
 * the isLoading, isExpanding and isSaving helpers. Loading reads a file through
 * Playlist.PlaylistLoader and keeps it only while it is young enough. Expanding builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander and can chain a
 * save. A cancel intent is caught in onStartCommand on the main thread, where it flags the running
 * loader or expander.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320350_PlaylistManager extends IntentService {

	private static final String	ACTION_LOAD		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.CANCEL";

	private static final String	BROADCAST_PLAYLIST_LOADED			= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED		= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED			= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED			= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR						= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME						= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS				= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID					= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS						= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID					= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String	PREF_NAME	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager";
	private static final String	PREF_STATUS	= "STATUS";

	/**
	 * Static, so it outlives each service instance. It is set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, so it is volatile. status mirrors the persisted value so broadcasts can put
	 * it in EXTRA_STATUS.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can reach the instance the
	 * worker thread is currently using and cancel it.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio320350_PlaylistManager() {
		super("Audio320350_PlaylistManager");
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true while EXPANDING, because expansion loads new content into the current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Also true while EXPANDING, since an expansion may chain a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, because savePlaylist
		// reuses the loader field to write the file.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24L*60L*60L*1000L = 86,400,000 ms when the caller sends no max age.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // Default of 24 hours
			// A null or empty filename fails at once with ERROR_LOADING, and the file is never
			// opened.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancel flag takes precedence, so a playlist that was fully read is still dropped
			// and reported as cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				// No status is set here; loadPlaylist has already set FRESH.
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				// The status sent in EXTRA_STATUS tells why the load failed: STALE, NOT_FOUND or
				// ERROR_LOADING, or LOADING if the loader stopped without failing.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String enlistedPlaylistId = null;
			int enlistedFilesResId = 0, enlistedTitlesResId = 0, enlistedDescriptionsResId = 0, enlistedTrackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			// The static is read once into a local, so a change made by another thread during this
			// intent cannot switch the playlist being expanded.
			Playlist enlistedPlaylist = currentPlaylist;
			if (enlistedPlaylist != null) {
				enlistedPlaylistId = enlistedPlaylist.id;
				enlistedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				enlistedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				enlistedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				enlistedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off. A null filename passes this check, so if
				// the save flag is set, savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist;
			// A cancel that arrived before this intent began skips the expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, enlistedPlaylist.id);
				playlist = null;
				return;
			}
			else {
				playlist = expandPlaylist(enlistedPlaylist, enlistedFilesResId, enlistedTitlesResId, enlistedDescriptionsResId,
						enlistedTrackTypesResId);
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, enlistedPlaylistId);
			}
			else if (playlist != null) {
				// EXPANDED is set and broadcast before any chained save. broadcastPlaylistExpanded
				// also makes the result the new currentPlaylist.
				setStatus(PlaylistStatus.EXPANDED);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, enlistedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current. If none is current, or the filename is null or
			// empty, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// No need to do anything here
		}
	}
	
	
	/**
	 * Returns a playlist only when it is fresh. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING,
	 * and leaves the status as LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist			result;
		PlaylistStatus		playlistStatus;

		result = null;
		playlistStatus = null; // null = no status change
		// Stored in the field before open, so a cancel from the main thread can reach it while it
		// reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long	now;
				
				// The time is taken before open, so the time spent opening does not add to the
				// playlist's age.
				now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { // If wasn't cancelled and didn't have a non-recoverable error
					long	age;
					
					// Check age of playlist
					age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less turns the age check off. Example: with the
					// default 86,400,000 and a timestamp 1,000 ms before now, age is 1,000 and the
					// file is read. A timestamp in the future gives a negative age and counts as
					// STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.read(this);
						playlistStatus = PlaylistStatus.FRESH;
					}
					else {
						playlistStatus = PlaylistStatus.STALE;
					}
				}
				else if (loader.hasFailed()) {
					playlistStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (playlistStatus != null) {
				setStatus(playlistStatus);
			}
		}
		
		return result;
	}

	
	/**
	 * Each res ID must name a string array. An ID of 0 from a missing extra makes getStringArray
	 * throw Resources.NotFoundException, and null is returned.
	 */
	private Playlist expandPlaylist(Playlist enlistedPlaylist, int enlistedFilesResId, int enlistedTitlesResId, int enlistedDescriptionsResId,
			int enlistedTrackTypesResId) {
		Playlist		result;

		result = null;
		if (enlistedPlaylist != null) {
			Resources	resources;
			
			resources = getResources();
			if (resources != null) {
				// Stored in the field so onStartCommand and onDestroy can cancel the expansion
				// while it runs.
				expander = new Playlist.PlaylistExpander(enlistedPlaylist.id, enlistedPlaylist.name);
				if (expander != null) {
					String[]	enlistedFiles, enlistedTitles, enlistedDescriptions, enlistedTrackTypes;
					
					try {
						enlistedFiles = resources.getStringArray(enlistedFilesResId);
						enlistedTitles = resources.getStringArray(enlistedTitlesResId);
						enlistedDescriptions = resources.getStringArray(enlistedDescriptionsResId);
						enlistedTrackTypes = resources.getStringArray(enlistedTrackTypesResId);
						// A local copy, so configuring and expanding all use the same expander
						// even if the field is reassigned meanwhile.
						Playlist.PlaylistExpander currentExpander = expander;
						// Metadata comes from the enlisted playlist; only the tracks come from the
						// resource arrays.
						currentExpander.created = enlistedPlaylist.created;
						currentExpander.description = enlistedPlaylist.description;
						currentExpander.image = enlistedPlaylist.image;
						result = currentExpander.expand(enlistedFiles, enlistedTitles, enlistedDescriptions, enlistedTrackTypes).build();
					}
					catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING tail
		// without writing anything.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the loader field, and onDestroy skips cancelling it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error tail, which is reached only when nothing was
					// written or save threw.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored name must match a PlaylistStatus constant, or
		// valueOf throws IllegalArgumentException; setStatus only ever stores names of constants.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Updates the field first, then persists the value. commit writes synchronously, so the stored
	 * status is in place before the next broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent	broadcastIntent;
			
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent	broadcastIntent;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent	broadcastIntent;
			
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent	broadcastIntent;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);		
	}

	/**
	 * EXTRA_STATUS is always included; the filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent	broadcastIntent;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}

	/**
	 * Runs on the main thread for every start, before super queues the intent. That lets a cancel
	 * reach the loader or expander while the worker thread is busy. The cancel intent is still
	 * passed to super, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
