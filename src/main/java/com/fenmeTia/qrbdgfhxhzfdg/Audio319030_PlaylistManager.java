/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can poll it through readStatus
 * and the isLoading, isBusy and isExpanding helpers without binding to the service. A loaded or
 * expanded playlist is kept in a static field shared across the process, and SAVE writes whatever
 * that field holds. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * flags the loader and expander the worker is using.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319030_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance. LOAD and EXPAND set it, and SAVE and EXPAND
	 * read it. It stays null until one of them succeeds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Only ever set to true, so in this instance later LOAD requests, and EXPAND requests that
	 * have a current playlist, end as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio319030_PlaylistManager() {
		super("Audio319030_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}		

	// Constructs a Playlist object representing persisted state.
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null unless the read succeeds. If the loader reports itself cancelled without
		// failing, no status is set here and LOADING remains.
		Playlist playlist = null;
		// Kept in the field rather than a local so that CANCEL or onDestroy, on the main thread,
		// can mark it cancelled while open or read runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken before open. With the default maxAge of
					// 86,400,000 ms, a file stamped 25 hours earlier has age 90,000,000 and is
					// STALE. A timestamp in the future gives a negative age, which is also STALE.
					long age = now - loader.timestamp;
					// A non-positive maxAge accepts a saved playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);					
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    /**
     * Reads the value that setStatus writes to the same preferences file, and gives UNKNOWN if
     * nothing has been written yet. valueOf throws IllegalArgumentException if the stored string
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and an
	 * error broadcast, and so does an IOException from save. Only a successful save returns early,
	 * after broadcasting PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);	
					return;
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so readStatus sees the new value once
	 * this returns. The field copy is what broadcastError and the not-loaded broadcast send.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());		
		if (filename != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		sendBroadcast(intent);		
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * Busy means SAVING or EXPANDING. LOADING is not included.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left alone while SAVING, so a save in progress is not cancelled by teardown.
	 * Only pending or running tasks are flagged.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}	
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Unknown actions, and CANCEL, do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander checked here may be left over from an earlier EXPAND in the
					// same instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
			    			if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Stored before the broadcast so that receivers calling
			    				// getCurrentPlaylist already see it.
			    				currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
			    			}
						}
						else {	
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}							
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename cannot be loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;						
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Resources resources = null;

					// All four ids must be supplied. 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, which ends in
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty check, and savePlaylist then ends it as
					// ERROR_SAVING.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String[] fileItems = null;
					String[] titleItems = null;
					String[] descrItems = null;
					String[] typeItems = null;
					
					// Checked before any resources are read, so an early CANCEL skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								try {
									fileItems = resources.getStringArray(filesResId);
									titleItems = resources.getStringArray(titlesResId);
									descrItems = resources.getStringArray(descrsResId);
									typeItems = resources.getStringArray(typesResId);
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.category = currentPlaylist.category;
									expander.image = currentPlaylist.image;
									// A NotFoundException from any array, including an id of 0,
									// leaves playlist null and leads to ERROR_EXPANDING below.
									playlist = expander.expand(fileItems, titleItems, descrItems, typeItems).build();
								}
								catch(Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Cancellation is tested before success, so a cancelled expansion is never
					// installed even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}	
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Installed before the broadcast so that receivers can fetch it by id.
							Audio319030_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
							// The save runs on this same worker thread after the EXPANDED
							// broadcast, moving the status to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (autoSave) {
								savePlaylist(playlist, filename);
							}        							
						}    						    						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// EXPAND needs a current playlist from an earlier LOAD or from
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);					
				// If no playlist is current, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, so CANCEL takes effect while the
	 * worker is still busy with an earlier intent rather than waiting in the queue. The CANCEL
	 * intent is still passed to super, which queues it as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319030.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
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

}
