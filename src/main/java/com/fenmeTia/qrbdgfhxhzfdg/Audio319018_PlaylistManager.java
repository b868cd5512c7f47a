/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast in the default category. The playlist that was
 * last loaded or expanded is held in a static field, which activities read after a broadcast and
 * which expand and save use as their input. Each status change is kept in a field and also written
 * to SharedPreferences, so other components can poll it through the static helpers. A cancel
 * request is handled in onStartCommand on the main thread: it sets flags that the worker checks
 * once a load or expand returns.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class allows operations on playlists to be carried out asynchronously
 * (i.e., loading, expanding and saving).
 */
public class Audio319018_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * This field is static, so it outlives any one service instance and is shared with activities
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// intent actions
	public static final String ACTION_LOAD =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.action.CANCEL";

	// broadcasts to communicate status
	public static final String PLAYLIST_LOADED =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR =
			"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager.broadcast.ERROR";

	// intent extras
	public static final String PLAYLIST_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String FILENAME =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// set when a cancel action is received
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy of the persisted status, used for broadcast extras and for the
	 * SAVING check in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio319018_PlaylistManager() {
		super("Audio319018_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel work still running as this service is no longer needed
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// While status is SAVING, playlistLoader holds the writer built in savePlaylist, so
			// this branch leaves a save alone.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel loading
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// For load actions
			if (ACTION_LOAD.equals(action)) {
				// initialize status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// default: files older than a day are stale
				long maxAge = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS); 
				
				// A null or empty filename gives ERROR_LOADING, and the ERROR broadcast then
				// carries no FILENAME extra.
				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load the playlist from the specified file
				Playlist playlist = loadPlaylist (filename, maxAge);

				// report cancellation
				if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					// Cancellation is checked only after loadPlaylist returns, because a cancel
					// arrives on the main thread while loading runs. Any playlist read in the
					// meantime is discarded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					// broadcast loaded playlist
					if (playlist != null) {
						// The static playlist is assigned before sendBroadcast, so receivers
						// calling getCurrentPlaylist see the new playlist.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						//saves the playlist for retrieval by activities
						currentPlaylist = playlist;
						
						broadcast.putExtra(FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// broadcast that load was unsuccessful
					Intent broadcast = new Intent();
					// The STATUS extra carries the reason set by loadPlaylist: STALE when the file
					// is older than maxAge, NOT_FOUND, or ERROR_LOADING.
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(STATUS, status.name());
					broadcast.putExtra(FILENAME, filename);
					sendBroadcast(broadcast);
				}
			} else {
				// For expand actions
				if (ACTION_EXPAND.equals(action)) {
					// expand the current playlist
					setStatus(PlaylistStatus.EXPANDING);
					// The seed is read once into a local, so a concurrent setCurrentPlaylist
					// cannot swap it mid-expansion.
					Playlist seedPlaylist = currentPlaylist;
					if(seedPlaylist == null) {
						// nothing to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					String id = seedPlaylist.id;
					Playlist playlist = null;

					// All four ids must be supplied; with the default 0, getStringArray throws
					// Resources.NotFoundException, which ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// A null filename passes the empty check, because !"".equals(null) is true.
					// With the extra set, savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename))
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					// This flag check happens before any resources are read, so a cancel sent
					// earlier skips the whole expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can call cancel() on it while expand runs.
							playlistExpander = 
								new Playlist.PlaylistExpander (seedPlaylist.id, 
										seedPlaylist.name);
							if (playlistExpander != null)
							{
								try {
									String[] playlistFiles;
									playlistFiles = r.getStringArray(filesResId);
									String[] playlistTitles = r.getStringArray(titlesResId);
									String[] playlistDescriptions = 
										r.getStringArray(descsResId);
									String[] playlistTrackTypes = 
										r.getStringArray(trackTypesResId);
								
									// add categories from seed playlist 
									playlistExpander.category = seedPlaylist.category;
									// The arrays go in the order files, titles, descriptions,
									// track types. A missing array leaves playlist null, which
									// leads to ERROR_EXPANDING below.
									playlist = playlistExpander.expand(playlistFiles, 
											playlistTitles, 
											playlistDescriptions,
											playlistTrackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// This check comes after expand because cancel() may have been called from the
					// main thread during it.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcast expanded playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							//saves the playlist for retrieval by activities
							currentPlaylist = playlist;
							
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
						// broadcast first, then PLAYLIST_SAVED or ERROR.
						if(saveAfterExpanding) {
							savePlaylist (playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// For save actions
					if (ACTION_SAVE.equals(action)) {
						// save current playlist
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra(FILENAME);
						// This saves whatever the static playlist holds. If nothing has been
						// loaded or set, it is null and the result is ERROR_SAVING.
						savePlaylist (currentPlaylist, filename);
					} else {
						// cancel actions are handled in onStartCommand
						if (ACTION_CANCEL.equals(action)) {
						}
					}
				}
			}
		}
	}
	
	// returns command to indicate how to handle being killed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while earlier work is still running. The cancel intent is still passed to
		// super and reaches onHandleIntent, which does nothing with it. stopSelf then leads to
		// onDestroy.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel loading
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist playlist = null;

		// A fresh loader is created for each load and kept in the field so that a cancel can mark
		// it.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled open returns null without changing status, which lets onHandleIntent
				// report CANCELLED_LOADING rather than an error.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long lastUpdate = playlistLoader.timestamp;
				
				// With the default maxAge of 86,400,000 ms, a file stamped 2 hours ago gives
				// 7,200,000, so it is read and marked FRESH. One stamped 30 hours ago gives
				// 108,000,000 and is STALE. A timestamp in the future gives a negative difference,
				// which is also STALE. A maxAge of 0 or less reads regardless of age.
				if((maxAge <= 0) //caller doesn't care about age
						|| (((now - lastUpdate) >= 0) //make sure now >= lastUpdate
							&&((now - lastUpdate) <= maxAge))) {
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else { //stale, ignore, will need to expand
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND lets receivers tell a missing file from other I/O failures, which map
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist to the file and reports either PLAYLIST_SAVED or ERROR with the
	 * filename. A null playlist, or a null or empty filename, ends in ERROR_SAVING without
	 * touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// put up an error message on error
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A loader built from a playlist serves as the writer. It replaces the field, and the
		// SAVING status makes onDestroy skip cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		// broadcast error if can't write to file
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast that playlist was saved
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * STATUS is the extra key under which NOT_LOADED and ERROR broadcasts carry the status enum
	 * name.
	 */
	private static final String STATUS = 
		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFERENCES_NAME =
		"com.fenmeTia.qrbdgfhxhzfdg.Audio319018.PlaylistManager";
	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns reads the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// maintain status
		status = newStatus;

		// persist status as well (in case of application failure)
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has run once. The stored string always comes from an enum
	 * name(), so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
			cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if((settings != null) && settings.contains(STATUS_KEY)) {
			 status = PlaylistStatus.valueOf(
					 settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Reports true for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reports true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Always includes STATUS, and adds FILENAME and PLAYLIST_ID only when they are non-null, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast the error together with the current status
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Replaces the playlist that later expand and save actions use as their input.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
