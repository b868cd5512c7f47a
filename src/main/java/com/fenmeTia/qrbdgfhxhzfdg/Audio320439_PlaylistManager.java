/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one intent at a time on
 * its worker thread and reporting each outcome through broadcasts. Each step records a
 * PlaylistStatus twice: in a volatile field and in a private preferences file. The preferences
 * copy lets the static isLoading, isExpanding and isSaving queries read the last state from any
 * context. A successful load puts the playlist into the static currentPlaylist, which the expand
 * and save jobs then use as their input. A cancel intent is handled on the main thread in
 * onStartCommand, where it flags the current loader or expander so the worker's next check ends
 * the job as cancelled.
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

public class Audio320439_PlaylistManager extends IntentService {
	
	
	// == INTENT ACTIONS (public)
	public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.CANCEL";
	
	// == INTENT BROADCASTS (public, receivers must define an intent-filter)
	public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.ERROR";
	
	// == INTENT EXTRAS (public)
	public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	
	
	// == INTENT ACTIONS (private)
	private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.action.SAVE";
	
	// == INTENT BROADCASTS (private, receivers must define an intent-filter)
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// == INTENT EXTRAS (private)
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// == INTENT EXTRAS (common)
	private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	
	
	private static final String PREFS_FILE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320439.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Shared by every instance and by callers of the static accessors; it changes only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written by the worker thread in loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile; each job replaces it, so it refers to the
	 * latest loader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set on the main thread when a cancel intent arrives; nothing here resets it, so later
	 * intents handled by the same instance also see it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written by saveStatus; broadcastError and the not-loaded
	 * broadcast report it, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 *  Retrieves the current playlist (if it has been loaded).
	 *  @return The current playlist or null if it is not currently loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Tells whether or not a playlist load has been started and not yet completed.
	 * @param context The context to read preferences from.
	 * @return TRUE if the last state of the playlist manager was either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}, otherwise FALSE.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING is included as well as LOADING, so this stays true while a loaded playlist is
		// being expanded.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tells whether or not a playlist expansion has been started and not yet completed.
	 * @param context The context to read preferences from.
	 * @return TRUE if the last state of the playlist manager was {@link PlaylistStatus#EXPANDING}, otherwise FALSE.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tells whether or not a playlist save has been started and not yet completed.
	 * @param context The context to read preferences from.
	 * @return TRUE if the last state of the playlist manager was {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}, otherwise FALSE.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING is included because an expand intent may carry the save-after-expanding flag,
		// in which case onHandleIntent saves the result on the same thread before the job ends.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the preferences hold no status yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException. Reading preferences rather
	 * than the status field lets callers without a service instance see the last state.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	
	
	public Audio320439_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio320439_PlaylistManager");
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a job is
	 * still running instead of waiting in the queue behind it. The cancel intent is still passed
	 * to super and queued, but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				// Marking the loader CANCELLED lets the load's isCancelled checks end it; the
				// field may still hold a finished loader from an earlier job.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any expander still
				// running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, start_id);
	}
	
	/**
	 * Runs on the worker thread; each branch writes its first status before doing any work, so the
	 * static queries report the job as started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				saveStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value of zero or
				// below turns the age check off in loadPlaylist.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already get the new playlist; the status stays at the FRESH written
							// by loadPlaylist.
							currentPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// loadPlaylist left this as STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcast);
					}
				}
				else {
					// A null or empty filename skips loading entirely.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				saveStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist from an earlier load; with none loaded, the job
				// ends as ERROR_EXPANDING with neither filename nor playlist id in the error
				// broadcast.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlist_id = playlist.id;
					
					// Resource id 0 makes getStringArray throw Resources.NotFoundException, so all
					// four ids must be supplied; a missing one ends in ERROR_EXPANDING.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then records ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist result = null;
					
					// Checked before the expander exists, so a cancel that arrived earlier stops
					// the job before any resources are read.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist_id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								
								try {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);
								
									// The expander takes id and name in its constructor; created
									// and image are copied from the loaded playlist here, before
									// build.
									expander.created = playlist.created;
									expander.image = playlist.image;
								
									Playlist expanded = expander.expand(files, titles, descriptions, track_types).build();
									result = expanded;
								}
								catch (Resources.NotFoundException e) {
									// The result stays null, so the job ends as ERROR_EXPANDING
									// below.
									e.printStackTrace();
								}
							}
						}
					}
					
					// A cancel during expansion wins over a built result, which is then discarded.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist_id);
					}
					else if (result != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							playlist = result;
							// The expanded playlist replaces currentPlaylist, and the id sent in
							// the broadcast is read from the result.
							currentPlaylist = playlist;
							playlist_id = playlist.id;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
							
							sendBroadcast(broadcast);
						}
						
						if (save) {
							// This is synchronous and will throw the status into a preliminary SAVING state and then either into SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					}
					else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlist_id);
					}
				}
				else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// Written here as well as in savePlaylist, so even a save with no playlist or
				// filename passes through SAVING before ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file opens, is within the age limit and is read; otherwise
	 * it returns null and leaves the reason in status. Example with the one-day default: a file
	 * stamped 25 hours ago is 90,000,000 ms old, above 86,400,000, so it is STALE and not read.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not add to the file's age.
				long current_millisecs = System.currentTimeMillis();
				
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				
				long file_age_millisecs = current_millisecs - loader.timestamp;
				// A negative age means the file's timestamp is later than now, which is also
				// treated as STALE.
				if (max_age_millisecs > 0 && (file_age_millisecs < 0 || file_age_millisecs > max_age_millisecs)) {
					saveStatus(PlaylistStatus.STALE);
				}
				else {
					// FRESH is recorded once read returns, without checking its result.
					result = loader.read(this);
					saveStatus(PlaylistStatus.FRESH);
				}
				
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of the not-loaded broadcast can tell the two apart.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * A successful write records SAVED and sends the saved broadcast; a missing playlist or
	 * filename, or an IOException from the write, falls through to ERROR_SAVING and the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onStartCommand and onDestroy act on this save's loader
			// from now on; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				saveStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(broadcast);
				// Returning here keeps the success path from reaching the ERROR_SAVING code below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		saveStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then the value is committed synchronously to preferences, so
	 * readStatus elsewhere sees it once this returns; the blocking commit runs on the worker
	 * thread. Callers write the status before broadcastError because that method reports the
	 * field.
	 */
	private void saveStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present; filename and playlist id are added only when non-null,
	 * so load and save errors carry a filename and expand errors a playlist id.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		
		sendBroadcast(broadcast);
	}
	
	
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, while a running or
		// pending load is; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
