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
 * Runs LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread. Each
 * outcome is stored in shared preferences so the static helpers can read it without a service
 * instance, and is also sent as a broadcast.
 */
public class Audio320476_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Initializes a new instance of the PlaylistManager class.
	 */
	public Audio320476_PlaylistManager() {
		super("Audio320476_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// the loader is not cancelled while saving
		if (this.status != PlaylistStatus.SAVING) {
			// if the loader isn't null 
			// and is loading or saving
			// cancel it
			if (this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
				// Only the state flag changes here; the worker sees it through isCancelled after
				// the loader's call returns.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// if the expander isn't null
		// and is still working
		// cancel it
		if (this.expander != null &&
			(this.expander.isPending() ||
			 this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		// Called last so loader and expander are signalled before IntentService quits its worker
		// looper.
		super.onDestroy();
	}
	
	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio320476_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Gets the last saved playlist status.
	 * @param context A ContextWrapper. This is necessary because it is what is
	 * used to load/save the playlist status from preferences.
	 * @return The last saved playlist status. If there is no previously saved
	 * playlist status, PlaylistStatus.UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match saveStatus exactly, or UNKNOWN is always
		// returned.
		SharedPreferences preferences = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a current
				// constant name, for example after a rename.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Tests whether or not the playlist is expanding.
	 * @param context A ContextWrapper instance. It is used to access the
	 * current playlist status in shared preferences.
	 * @return true if the playlist is expanding; otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so a run that ended without a later saveStatus still reports
		// EXPANDING.
		boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	/**
	 * Tests whether or not currently loading or expanding.
	 * @param context A ContextWrapper instance. It is used to access the
	 * current playlist status in shared preferences.
	 * @return true if the playlist is being loaded or expanded; otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		boolean loadingOrExpanding = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	/**
	 * Tests whether or not currently saving or expanding.
	 * @param context A ContextWrapper instance. It is used to access the
	 * current playlist status in shared preferences.
	 * @return true if the playlist is being saved or expanded; otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		boolean savingOrExpanding = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}

	/**
	 * Loads the playlist with the specified filename. This is a blocking
	 * method.
	 * @param filename The filename of the playlist to be loaded.
	 * @param loadIfOlderThanMilliseconds If this value is less than or equal
	 * to 0, this method will load whatever is there. If this value is
	 * greater than 0, it will be treated as the maximum age in
	 * milliseconds that the file can be. If the age is exceeded, the
	 * file will not be loaded and the return value will be null.
	 * @return The playlist loaded from file, or null if there was a problem.
	 */
	private Playlist loadPlaylist(String filename, long loadIfOlderThanMilliseconds) {
		Playlist playlist = null;
		
		// Stored in the field before open so a CANCEL or onDestroy can reach it while loading.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			// FileNotFoundException must be caught before IOException because it is a subclass.
			try {
				// Taken before open, so age is measured from the request time.
				long currentMilliseconds = System.currentTimeMillis();
				
				this.loader.open(this, filename);
				
				// On cancel the status stays LOADING, on error it becomes ERROR_LOADING, and null
				// is returned. Otherwise age = now - timestamp must lie in [0, max]: with max
				// 86400000 (24 h), a file written 25 h ago (age 90000000) or stamped in the future
				// is STALE.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// nothing is loaded
					if (this.loader.hasFailed()) {
						this.saveStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// if the file is not too old or not checking
					if (loadIfOlderThanMilliseconds <= 0 ||
						((currentMilliseconds - this.loader.timestamp) >= 0 &&
						 (currentMilliseconds - this.loader.timestamp) <= loadIfOlderThanMilliseconds)) {
						
						// do the load
						playlist = this.loader.read(this);
						
						// store fresh status that load was not canceled and did not expire
						this.saveStatus(PlaylistStatus.FRESH);
					} else {
						// store the status that the file is too old
						this.saveStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// make note of the fact that the file could not be found
				this.saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				// make note of the fact that an error occurred loading the file
				this.saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when cancelled, failed, stale, missing, or when load itself gives null.
		return playlist;
	}
	
	/**
	 * Saves the playlist to a file with the specified filename. This is a
	 * blocking method.
	 * @param playlist The Playlist instance to save.
	 * @param filename The filename to use when saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING keeps onDestroy from cancelling this loader; CANCEL through onStartCommand
			// still does.
			this.saveStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null) {
				// save/overwrite the file on disk
				try {
					this.loader.save(this, filename);
					
					// store the fact that it was saved
					this.saveStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					
					// add information to the intent
					broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					
					// broadcast the intent
					this.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					
					error = true;
				}
			}
		} else {
			error = true;
		}
		
		if (error) {
			// make a note of the error
			this.saveStatus(PlaylistStatus.ERROR_SAVING);
			
			// No playlist id is known here, only the filename, which may be null.
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends a broadcast notifying of error.
	 * @param filename The filename of the playlist involved in the error.
	 * @param playlistId The id of the playlist involved in the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		// add information to the intent
		broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so every caller sets the error status with saveStatus before calling
		// this.
		broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// broadcast the intent
		this.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves the playlist status to shared preferences so that it can be
	 * retrieved later.
	 * @param status The status to set.
	 */
	private void saveStatus(PlaylistStatus status) {
		// The field is set first; commit writes synchronously on the worker thread, and its result
		// is ignored.
		this.status = status;
		
		// store status
		SharedPreferences preferences = this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist.
	 * @param playlist A Playlist instance that is the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio320476_PlaylistManager.currentPlaylist = playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.LOAD".equals(action)) {
				// Load the playlist
				this.saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours; zero or less disables the
				// age check.
				long loadIfOlderThanMaxAgeMilliseconds = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					this.saveStatus(PlaylistStatus.ERROR_LOADING);
					
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, loadIfOlderThanMaxAgeMilliseconds);
					
					// cancelled is never reset in this class, so it holds for the rest of this
					// service instance.
					if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
						this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
						
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// if the playlist was loaded, store it
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								
								// add information to the intent
								broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								Audio320476_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
								
								// broadcast the intent
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or FRESH if
							// load returned null.
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.SAVE".equals(action)) {
				this.saveStatus(PlaylistStatus.SAVING);
				
				// get the filename and save the playlist to that filename
				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist ends in ERROR_SAVING.
				this.savePlaylist(Audio320476_PlaylistManager.currentPlaylist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.EXPAND".equals(action)) {
				this.saveStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so replacing the static field later does not change the input.
				Playlist inputPlaylist = Audio320476_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Resources res = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist playlist = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					
					// get the resource id's
					int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// get the filename to save to
					String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					
					// save afterwards if the filename is not empty
					// and the save option is set
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// cancelled
					if (this.cancelled) {
						
						this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast error
						this.broadcastError(null, inputPlaylist.id);
						return;
					} else {
						if (inputPlaylist != null) {
							if ((res = this.getResources()) != null) {
								// Stored in the field before expand so a CANCEL or onDestroy can
								// cancel it mid-run.
								this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
								if (this.expander != null) {
									try {
										files = res.getStringArray(filesResId);
										titles = res.getStringArray(titlesResId);
										descriptions = res.getStringArray(descriptionsResId);
										trackTypes = res.getStringArray(trackTypesResId);
									
										// carry the playlist's settings over
										this.expander.repeatMode = inputPlaylist.repeatMode;
										this.expander.shuffleMode = inputPlaylist.shuffleMode;
									
										// expand playlist
										playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					
					// Checked after expand so a cancel during expansion discards the result.
					if (this.expander != null && this.expander.isCancelled()) {
						this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast error
						this.broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							this.saveStatus(PlaylistStatus.EXPANDED);
							
							// keep track of updated playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								
								// add information to the intent
								broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers see the expanded
								// playlist.
								Audio320476_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								// broadcast the intent
								this.sendBroadcast(broadcastIntent);
							}
							
							// save playlist
							if (save) {
								// filename may be null here because the save flag only rules out
								// the empty string; savePlaylist then reports ERROR_SAVING. The
								// status then changes from EXPANDED to SAVED or ERROR_SAVING.
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// broadcast error
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist means there is nothing to expand and no id to report.
					this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// broadcast error
					this.broadcastError(null, null);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing -- this is taken care of in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so CANCEL takes effect at once instead of waiting behind queued
		// work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320476.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				
				// if the loader isn't null, cancel it
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// if the expander isn't null, cancel it
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// With no start id this stops the service even if other requests are still queued.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
