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
 * An IntentService that carries out the following tasks at the request of the
 * Audio320413 application:
 *
 * 1. Load and save playlists.
 * 2. Expand the current playlist from string array resources.
 * 3. Provide information about the status of the most recent playlist
 *    activity.
 */
public class Audio320413_PlaylistManager extends IntentService {
    
    /*########################################
     *  CLASS DEFINITION
     *########################################*/

    public Audio320413_PlaylistManager () { super("Audio320413_PlaylistManager"); }

    /*
     * A class constant defining the name to be used as the global preferences
     * file.  It is also the prefix of the action names below.
     */
    public  static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320413.PlaylistManager";

    /**
     * A class constant identifying the action taken by the service to
     * indicate that it successfully loaded a playlist.  It includes some
     * helpful data in the result Intent.
     */
    public  static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";

    /**
     * A class constant identifying the action taken by the service to
     * indicate that no playlist could be loaded.  Includes the status and the
     * file name in the result Intent.
     */
    public  static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A class constant identifying the action taken by the service to
     * indicate that it successfully saved a playlist.  Includes some helpful
     * data in the result Intent.
     */
    public  static final String ACTION_PLAYLIST_SAVED  = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

    /**
     * A class constant identifying the action taken by the service to
     * indicate that it successfully expanded a playlist.  Includes the
     * playlist ID in the result Intent.
     */
    public  static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * A class constant identifying the action to be taken by the service to
     * load a playlist from a file.
     */
    public  static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";

      /**
     * A class constant identifying the action to be taken by the service to
     * expand the current playlist from string array resources.
     */
    public  static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg." + "Audio320413" + ".PlaylistManager.action.EXPAND";

    /**
     * A class constant identifying the action to be taken by the service to
     * save the current playlist.
     */
    public  static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

    /**
     * A class constant identifying the action to be taken by the service to
     * cancel the operation in progress.
     */
    public  static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

      /**
     * A class constant identifying the action to take place when there is an
     * error with the playlist.  Contains a status constant as one of the
     * extras.
     */
    public  static final String ACTION_ERROR = PREFS_NAME + ".broadcast.ERROR";

    /**
     * Class constants for Intent extras used to manage the actions of the
     * PlaylistManager service.
     */
    public  static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_STATUS   = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.STATUS";
    public  static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg." +
            // The maximum age in milliseconds of a saved playlist that will
            // be accepted by the PlaylistManager service when loading
            // playlists.
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING= "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";
      
    /*########################################
     *  FIELDS
     *########################################*/

    /**
     * A static reference to the current working playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * A reference to the loader that is used to load a playlist.  It is
     * used for saving playlists as well.
     */
    private volatile Playlist.PlaylistLoader loader;
      /**
     * A reference to the expander used to expand the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A flag that can be used to cancel the operation of the loader.
     */
    private volatile boolean cancelled;

    /**
     * Helper variable containing the current status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*########################################
     *  METHODS
     *########################################*/

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * Attempt to load a playlist via the PlaylistLoader instance referenced
     * by this service.  Return null if the playlist cannot be loaded, or if
     * it is (optionally) stale.  The service's status will be set
     * automatically.  This method is intended to be called from the
     * service's worker thread.
     *
     * @param filename The name of the file to load.
     * @param maxAgeMillis The maximum accepted age of the saved playlist, or
     * zero or less to accept any age.
     * @return The loaded playlist, or null if the playlist could not be
     * loaded.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
	Playlist result = null;

	// Attempt to load a playlist from disk.  Handle any exceptions that
	// may be returned.

