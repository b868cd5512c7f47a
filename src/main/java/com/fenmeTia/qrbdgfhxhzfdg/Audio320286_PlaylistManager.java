/*
 * Runs playlist load, expand and save requests from intents one at a time on a background worker,
 * and keeps the result in a static current playlist that other code reads through the static
 * accessors. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks can poll progress from any context
 * without binding to the service. Outcomes go out as broadcasts: loaded, not loaded, expanded,
 * saved, or a generic error carrying the status name. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it flags the service and whichever loader or expander is active while
 * a request is still running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320286_PlaylistManager extends IntentService {
	public Audio320286_PlaylistManager() {
		super("Audio320286_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Maps the stored STATUS string back to the enum, and returns UNKNOWN when the preferences
	 * hold no status yet, for example before the service has run any request.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_NAMESPACE, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
		// check waits while an expansion is under way.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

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
        // Stop using any PlaylistLoader or PlaylistExpander instances before we exit.
        if (status != PlaylistStatus.SAVING && loader != null) {
        	if ((loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Deal with all different forms of startup action
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loaded = null;
				
				// A null or empty filename is rejected before any loader is created, giving
				// ERROR_LOADING and an error broadcast with no playlist id.
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Report a cancellation if this service, the loader or the expander was cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Not cancelled, so report success or failure
					if (loaded != null) {
						if (loaded != null) {
				    		Intent broadcast = new Intent();
				    		broadcast.setAction(ACTION_PLAYLIST_LOADED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// The static field is replaced only on success, so a failed or stale
				    		// load keeps the previously loaded playlist available.
				    		currentPlaylist = loaded;
				    		broadcast.putExtra(EXTRA_FILENAME, filename);
				    		
				    		sendBroadcast(broadcast);
				    	}
					}
					else {
						// The status sent here is whatever loadPlaylist set last, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist
						// arrived.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOAD_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Set result as extra data
						broadcast.putExtra(EXTRA_STATUS, status.name());
			    		broadcast.putExtra(EXTRA_FILENAME, filename);
			    		
			    		sendBroadcast(broadcast);
					}
		    	}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist already loaded; with no current playlist it
				// fails at once with ERROR_EXPANDING and no id.
				final Playlist expandFrom = currentPlaylist;
				String playlistId = null;
				
				Playlist expanded;
				final int filesId, titlesId, descriptionsId, trackTypesId;
				String filename;
				final boolean saveAfterwards;
				
				if (expandFrom != null) {
					playlistId = expandFrom.id;
					
					// A missing extra yields resource id 0, which makes getStringArray below throw
					// NotFoundException, so the request ends in ERROR_EXPANDING.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string; a
					// null filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A CANCEL received before this point stops the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandFrom.id);
						expanded = null;
						return;
					}
					else if (expandFrom != null) {				
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander is kept in the field so onStartCommand and onDestroy
							// can cancel it while expand runs; the source playlist's metadata is
							// copied in before expanding so the built playlist carries it.
							expander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.name);
							
							if (expander != null) {
								try {
									final String[] files = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] trackTypes = resources.getStringArray(trackTypesId);
								
									expander.description = expandFrom.description;
									expander.category = expandFrom.category;
									expander.author = expandFrom.author;
									expander.version = expandFrom.version;
								
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e) {
									e.printStackTrace();
									expanded = null;
								}
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				PlaylistStatus stat = null;
				
				// A cancellation during expand overrides a built result, so the current playlist
				// is not replaced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expanded != null) {
						stat = PlaylistStatus.EXPANDED;
						setStatus(stat);
					
			    		if (expanded != null) {
				    		Intent broadcast = new Intent();
				    		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Store as current playlist in this class and send it out as broadcast.
				    		currentPlaylist = expanded;
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
				    		sendBroadcast(broadcast);
			    		}
			    		
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterwards) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent runs requests one by one on a worker
		// thread and would only see it after the running request ends.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop ourselves
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on to IntentService, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so file age is measured from when the request
				// began.
				final long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// If the loader was cancelled during open, neither branch runs: status stays
				// LOADING and the null result lets onHandleIntent report the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAge = now - loader.timestamp;
	
					// Check that the playlist is not too old
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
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
			catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		// Bad input is rejected before the loader field is touched, so a failed save request
		// leaves any earlier loader as it was.
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// A loader built from the playlist replaces the field, so a CANCEL arriving mid-save
			// marks this loader, while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
        		
					setStatus(PlaylistStatus.SAVED);
	        	
	        		Intent broadcast = new Intent();
	        		broadcast.setAction(ACTION_PLAYLIST_SAVED);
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
	 * The field feeds broadcastError and the save check in onDestroy; the preference copy is
	 * written with commit, which blocks until stored, so a readStatus call made after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(APPLICATION_NAMESPACE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set result as extra data
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Name of the private preferences file holding the STATUS key shared by setStatus and
	 * readStatus.
	 */
	private static final String APPLICATION_NAMESPACE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_LOAD_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320286.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static so the loaded playlist outlives the service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset in this instance, so later load and expand requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled = false;
}
