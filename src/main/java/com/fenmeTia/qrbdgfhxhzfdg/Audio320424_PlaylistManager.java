/*
 * Loads, expands and saves one playlist on the IntentService worker thread. It persists each step
 * as a PlaylistStatus in private shared preferences and reports outcomes through broadcasts.
 * Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent runs one at
 * a time; onStartCommand intercepts ACTION_CANCEL as it arrives, before it queues behind running
 * work, to flag cancellation and stop the current loader or expander. A successful load or
 * expansion stores its playlist in a static field, so later EXPAND and SAVE intents work on
 * whatever the last success left there. Static helpers read the persisted status so other
 * components can poll progress.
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

public class Audio320424_PlaylistManager extends IntentService {
	
	/**
	 * Preference file holding the single "STATUS" key that setStatus writes and readStatus reads.
	 */
	protected static final String SHARED_PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager"; 
	public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320424.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives a service instance; set only by a successful load or expansion and
	 * read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * In-memory copy of the persisted status; the broadcasts read it for EXTRA_STATUS, and
	 * onDestroy reads it outside the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Always the most recently created loader, including the one savePlaylist creates, so
	 * onDestroy and a cancel request act on the current operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL and never reset, so later LOAD and EXPAND intents handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A constructor is required and must call the IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio320424_PlaylistManager() {
		super("Audio320424_PlaylistManager");
	}	

	/**
	 * 
	 * @param context
	 * @return True if the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @param context
	 * @return True if the status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @param context
	 * @return True if the status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @param context
	 * @return The PlaylistStatus from shared preferences, or UNKNOWN if no such preference exists.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context
				.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The contains check makes a missing key give UNKNOWN; a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {			
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels any PlaylistLoader or PlaylistExpander still running. A running
	 * loader is left alone while saving.
	 */
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saving loader from savePlaylist, so only a load
		// is cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// A loader is cancelled by setting its state directly, while the expander has a
				// cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value of zero or less
			// turns off the age check in loadPlaylist.
			final long maxAgeMilliSeners = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			// A missing or empty filename ends as ERROR_LOADING; the error broadcast then omits
			// EXTRA_FILENAME when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename,
						maxAgeMilliSeners);
				// Cancellation is checked only after loadPlaylist returns, so even a playlist read
				// in full is discarded and CANCELLED_LOADING overwrites FRESH.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
				} else {
					// On null, the status loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING after a cancelled open) travels in EXTRA_STATUS.
					if (playlist != null) {
						currentPlaylist = playlist;
						broadcastLoaded(filename);
					} else {
						this.broadcastNotLoaded(filename);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works from a local copy of the static field for the whole expansion.
			final Playlist source = currentPlaylist;
			if (source != null) {
				String id = source.id;
				// An absent extra gives 0, which is never a valid resource id, so getStringArray
				// throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
				final int filesResource = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResource = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResource = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResource = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a null one passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// A cancel that arrived before expansion starts ends it without reading any
				// resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);	
					return;
				} else if (source != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Replacing the field lets a cancel request or onDestroy reach this
						// expander while it runs.
						expander = new Playlist.PlaylistExpander(
								source.id,
								source.name);
						if (expander != null) {
							try {
								// A missing array throws Resources.NotFoundException, leaving
								// playlist null, which ends as ERROR_EXPANDING unless the expander
								// was cancelled.
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								Playlist.PlaylistExpander currentExpander = expander;
								// carry the source playlist's remaining values over to the expanded one
								currentExpander.options = source.options;
								playlist = currentExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();							
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Cancellation wins even when a playlist was built; the result is dropped and
				// currentPlaylist keeps the source.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					currentPlaylist = playlist;
					broadcastExpanded(playlist.id);
					// Saving follows the EXPANDED broadcast, so status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				// No playlist is loaded, so the error broadcast carries neither filename nor
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}				
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	/**
	 * Handles ACTION_CANCEL right away: marks the service as cancelled,
	 * cancels any running loader or expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The volatile flag and the loader and expander fields are read by the worker
				// thread. The intent still goes to super below, which queues it; onHandleIntent
				// matches no branch for ACTION_CANCEL and ignores it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds
	 * @return The loaded playlist, or null if loading failed or the age of the
	 *         existing saved playlist is older than maxAgeMilliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so the file age is measured from the start of the load.
				long currentTimeMilliseconds = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed, null is returned; a cancelled load leaves
				// status at LOADING and a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, fileAge exceeds
					// maxAge, giving STALE and null. A negative age, a timestamp later than now,
					// is also stale.
					long fileAge = currentTimeMilliseconds - loader.timestamp;
					if (maxAgeMilliseconds > 0
							&& (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after read returns; an IOException from read skips it
						// and gives ERROR_LOADING.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Both a playlist and a non-empty filename are required; the error broadcast includes the
		// filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This loader wraps the playlist for writing and is the one onDestroy leaves running
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);		
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set only if save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastLoaded(String filename) {
		// Carries only the filename; the FRESH status is available through readStatus.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);		
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);		
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		// Receivers tell the failed operation apart by EXTRA_STATUS, since every failure uses this
		// one action.
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting so a broadcast sent next reports the new status.
		// commit writes synchronously, so a readStatus call made after this returns sees the
		// value.
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
}