	loader = new Playlist.PlaylistLoader();
	// The loader is kept in a field so that onDestroy and onStartCommand can cancel it from
	// another thread.
	if (loader != null) try {
	    // The time is taken before reading so that the read itself does not add to the age. For
	    // example, now 10,000 and lastModified 4,000 give an age of 6,000 ms.
	    long fileLastModified = System.currentTimeMillis();

	    loader.open(this, filename);
	      // Evaluate the loading operation's results and take appropriate
	      // action.
	    if (loader.isCancelled() || loader.hasFailed()) {
		// Nothing was loaded; a cancel leaves the status as it is, a failure sets ERROR_LOADING.
		if (loader.hasFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    else {
		fileLastModified -= loader.timestamp;
		// An age limit of zero or less accepts any age. A negative age (modified later than now)
		// counts as stale only when a limit is set.
		if ((maxAgeMillis > 0)
		    && ((fileLastModified < 0) || (fileLastModified > maxAgeMillis))) {
		    // A stale playlist is never converted, so null is returned and the caller reports it
		    // as not loaded with status STALE.
		    setStatus(PlaylistStatus.STALE);
		}
		else {
		    result = loader.read(this);
		    setStatus(PlaylistStatus.FRESH);
		}
	    }
	}
	  // First handle file not found errors.
	catch (FileNotFoundException error) {
	    setStatus(PlaylistStatus.NOT_FOUND);
	}
	  // Then handle IO errors.
	catch (IOException error) {
	    error.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return result;
    }

    /**
     * This method retrieves the most recent status of the PlaylistManager
     * from the shared preferences.
     *
     * @return A PlaylistStatus value indicating the stored status, or
     * UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	// The status is kept in shared preferences so that other components can read it without a
	// reference to this service.
	SharedPreferences prefs = context.getSharedPreferences(Audio320413_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

	// If the stored name is not a PlaylistStatus constant, valueOf throws
	// IllegalArgumentException.
	if ((prefs != null) && (prefs.contains("STATUS")))
	    result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

	return result;
    }
    
    static void setCurrentPlaylist (Playlist newList) {
	currentPlaylist = newList;
    }

    /**
     * Attempt to save a playlist to disk.  If it fails, set the status to
     * ERROR_SAVING and broadcast an error.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the save file to use.
     */
    private void savePlaylist (Playlist playlist, String filename) {
	// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without touching
	// the loader.
	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
	    setStatus(PlaylistStatus.SAVING);
	    // While the status is SAVING, onDestroy leaves this loader alone, so a write is not cut
	    // off halfway.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader != null) try {
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);

		// Broadcast a message that the playlist has been saved.
	    this.sendBroadcast(
		    new Intent()
		    .setAction(ACTION_PLAYLIST_SAVED)
		    .addCategory(Intent.CATEGORY_DEFAULT)
		    .putExtra(Audio320413_PlaylistManager.EXTRA_FILENAME, filename)
	    );
	    // Success returns here. An IOException falls through to the error report below.
	    return;
	    }
	    catch (IOException error) {
		error.printStackTrace();
		
	    }
	    else return;
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Set the current status of the PlaylistManager and publish it to the
     * shared preferences.
     *
     * @param newStatus The new status value.
     */
    private void setStatus (PlaylistStatus newStatus) {
	// broadcastError reads this field, so the status must be set before any error is broadcast.
	status = newStatus;

	// Publish the PlaylistManager's new status to the global preferences.
	SharedPreferences prefs = getSharedPreferences(Audio320413_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = null;
	if ((prefs != null) && ((editor = prefs.edit()) != null)) {
	    editor.putString("STATUS", newStatus.name());
	    // commit writes synchronously, so the new status is stored before any broadcast that
	    // follows is sent.
	    editor.commit();
	}
    }
    /**
     * Send an error message that includes any additional information needed.
     *
     * @param fileName The name of the loaded or saved file.
     * @param playlistId The playlist ID.
     */
      private void broadcastError (String fileName, String playlistId) {
	// The status extra is always present. The filename and playlist ID are added only when they
	// are not null.
	Intent intent = new Intent();
	intent
	    .setAction(Audio320413_PlaylistManager.ACTION_ERROR)
	    .addCategory(Intent.CATEGORY_DEFAULT)
	    .putExtra(Audio320413_PlaylistManager.EXTRA_STATUS, status.name())
	    ;
	if (fileName != null)
	    intent.putExtra(Audio320413_PlaylistManager.EXTRA_FILENAME, fileName);
	if (playlistId != null)
	    intent.putExtra(Audio320413_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

	sendBroadcast(intent);
    }

    /**
     * Returns true if the PlaylistManager is currently expanding a
     * playlist.
     *
     * @param context A ContextWrapper containing the global preferences
     * or shared preferences for this application.
     * @return true if a playlist is being expanded.
     */
    static boolean isExpanding (ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is currently loading a playlist.
     *
     * @param context A ContextWrapper containing the global preferences
     * or shared preferences for this application.
     * @return true if a playlist is being loaded.
     */
    static boolean isLoading (ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);
	// EXPANDING counts as both loading and saving, so either check reports busy during an
	// expansion.
	return (
		(currentStatus == PlaylistStatus.LOADING)
		|| (currentStatus == PlaylistStatus.EXPANDING)
	       );
    }

    /**
     * Returns true if the PlaylistManager is currently saving a playlist.
     *
     * @param context A ContextWrapper containing the global preferences
     * or shared preferences for this application.
     * @return true if a playlist is being saved.
     */
    static boolean isSaving (ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);
	return (
		(currentStatus == PlaylistStatus.SAVING)
		|| (currentStatus == PlaylistStatus.EXPANDING)
	       );
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }
    @Override
    public void onDestroy() {
	// Cancel any loading operation that is in progress.  This is ignored
	// if the service has indicated that it is saving a playlist.  There's
	// no sense in causing a half-written playlist to be left behind.
	if (
		(status != PlaylistStatus.SAVING)
		&& (loader != null)
		&& (loader.isRunning() || loader.isPending())
	   )
	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	// Cancel an ongoing expansion if the service is busily expanding a
	// playlist.
	if (
		(expander != null)
		&& (expander.isRunning() || expander.isPending())
	   )
	  expander.cancel();

	super.onDestroy();
    }
    /**
     * Handle the various possible requests: run whatever task is associated
     * with the requested action and send messages to any listening agents
     * indicating success or failure with the requested operation.
     *
     * @param intent The Intent in which the request to run this service
     * arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	// Requests run one at a time on the IntentService worker thread. Cancellation comes in through
	// onStartCommand instead.
	if (intent != null) {
	    String action = intent.getAction();
	      // Attempt to load a playlist from a file given its name and a
	      // maximum age for the data.
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(Audio320413_PlaylistManager.EXTRA_FILENAME);
		// The default limit is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product is
		// computed in int and fits.
		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
		Playlist result = null;

		// Attempt to load the named file.
		  if ((filename != null) && (!"".equals(filename))) {
		      result = loadPlaylist(filename, maxAge);
		      // Cancellation is checked before the result, so a cancelled load is reported as
		      // cancelled even if something was read.
		      if (cancelled || ((loader != null) && loader.isCancelled())
		    		  || (expander != null) && expander.isCancelled()) {
			  setStatus(PlaylistStatus.CANCELLED_LOADING);
			  broadcastError(filename, null);
		      }
		      else if (result == null) {
			  this.sendBroadcast(
				  new Intent()
				  .setAction(ACTION_PLAYLIST_NOT_LOADED)
				  .addCategory(Intent.CATEGORY_DEFAULT)
				  .putExtra(Audio320413_PlaylistManager.EXTRA_STATUS, status.name())
				  .putExtra(Audio320413_PlaylistManager.EXTRA_FILENAME, filename)
				  );
		      }
		      else {
			  // Store a reference to this object for future use by
			  // other components.
			  currentPlaylist = result;

			  // Broadcast a message that the playlist has been loaded.
			  this.sendBroadcast(
				  new Intent()
				  .setAction(ACTION_PLAYLIST_LOADED)
				  .addCategory(Intent.CATEGORY_DEFAULT)
				  .putExtra(Audio320413_PlaylistManager.EXTRA_FILENAME, filename)
			      );
		      }
		}
		else {
		  // A missing or empty filename is reported as a load error without trying to read.
		  setStatus(PlaylistStatus.ERROR_LOADING);
		  broadcastError(filename, null);
		}
	    }
	      // Handle expansion requests.  Clients expect this only to be
	      // called from a loaded playlist.
	    else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		String filename;
		// A resource ID left at 0 makes getStringArray throw Resources.NotFoundException, and the
		// expand ends in ERROR_EXPANDING.
		int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
		boolean saveAfterExpanding = false;
		Resources resources;

		// Create and configure a new PlaylistExpander to carry out the
		// expansion and assembly operations.
		Playlist playlist = currentPlaylist;
		Playlist result = null;
		if (playlist != null) {
		    // The original ID is kept for error reports. The success broadcast carries the ID of
		    // the expanded playlist.
		    String playlistId = playlist.id;

		    // Get the extras.
		    filesResId        = intent.getIntExtra(Audio320413_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		    titlesResId       = intent.getIntExtra(Audio320413_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		    descriptionsResId = intent.getIntExtra(Audio320413_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		    trackTypesResId   = intent.getIntExtra(Audio320413_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		    filename = intent.getStringExtra(Audio320413_PlaylistManager.EXTRA_FILENAME);
		    // A null filename passes this test. The later save then rejects it and reports
		    // ERROR_SAVING.
		    if (!"".equals(filename)
			    && intent.getBooleanExtra(Audio320413_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
			saveAfterExpanding = true;
		    }

		    // First check that the expansion operation has not already
		    // been cancelled.  If it has, don't do anything except
		    // send a message reporting the status.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		    }
		    // Next, attempt to get the Resources object.
		    else if ((playlist != null) && ((resources = getResources()) != null)) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
			    try {
				String[] files        = resources.getStringArray(filesResId);
				String[] titles       = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes   = resources.getStringArray(trackTypesResId);

				// Carry the playlist's details over to the
				// expanded playlist.
				Playlist.PlaylistExpander currentExpander = expander;
				currentExpander.author  = playlist.author;
				currentExpander.version = playlist.version;
				currentExpander.created = playlist.created;
				currentExpander.description = playlist.description;

				// Now expand the playlist and return the finished
				// product.
				result = currentExpander.expand(
					    files,
					    titles,
					    descriptions,
					    trackTypes
					    )
				    .build()
				    ;
			    }
			    catch (Resources.NotFoundException error) {
				error.printStackTrace();
			    }
			}
		    }

		    // Take the appropriate action based on whether we have a valid
		    // Playlist object.
		    if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    }
		    else if (result != null) {
			setStatus(PlaylistStatus.EXPANDED);
			if (result != null) {
			    // Substitute the working playlist.
			    currentPlaylist = result;

			    // Broadcast a message telling listening components
			    // that the Playlist has been expanded and that it is
			    // OK to use the resulting product.
			    this.sendBroadcast(
				    new Intent()
				    .setAction(ACTION_PLAYLIST_EXPANDED)
				    .addCategory(Intent.CATEGORY_DEFAULT)
				    .putExtra(Audio320413_PlaylistManager.EXTRA_PLAYLIST_ID, result.id)
				);
			}
			// Save if requested.
			if (saveAfterExpanding) { 
			    // The save runs after the EXPANDED broadcast, so the status then moves on to
			    // SAVING and then SAVED or ERROR_SAVING.
			    savePlaylist(result, filename);
			}
		    }
		    // If there was any failure, report it immediately.
		    else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		}
		// There is no playlist to expand.
		else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	      // Handle save requests.  The client is responsible for ensuring
	      // that only up-to-date playlists are saved.
	    else if (ACTION_SAVE.equals(action)) {
		// If there is no current playlist, savePlaylist moves this status on to ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(
			currentPlaylist,
			intent.getStringExtra(Audio320413_PlaylistManager.EXTRA_FILENAME)
			);
	    }
	      // Cancel any action that is incomplete.
	    else if (ACTION_CANCEL.equals(action)) {
		// NOP.  This is handled in the onStartCommand() method.
	    }
	}
    }
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
	if (intent != null) {
	    String action = intent.getAction();
	      // Cancel an operation that is still in progress.
	    if (ACTION_CANCEL.equals(action)) {
		cancelled = true;
		if (loader != null)
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
		    expander.cancel();

		// Stop the service, then continue the code path to call the
		// superclass version.
		stopSelf();
	    }
	}
	// The intent is still queued, so CANCEL also reaches onHandleIntent, where it does nothing.
	return super.onStartCommand(intent, flags, startId);
    }
}
