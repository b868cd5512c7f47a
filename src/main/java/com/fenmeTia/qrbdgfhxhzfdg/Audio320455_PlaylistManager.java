/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast and a PlaylistStatus. The status is kept both in a
 * field and in private SharedPreferences, so static helpers such as isLoading can read it from any
 * ContextWrapper without a service instance. A loaded or expanded playlist is published in a
 * static field that getCurrentPlaylist returns. EXPAND and SAVE work on whatever that field holds,
 * so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the
 * main thread, which sets volatile flags that the worker checks afterwards.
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

public class Audio320455_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and kept after the service stops; set by a successful load or
	 * expand, or directly through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader of the latest load or save; volatile because onStartCommand and onDestroy
	 * read and cancel it from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; the worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;

	public Audio320455_PlaylistManager() {
		super("Audio320455_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {  
		return currentPlaylist;
	}
	
	/**
	 * Returns the read playlist only when the file opens without cancellation or failure and is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled open leaves the status unchanged, and onHandleIntent detects it from the loader
	 * itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null; 
		long age = -1;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before open, so the time spent opening is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loadTask.open(this, filename);				
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {	
					// A maxAge of zero or less turns the age check off. Example: a timestamp 1000
					// ms before now with maxAge 86400000 gives age 1000 and a FRESH read; a
					// timestamp later than now gives a negative age, which counts as stale.
					age = now - loadTask.timestamp;
					// a playlist older than maxAge is not loaded at all
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or an IOException, ends in ERROR_SAVING and an ERROR broadcast;
	 * success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bci = new Intent();
				bci.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bci.addCategory(Intent.CATEGORY_DEFAULT);
				bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bci);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so each transition is stored in order and
	 * readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the field as set by the preceding setStatus call, so callers set
	 * the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bci = new Intent();
		bci.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.broadcast.ERROR");
		bci.addCategory(Intent.CATEGORY_DEFAULT);
		bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bci);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving here as well as loading, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save reuses loadTask, so its loader is left alone while status is SAVING; otherwise a
		// pending or running loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning())
				expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null; 
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);					
					// Cancellation takes precedence over the load result, so even a playlist that
					// was read is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else  
						if (playlist == null) {
							Intent bci = new Intent();
							bci.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bci.addCategory(Intent.CATEGORY_DEFAULT);
							bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
							bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bci);
						} else if (playlist != null) {
							Intent bci = new Intent();
							bci.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bci.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;							
							bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bci);
						}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist during the expansion.
				Playlist currentPlaylist = Audio320455_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String expandedId = currentPlaylist.id;
					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException; that exception is caught and leaves
					// expandedPlaylist null, which ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources res = currentPlaylist != null ? getResources() : null;
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expandTask != null) {
								try {
									String[] filesArr = res.getStringArray(filesResId);
									String[] titlesArr = res.getStringArray(titlesResId);
									String[] descriptionsArr = res.getStringArray(descriptionsResId);
									String[] trackTypesArr = res.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist, so the
									// expanded one keeps its source, author, description and
									// version.
									expandTask.sourceUrl = currentPlaylist.sourceUrl;
									expandTask.author = currentPlaylist.author;
									expandTask.description = currentPlaylist.description;
		        					expandTask.version = currentPlaylist.version;
		        					expandedPlaylist = expandTask.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// expandTask can be cancelled from onStartCommand or onDestroy while expand
					// runs.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent bci = new Intent();
								bci.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bci.addCategory(Intent.CATEGORY_DEFAULT);
								// The field is replaced before broadcasting, so receivers that
								// call getCurrentPlaylist see the expanded playlist.
								Audio320455_PlaylistManager.currentPlaylist = expandedPlaylist;
								bci.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(bci);	
							}
							// The save runs after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFilename);
							}		
						}
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320455.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) 
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null) 
					expandTask.cancel();
				// stopSelf ends the service; onDestroy then cancels any task still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
