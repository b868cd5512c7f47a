/*
 * Runs playlist loading, expanding from resource string arrays, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a broadcast with the
 * default category. A loaded or expanded playlist is kept in a static field that other code can
 * read or replace, and both SAVE and EXPAND work on that field, so one of them needs a playlist
 * already stored there. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, which lets other components poll progress through the static status checks.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread and stops
 * itself once its queue is empty.
 */
public class Audio320319_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320319.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320319.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320319.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320319.PlaylistManager.action.CANCEL";
    
    static final String BROADCAST_PREFIX = "com.fenmeTia.qrbdgfhxhzfdg.Audio320319.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";        
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320319.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * replaces them; each LOAD or SAVE creates a new loader and each EXPAND a new expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it so they report a cancelled outcome instead
	 * of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError copies this value into EXTRA_STATUS, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared across service instances within the process, but it is not
	 * persisted.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    static boolean isExpanding(final ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus st = readStatus(cw);
    	return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus st = readStatus(cw);
    	return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it parses the enum name that
     * setStatus wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf( prefs.getString( PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
    }
	
	public Audio320319_PlaylistManager() {
		super("Audio320319_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// has its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist result = loadPlaylist(filename, maxAgeInMillis);
					// Any of the three cancel signals takes priority over a result, even one that
					// loaded fully.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// On a null result the status left by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, goes out in EXTRA_STATUS so receivers can
						// tell why.
						if (result == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
						else {
							if (result != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast so receivers
								// calling getCurrentPlaylist see it; the status stays FRESH from
								// loadPlaylist.
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			}	
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot keeps a concurrent setCurrentPlaylist from changing which
				// playlist is expanded.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					
					// A missing extra gives id 0, which makes getStringArray throw
					// NotFoundException; that is caught below, result stays null, and the status
					// becomes ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag true
					// savePlaylist is still called and then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result = null;					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									try {
										final String[] files = res.getStringArray(filesResId);
										final String[] titles = res.getStringArray(titlesResId);
										final String[] descriptions = res.getStringArray(descriptionsResId);
										final String[] trackTypes = res.getStringArray(trackTypesResId);
										// The expander constructor takes only the id and name, so
										// the remaining metadata is copied over here so the built
										// playlist keeps it.
										expander.category = playlist.category;
										expander.author = playlist.author;
										expander.description = playlist.description;
										expander.version = playlist.version;
										result = expander
											.expand(files, titles, descriptions, trackTypes).build();
									}
									catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a partial result was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						if (result != null) {
							// When saving follows, the status then moves on to SAVING and ends as
							// SAVED or ERROR_SAVING, after the EXPANDED broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a fresh loader stored in the field; while status is SAVING, onDestroy
	 * leaves that loader running so the write is not cut off.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set before the broadcast so its receivers that poll readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}			
		}
	}

	/**
	 * Returns null unless the header is fresh. Status then says why: STALE, NOT_FOUND or
	 * ERROR_LOADING. It stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so time spent in open does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.timestamp;
					// Example: max age 86400000 with a header timestamp two days old gives an age
					// of 172800000, which is over the limit, so STALE; a timestamp in the future
					// gives a negative age and is STALE too.
					if (maxAgeInMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( PREFS_KEY_STATUS, status.name() );
				editor.commit();
			}
		}
	}

    /**
     * The status extra is always sent; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish, while a pending or
        // running expander is always cancelled.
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

}
