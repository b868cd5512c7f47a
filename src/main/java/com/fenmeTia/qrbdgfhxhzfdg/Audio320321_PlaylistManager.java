package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling requests for managing playlists
 * on a background thread. 
 * <p>
 * <ul>
 * <li><em>.action.LOAD:</em> loads a playlist file, rejecting it if it is older than
 * <code>MAX_AGE_MILLISECS</code> (default one day; 0 or negative accepts any age).
 * Broadcasts <em>.broadcast.PLAYLIST_LOADED</em> or <em>.broadcast.PLAYLIST_NOT_LOADED</em>.</li>
 * <li><em>.action.EXPAND:</em> expands the current playlist using the string array resources
 * <code>FILES_RES_ID</code>, <code>TITLES_RES_ID</code>, <code>DESCRIPTIONS_RES_ID</code> and
 * <code>TRACK_TYPES_RES_ID</code>, optionally saving it afterwards to <code>FILENAME</code> if
 * <code>SAVE_AFTER_EXPANDING</code> is true. Broadcasts <em>.broadcast.PLAYLIST_EXPANDED</em>.</li>
 * <li><em>.action.SAVE:</em> saves the current playlist to <code>FILENAME</code>.
 * Broadcasts <em>.broadcast.PLAYLIST_SAVED</em>.</li>
 * <li><em>.action.CANCEL:</em> cancels the current load or expand operation and stops the service.</li>
 * </ul>
 * Failures and cancellations are broadcast as <em>.broadcast.ERROR</em> carrying the current status.
 * The status is also persisted in the preferences file {@link #PREFS_NAME} so that clients can read it at any time.
 * </p>
 */
public class Audio320321_PlaylistManager extends IntentService {
   	/**
   	 * Extra keys used both in incoming request intents and in the outgoing broadcasts, so senders
   	 * and receivers must share these constants.
   	 */
   	public static final String STATUS =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
 	public static final String FILENAME =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
 	public static final String EXTRA_PLAYLIST_ID = 
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
 	public static final String TITLES_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
 	public static final String DESCRIPTIONS_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 	public static final String MAX_AGE_MILLISECS =
  			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING =
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /**
     * The Playlist that we're currently managing.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the preference file that holds the persisted status.
 	 */
 	static final String PREFS_NAME =
 			"com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager";

 	/**
     * The current loader or saver, if any.
     */
    private volatile Playlist.PlaylistLoader loader;
 	
    /**
     * The current expander, if any.
     */
    private volatile Playlist.PlaylistExpander expander;

 	/**
     * So long as this flag is false, we continue to perform the given action. Set it true to finish.  
     */
    private volatile boolean cancelled;

	/**
     * The current status; it is also persisted so that it can be read thru a static method.  
     */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Android creates the service through this public no-argument constructor; the name given
     * labels the IntentService worker thread.
     */
    public Audio320321_PlaylistManager() {
        super("Audio320321_PlaylistManager");
    }
	
    /**
     * Allows any client to get hold of the current playlist, if any. 
     * @return the Playlist that is currently loaded by this manager.
     */
    static Playlist getPlaylist() { return currentPlaylist; }
  
	/**
	 * Loads a playlist from the given file. 
	 *
	 * @param playlistFileName a string giving the name of a playlist structure file.
	 * @param maxAgeMillisec a long giving the maximum age in milliseconds that we will consider 
	 * valid for the file.<br />
	 * Older files will cause the return value to be <code>null</code> unless passed a <= 0.
	 * @return The playlist loaded from the given file, or null if not found, too old or not loaded.
	 */
 	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisec) { 	
 		loader = new Playlist.PlaylistLoader();
        if(null == loader) { return null; }
 		Playlist pl = null;
		try {
			long thisMomentMillis = System.currentTimeMillis(); 
			loader.open(this, playlistFileName);
			// A failure without cancellation records ERROR_LOADING; a cancelled load returns with the
			// status still LOADING, and the caller then chooses between the cancelled and not-loaded broadcasts.
			if(loader.isCancelled() || loader.hasFailed()) {
				if(!loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); } // PLAYLIST_NOT_LOADED
				return null;
			}
			// Age is measured from before the load began, so reading time does not count against
			// the file. For example, a timestamp 1,000 ms older than thisMomentMillis passes the
			// default limit of 86,400,000.
			long ageMiliis = thisMomentMillis - loader.timestamp;
			// A timestamp in the future gives a negative age and counts as stale, but only when a
			// positive limit is set; a limit of 0 or less skips the check entirely.
			if (maxAgeMillisec > 0 && (ageMiliis < 0 || ageMiliis > maxAgeMillisec)) { 
				setStatus(PlaylistStatus.STALE); // PLAYLIST_NOT_LOADED
				return null;
				}
			// FRESH is recorded only after read returns without an IOException.
			pl = loader.read(this);
			setStatus(PlaylistStatus.FRESH); // PLAYLIST_LOADED
			}
		catch (FileNotFoundException fnfx) {
			setStatus(PlaylistStatus.NOT_FOUND); // PLAYLIST_NOT_LOADED 
			}
		catch (IOException iox) { 
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING); // PLAYLIST_NOT_LOADED
			}
    	return pl;
	}
	
 	/**
	 * Reads the last persisted status from the preferences.
	 *
	 * @param ctx the Context of the service or activity. A <code>null</code> 
	 * preference file or a missing value will cause an <code>UNKNOWN</code> status code to be returned.
 	 */
  	static PlaylistStatus readStatus(ContextWrapper ctx) {
  		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// This is the same file and key that setStatus writes, so any component of the app sees
		// the service's latest status.
		SharedPreferences prefs = ctx.getSharedPreferences(Audio320321_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
 		if (null != prefs) {
 			if (prefs.contains("STATUS")) { 
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant.
				st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
  		return st; 
  		}


 	/**
 	 * @param pl the playlist we should be currently considering.
 	 */
 	static void setPlaylist(Playlist pl) { currentPlaylist = pl; }

    /**
	 * Saves the given playlist using the name given. 
	 * Completion of the save triggers a PLAYLIST_SAVED broadcast, failure an ERROR broadcast.
	 * @param filename the local file to use for the output.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; a null
		// filename leaves FILENAME out of the error broadcast.
		if(null == pl || null == filename || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
		setStatus(PlaylistStatus.SAVING);
		// The saver is kept in the loader field, so a CANCEL marks it cancelled, while onDestroy
		// spares it as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if(null == loader) { return; }
		try { loader.save(this, filename); setStatus(PlaylistStatus.SAVED); // PLAYLIST_SAVED
			// Signal that we have completed the job.
 	 		Intent done = new Intent();
 	 		done.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_SAVED");
 	 		done.addCategory(Intent.CATEGORY_DEFAULT);
 	 		done.putExtra(FILENAME, filename); 
 	 		sendBroadcast(done);
 	 		return;
			} 
		catch (IOException iox) { iox.printStackTrace(); }
		// This is reached only after save threw; a successful save returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * Sets the current status. Always persist the value so any client can read its value at any time from the common Preferences.
	 * @param newStatus the PlaylistManager status we are currently in.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Broadcasts read this in-memory copy, and other components read the persisted copy.
		status = newStatus; 
		SharedPreferences prefs = getSharedPreferences(Audio320321_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
 		if (null != prefs) {
 			SharedPreferences.Editor editor = prefs.edit();
 			if (null != editor) {
 	 			editor.putString("STATUS", newStatus.name());
 	 			// commit() writes synchronously, so the new status is stored before any broadcast
 	 			// that follows; apply() would not ensure that order.
 	 			editor.commit(); 
 	 			}
 			}
		}
 
	/**
	 * Always carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
  		// A broadcast doesn't care what is in the playlist object.
 		Intent error = new Intent();
 		error.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.ERROR");
 		error.addCategory(Intent.CATEGORY_DEFAULT);
 		error.putExtra(Audio320321_PlaylistManager.STATUS,status.name());	
 		if(null != filename) { error.putExtra(Audio320321_PlaylistManager.FILENAME, filename); }	
		if(null != playlistId) { error.putExtra(Audio320321_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }	
		sendBroadcast(error);
		}
	
	/**
	 * Find out if we are expanding.  
	 * @param ctx An activity or service Content Wrapper.
	 * @return true if the playlist manager is expanding. 
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
 
	/**
	 * Find out if we are loading or expanding.  
	 * @param ctx An activity or service Content Wrapper.
	 * @return true if the playlist manager is loading or expanding. 
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	 
	/**
	 * Find out if we are saving or expanding.  
	 * @param ctx An activity or service Content Wrapper.
	 * @return true if the playlist manager is saving or expanding. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
 
	@Override
    public void onCreate() {
        super.onCreate();
    }	

    @Override
    public void onDestroy() {
    	// A save in progress is not cancelled.
    	if(status != PlaylistStatus.SAVING) {
    		if(null != loader) { if(loader.isRunning() || loader.isPending()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } }
    	}
    	if(null != expander) { if(expander.isRunning() || expander.isPending()) { expander.cancel(); } }
        super.onDestroy();
    }
   	
    /**
     * <p>
     * An {@link IntentService} must have an intent handler. We just check the passed action and hand off the
     * request.
     * <p>
	 * Only one Intent (command) can be serviced at one time.
  	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass null when the service restarts; such a call does nothing.
        if (intent == null) { return; }
        final String action = intent.getAction();

        if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.LOAD".equals(action)) {
 		    // LOADING is persisted before the filename is checked, so isLoading() is true as soon
 		    // as the request is taken.
 		    setStatus(PlaylistStatus.LOADING);
 		    final String playlistFileName = intent.getStringExtra(FILENAME);
			// A 0 or negative extra accepts a file of any age.
			final long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS, 0x05265c00L); //	24 * 60 * 60 * 1000 = 86,400,000L
			if (null == playlistFileName || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
	 			
		    Playlist pl = loadPlaylist(playlistFileName, maxAgeMillisec);
			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was returned.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null); 
			}
 			else if(pl != null) 
 			{
 	 			// Signal that we have completed loading the playlist.
 				if(pl != null) {
 	 	 	 		Intent done = new Intent();
 	 	 	 		done.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_LOADED");
 	 	 	 		done.addCategory(Intent.CATEGORY_DEFAULT);
 	 	 	 		// The shared playlist is replaced only on success; a failed load keeps the
 	 	 	 		// previous one.
 	 	 	 		currentPlaylist = pl;
 	 	 	 		done.putExtra(FILENAME, playlistFileName);
 	 	 	 		sendBroadcast(done);
 					}
 			} 
 			else { 
 				// A broadcast doesn't care what is in the playlist object.
 				Intent fail = new Intent();
 				fail.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
 				fail.addCategory(Intent.CATEGORY_DEFAULT);
 				// set the reason in Extras
 				fail.putExtra(STATUS,status.name());	
 				fail.putExtra(FILENAME, playlistFileName);	
 				sendBroadcast(fail);
 				}
        }
		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.EXPAND".equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
		    // Expands the playlist left by the last LOAD or EXPAND; with none, it fails with
		    // ERROR_EXPANDING and carries no id.
		    Playlist pl = currentPlaylist; 
 		    if(null == pl) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
		    // extract the parts of the current playlist and add them to a new expander instance.
		    String playlistId = pl.id;
		    // All four ids must be supplied. A missing id defaults to 0, which is no valid
		    // resource; getStringArray then throws and the expansion ends in ERROR_EXPANDING.
		    final int FILES_RES_ID = intent.getIntExtra(Audio320321_PlaylistManager.FILES_RES_ID, 0);
		    final int TITLES_RES_ID = intent.getIntExtra(Audio320321_PlaylistManager.TITLES_RES_ID, 0);
		    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(Audio320321_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
		    final int TRACK_TYPES_RES_ID = intent.getIntExtra(Audio320321_PlaylistManager.TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(Audio320321_PlaylistManager.FILENAME);
		    // A null filename still enables autosave when the flag is true; savePlaylist then
		    // rejects it with ERROR_SAVING.
		    boolean autosave =  !"".equals(filename) && intent.getBooleanExtra(Audio320321_PlaylistManager.SAVE_AFTER_EXPANDING, false);
		    if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 		  		broadcastError(null, pl.id);
 	 			return;
 			}
			else if (null != pl) {
			    Resources res = getResources(); 
 		    	if(null != res) { 
 		    		expander = new Playlist.PlaylistExpander(pl.id, pl.name);
 		    		if(null != expander) {
 		    			try {
 		    				final String[] files = res.getStringArray(FILES_RES_ID);
 		    				final String[] titles = res.getStringArray(TITLES_RES_ID);
 		    				final String[] descs = res.getStringArray(DESCRIPTIONS_RES_ID);
 		    				final String[] types = res.getStringArray(TRACK_TYPES_RES_ID);
 		    				// These fields are not passed to the constructor, so they are copied here
 		    				// for the built playlist to keep.
 		    				expander.sourceUrl = pl.sourceUrl;
 		    				expander.playlistId = pl.id;
 		    				expander.folder = pl.folder;
 		    				pl = expander.expand(files, titles, descs, types).build();
 		    			} catch (Resources.NotFoundException e) { e.printStackTrace(); pl = null; }
 		    			}
 		    		else { pl = null; }
 					}
 		    	else { pl = null; }
 				}
			// A cancelled expander takes precedence over any playlist it produced.
			if(null != expander && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); }
			else if(pl != null) {
				setStatus(PlaylistStatus.EXPANDED); // PLAYLIST_EXPANDED
			    if(pl != null) {
 	 	 	 		Intent done = new Intent();
 	 	 	 		done.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
 	 	 	 		done.addCategory(Intent.CATEGORY_DEFAULT);
 	 	 			currentPlaylist = pl;
 	 	 	 		done.putExtra(Audio320321_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id); 
 	 	 	 		sendBroadcast(done);
	 			}
				// The save runs after PLAYLIST_EXPANDED is sent, so clients learn of the expansion
				// before the save result.
				if(autosave) { savePlaylist(pl, filename); }
			} 
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId); 
				}
        }
		else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.SAVE".equals(action)) {
		    // SAVING also tells onDestroy to let a running save finish.
		    setStatus(PlaylistStatus.SAVING);
		    savePlaylist(currentPlaylist, intent.getStringExtra(Audio320321_PlaylistManager.FILENAME));
        }
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancellation is handled in onStartCommand.
 	 	}
    }

    /**
	 * Handles the CANCEL action at once, before queued intents are processed.  
	 */
	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320321.PlaylistManager.action.CANCEL".equals(intent.getAction())) { 
    			// onStartCommand runs on the main thread and onHandleIntent on the worker thread;
    			// the volatile flag makes this write visible to the worker.
    			cancelled = true;
    			if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
    			if(expander != null) { expander.cancel(); } 
    			// Stopping the IntentService discards any intents still queued behind the current
    			// one.
    			stopSelf();
    		}
    	}
 		// The CANCEL intent is still queued, and onHandleIntent ignores it.
 		return super.onStartCommand(intent, flags, startId);
    }
}
