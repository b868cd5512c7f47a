/*
 * An IntentService that loads, expands and saves a single Playlist on its worker thread, picking
 * the job from the action of each incoming intent and reporting the outcome with broadcasts. The
 * static currentPlaylist is the hand-off between jobs: a load or an expand replaces it, and an
 * expand or a save reads it. Each status change is written both to a volatile field and to shared
 * preferences, so other components can poll it through the static getters. A cancel request is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320352_PlaylistManager extends IntentService {
	/**
	 * Besides prefixing the actions and broadcasts, NAME is also the name of the shared
	 * preferences file that holds the status.
	 */
	private static final String NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager"; //$NON-NLS-1$
	
	// Actions
	private static final String ACTION_LOAD = NAME + ".action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = NAME + ".action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = NAME + ".action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = NAME + ".action.CANCEL"; //$NON-NLS-1$

	// Extras
	private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	/**
	 * The value is in milliseconds. When the extra is absent, the default is 24 * 3600 * 1000 =
	 * 86,400,000, which is one day. A value of zero or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/**
	 * Only an empty filename switches saving off. A null filename with this flag set still reaches
	 * savePlaylist, which answers with ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	
	// Broadcasts
	static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	
	// Other broadcast extras
	static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	
	// Preferences
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	
	
	private static Playlist currentPlaylist;



	public Audio320352_PlaylistManager() {
		super("Audio320352_PlaylistManager"); //$NON-NLS-1$
	}
	

	/**
	 * Returns the status last stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf only ever sees names that
		// setStatus wrote with name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);
		if (sp != null) {
			// Get status
			if (sp.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here as well as in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio320352_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * Filename and playlist id are added only when they are non-null, so receivers must be ready
	 * for either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		// Set intent
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set extras
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}


	@Override
	protected void onHandleIntent(Intent aIntent) {
		if (aIntent != null) {
			final String action = aIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillis = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

				// Any of the three cancellation signals turns the result into CANCELLED_LOADING,
				// even when a playlist was read successfully.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS lets
				// receivers tell these cases apart.
				if (playlist == null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				}

				if (playlist != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status stays FRESH from loadPlaylist. This broadcast carries no
					// EXTRA_STATUS.
					Audio320352_PlaylistManager.currentPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Takes a local snapshot so that a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of the expansion.
				final Playlist memPlaylist = currentPlaylist;
				if (memPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = memPlaylist.id;

				// All four ids must be supplied. With the default 0, getStringArray throws
				// Resources.NotFoundException, which ends in ERROR_EXPANDING.
				int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = aIntent.getStringExtra(EXTRA_FILENAME);

				boolean saveToFile = !"".equals(filename) && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, memPlaylist.id);
					return;
				} else if (memPlaylist != null) {
					// Expand playlist
					Resources resources = getResources();
					if (resources != null) {
						// The expander goes into the field before the work starts so that a cancel
						// in onStartCommand or onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(memPlaylist.id, memPlaylist.name);
						if (expander != null) {
							try {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = memPlaylist.description;
								expander.source = memPlaylist.source;
								expander.category = memPlaylist.category;
								expander.version = memPlaylist.version;
								// If any of the four arrays is missing, the exception leaves
								// playlist null, and the code below then reports ERROR_EXPANDING.
								// Metadata is copied from the in-memory playlist before the
								// expansion starts.
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Cancellation is checked after the expansion and wins over a successful result,
				// so a cancelled expander is never published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);					
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is replaced before sending, so a receiver that calls
						// getCurrentPlaylist sees the expanded playlist.
						Audio320352_PlaylistManager.currentPlaylist = playlist;
						intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(intent);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and ends as SAVED or ERROR_SAVING.
					if (saveToFile) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);					
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so that onDestroy and a cancel can see the running save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			// Only an IOException is turned into ERROR_SAVING. Any other exception from save
			// propagates out of onHandleIntent.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}



	@Override
	public void onDestroy() {
		// A running save is left to finish while the service is destroyed. Loads and expansions
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// This is handled here and not in onHandleIntent, because IntentService runs its
			// intents one at a time. A cancel queued behind a running load would only be seen
			// after that load had finished. The cancel intent is still queued by super, and
			// onHandleIntent ignores it because no branch matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;


		if (this.loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open leaves the status at LOADING and returns null. onHandleIntent
				// then sees the cancel flag and sets CANCELLED_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				// Example: with the one-day default, a timestamp 90,000,000 ms old gives STALE. A
				// timestamp in the future gives a negative age, which is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {				
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the new status is already
				// stored by the time the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}
}
