/*
 * Runs playlist work off the main thread as a queued IntentService: a LOAD intent reads a playlist
 * file and checks its age, an EXPAND intent rebuilds the current playlist from string-array
 * resources, and a SAVE intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static query methods. Each outcome is also reported by broadcast. The loaded or
 * expanded playlist is kept in a static field shared with callers. A CANCEL intent is caught on
 * the main thread and flags whichever loader or expander the worker thread is running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320434_PlaylistManager extends IntentService
{
	static final String		SharedPrefsName_c = "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus name written by SetStatus and turned back into the enum
	 * by GetStatus.
	 */
	static final String		SharedPrefsKey_Status_c = "STATUS";

	// Intent extras
	static final String		Extra_FileName_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String		Extra_FilesResId_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String		Extra_TitlesResId_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String		Extra_DescriptionsResId_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String		Extra_TrackTypesResId_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean; read only when the EXPAND intent's filename is not the empty string, and the save
	 * then also needs that filename to be non-null.
	 */
	static final String		Extra_SaveAfterExpanding_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String		Extra_PlaylistId_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	static final String		Extra_Status_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	/**
	 * Long, in milliseconds; LOAD uses 86400000 (24 hours) when it is absent, and zero or less
	 * turns the age check off.
	 */
	static final String		Extra_MaxAgeMillisecs_c = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * SendErrorBroadcast and the not-loaded broadcast report this value.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the same
	 * service instance ends as cancelled.
	 */
	private volatile boolean			cancelled;
	private volatile Playlist.PlaylistExpander	expandTask; // busy expanding playlist
	/**
	 * Holds the file loader during LOAD and the saving loader during SAVE or save-after-expand,
	 * since SavePlaylist reuses this field; both task fields let main-thread code reach the
	 * worker's current task.
	 */
	private volatile Playlist.PlaylistLoader		loadTask; // busy loading playlist
	/**
	 * Static so it outlives one service instance and can be read by other components through
	 * GetCurrentPlaylist; an EXPAND fails unless it is set.
	 */
	static private Playlist				currentPlaylist; // current master playlist

	// Status save/restore in shared preferences

	static PlaylistStatus GetStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// A missing key leaves UNKNOWN; otherwise the stored name is mapped back to the enum with
		// valueOf.
		SharedPreferences prefs = context.getSharedPreferences( SharedPrefsName_c, MODE_PRIVATE );
		if ( prefs != null && prefs.contains( SharedPrefsKey_Status_c ) )
			status = PlaylistStatus.valueOf( prefs.getString( SharedPrefsKey_Status_c, PlaylistStatus.UNKNOWN.name() ) );

		return status;
	}

	private void SetStatus( PlaylistStatus st )
	{
		// The field is updated first so a broadcast sent right after sees the new value even if
		// the preference write is skipped.
		status = st;

		SharedPreferences prefs = getSharedPreferences( SharedPrefsName_c, MODE_PRIVATE );
		if ( prefs == null )
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if ( editor == null )
			return;

		editor.putString( SharedPrefsKey_Status_c, status.name() );
		// commit writes synchronously, so a status poll from another component made after this
		// returns sees the new value.
		editor.commit();
	}

	// Broadcasts

    // Send an error broadcast reflecting the current status value. Optionally add other data.

	private void SendErrorBroadcast( String filename, String playlistID )
	{
		// Callers set status first, since the ERROR broadcast carries whatever status holds at
		// this point.
		Intent iError = new Intent();
		iError.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.ERROR" );
		iError.addCategory( Intent.CATEGORY_DEFAULT );
		iError.putExtra( Extra_Status_c, status.name() );
		if ( filename != null )
			iError.putExtra( Extra_FileName_c, filename );
		if ( playlistID != null )
			iError.putExtra( Extra_PlaylistId_c, playlistID );
		sendBroadcast( iError );
	}

	// Query status

	static boolean IsExpanding( ContextWrapper context )
		{ return GetStatus( context ) == PlaylistStatus.EXPANDING; }	

	static boolean IsLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = GetStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean IsSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = GetStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Current playlist

	static Playlist GetCurrentPlaylist()
		{ return currentPlaylist; }

	static void SetCurrentPlaylist( Playlist playlist )
		{ currentPlaylist = playlist; }

	public Audio320434_PlaylistManager()
	{
		super( "Audio320434_PlaylistManager" );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with an earlier request instead of waiting behind it.
		if ( intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
		{
			cancelled = true;

			// Cancel anything we're working on.
			if ( loadTask != null )
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expandTask != null )
				expandTask.cancel();

			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// During a save, loadTask holds the saving loader, which is left alone here.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( loadTask != null )
			{
				if ( loadTask.isPending() || loadTask.isRunning() )
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expandTask != null )
		{
			if ( expandTask.isRunning() || expandTask.isPending() )
			expandTask.cancel();
		}

		super.onDestroy();
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.LOAD".equals( action ) )
			{
				SetStatus( PlaylistStatus.LOADING );
				Playlist playlist = null;

				// Get the name of the file containing the playlist.
				String filename = intent.getStringExtra( Extra_FileName_c );
				
				// Get the maximum allowable age of a playlist file in ms.
				long maxAgeMillisecs = intent.getLongExtra( Extra_MaxAgeMillisecs_c, 86400000L );

				// A null or empty filename fails at once with ERROR_LOADING and no load attempt.
				if ( filename == null || "".equals( filename ) )
				{
					SetStatus( PlaylistStatus.ERROR_LOADING );
					SendErrorBroadcast( filename, null );
				}
				else
				{
					// LoadPlaylist leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
					// at LOADING when the loader was cancelled.
					playlist = LoadPlaylist( filename, maxAgeMillisecs );

					// If loading or expanding was cancelled, stop now.
					if ( cancelled || ( loadTask != null && loadTask.isCancelled() ) || ( expandTask != null && expandTask.isCancelled() ) )
					{
						// Cancellation is checked before the result, so a playlist that did finish
						// loading is dropped.
						SetStatus( PlaylistStatus.CANCELLED_LOADING );
						SendErrorBroadcast( filename, null );
					}
					else if ( playlist != null )
					{
						// Announce the new playlist.
						if ( playlist != null )
						{
							Intent iLoaded = new Intent();
							iLoaded.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							iLoaded.addCategory( Intent.CATEGORY_DEFAULT );
							// Stored before the broadcast so receivers that call
							// GetCurrentPlaylist get the new playlist; status stays FRESH.
							SetCurrentPlaylist( playlist );
							iLoaded.putExtra( Extra_FileName_c, filename );

							sendBroadcast( iLoaded );
						}
					}
					else
					{
						// Announce that the playlist could not be loaded.
						Intent iNotLoaded = new Intent();
						iNotLoaded.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						iNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
						// Holds what LoadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						iNotLoaded.putExtra( Extra_Status_c, status.name() );
						iNotLoaded.putExtra( Extra_FileName_c, filename );

						sendBroadcast( iNotLoaded );
					}
				}
			}
			else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.EXPAND".equals( action ) )
			{
				SetStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				// EXPAND works on the playlist already loaded or set, keeping its id, name and
				// metadata.
				Playlist oldPlaylist = currentPlaylist;
				if ( oldPlaylist == null )
				{
					SetStatus( PlaylistStatus.ERROR_EXPANDING );
					SendErrorBroadcast( null, null );
					return;
				}
				String playlistId = oldPlaylist.id;

				// Get the resource IDs of the playlist raw data.
				int filesID = intent.getIntExtra( Extra_FilesResId_c, 0 );
				// A missing resource ID stays 0, and getStringArray(0) throws
				// Resources.NotFoundException, which ends in ERROR_EXPANDING. All four IDs must
				// name string arrays.
				int titlesID = intent.getIntExtra( Extra_TitlesResId_c, 0 );
				int descriptionsID = intent.getIntExtra( Extra_DescriptionsResId_c, 0 );
				int trackTypesID = intent.getIntExtra( Extra_TrackTypesResId_c, 0 );

				// Filename to save playlist to after expansion.
				String filename = intent.getStringExtra( Extra_FileName_c );

				// A null filename passes this test, so the extra is read, but SavePlaylist then
				// rejects the null name with ERROR_SAVING; an empty filename turns saving off.
				boolean saveAfterExpanding = ! "".equals( filename ) ?
					intent.getBooleanExtra( Extra_SaveAfterExpanding_c, false ) : false;
			
				if ( cancelled )
				{
					playlist = null;
					SetStatus( PlaylistStatus.CANCELLED_EXPANDING );
					SendErrorBroadcast( null, oldPlaylist.id );
					return;
				}
				else if ( oldPlaylist != null )
				{
					Resources res = getResources();
					if ( res != null )
					{
						// Assigned before the resource reads so a CANCEL arriving meanwhile can
						// reach it.
						expandTask = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.name );
						if ( expandTask != null )
						{
							try
							{
								String[] files = res.getStringArray( filesID );
								String[] titles = res.getStringArray( titlesID );
								String[] descriptions = res.getStringArray( descriptionsID );
								String[] trackTypes = res.getStringArray( trackTypesID );

								expandTask.description = oldPlaylist.description;
								expandTask.author = oldPlaylist.author;
								expandTask.category = oldPlaylist.category;
								expandTask.version = oldPlaylist.version;
								playlist = expandTask.expand( files, titles, descriptions, trackTypes ).build();
							}
							catch ( Resources.NotFoundException err )
							{
								// The playlist stays null here, which leads to ERROR_EXPANDING
								// below unless the expander was cancelled.
								err.printStackTrace();
							}
						}
					}
				}

				// Checked before the result, so a cancel reported by the expander discards any
				// playlist it built.
				if ( expandTask != null && expandTask.isCancelled() )
				{
					SetStatus( PlaylistStatus.CANCELLED_EXPANDING );
					SendErrorBroadcast( null, playlistId );
				}
				else
				{
					// Announce the new playlist.
					if ( playlist != null )
					{
						SetStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null )
						{
							Intent iExpanded = new Intent();
							iExpanded.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							iExpanded.addCategory( Intent.CATEGORY_DEFAULT );
							SetCurrentPlaylist( playlist );
							iExpanded.putExtra( Extra_PlaylistId_c, playlist.id );

							sendBroadcast( iExpanded );
						}

						// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding )
							SavePlaylist( playlist, filename );
					}
					else
					{
						SetStatus( PlaylistStatus.ERROR_EXPANDING );
						SendErrorBroadcast( null, playlistId );
					}
				}
			}
			else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.SAVE".equals( action ) )
			{
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				SetStatus( PlaylistStatus.SAVING );
				SavePlaylist( GetCurrentPlaylist(), intent.getStringExtra( Extra_FileName_c ) );
			}
			else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	private Playlist LoadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;

		// Read in the playlist file and return the resulting Playlist object.

		loadTask = new Playlist.PlaylistLoader();
		if ( loadTask != null )
		{
			try
			{
				// Time is taken before opening, so the measured age does not include time spent in
				// open.
				long now = System.currentTimeMillis();
				loadTask.open( this, filename );
				// If the loader was cancelled without failing, status stays LOADING and null is
				// returned; the caller spots the cancel through loadTask.
				if ( ! loadTask.isCancelled() && ! loadTask.hasFailed() )
				{
					long ageMillisecs = now - loadTask.timestamp;
					// Example with the default 86400000: a file stamped 25 hours ago gives an age
					// of 90000000, which is STALE; a timestamp ahead of now gives a negative age,
					// also STALE.
					if ( maxAgeMillisecs > 0 && ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs ) )
					{
						SetStatus( PlaylistStatus.STALE );
						playlist = null;
					}
					else
					{
						playlist = loadTask.read( this );
						SetStatus( PlaylistStatus.FRESH );
					}
				}
				else if ( loadTask.hasFailed() )
					SetStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch ( FileNotFoundException err )
			{
				// FileNotFoundException is caught before its superclass IOException so a missing
				// file is told apart from other read errors.
				SetStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException err )
			{
				err.printStackTrace();
				SetStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	private void SavePlaylist( Playlist playlist, String filename )
	{
		// Write out the playlist.
			
		boolean errorSaving = true;

		// errorSaving stays true unless save returns normally, so a null playlist, a null or empty
		// filename, or an IOException all end in ERROR_SAVING.
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			SetStatus( PlaylistStatus.SAVING );
			// Stored in loadTask so onStartCommand and onDestroy can reach the saving loader too.
			loadTask = new Playlist.PlaylistLoader( playlist );
			if ( loadTask != null )
			{
				try
				{
					loadTask.save( this, filename );
					SetStatus( PlaylistStatus.SAVED );
					errorSaving = false;

					// Announce the saved playlist.
					Intent iSaved = new Intent();
					iSaved.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320434.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					iSaved.addCategory( Intent.CATEGORY_DEFAULT );
					iSaved.putExtra( Extra_FileName_c, filename );

					sendBroadcast( iSaved );
				}
				catch ( IOException err )
				{
					err.printStackTrace();
				}
			}
		}

		if ( errorSaving )
		{
			SetStatus( PlaylistStatus.ERROR_SAVING );
			// filename may be null here, in which case it is left out of the broadcast.
			SendErrorBroadcast( filename, null );
		}
	}
}
