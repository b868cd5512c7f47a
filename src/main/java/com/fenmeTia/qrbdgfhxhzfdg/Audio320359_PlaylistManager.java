/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast whose action ends in PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The last status is kept both in
 * a volatile field and in private SharedPreferences, so the static query methods can read it
 * without the service running. A successful load or expand puts its result in a static field that
 * getCurrentPlaylist returns, and that field is the input to later EXPAND and SAVE requests. A
 * CANCEL request is caught in onStartCommand on the calling thread, so it can stop work the worker
 * thread is already doing.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320359_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced before the PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast is sent, so receivers calling getCurrentPlaylist see the new
	 * playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true in the shown code, so once a CANCEL arrives it stays set for the life
	 * of this instance.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or cancelled or stopped after
	 * open. The cancelled case leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist playlist = null;

		// Kept in a field rather than a local so CANCEL and onDestroy can mark it cancelled from
		// the main thread.
		loader = new PlaylistLoader();
		if( loader != null ) {
			try {
				// Attemps to load the playlist file. Stops if the loading has
				// been cancelled or stopped.
				long checkTime = System.currentTimeMillis();

				loader.open( this, filename );
				if( !( loader.isCancelled() || loader.hasFailed() ) ) {
					// A timestamp later than the check time gives a negative age, which counts as
					// stale unless maxAgeMillis is zero or less.
					long playlistAgeMillis = checkTime - loader.timestamp;

					// If the playlist is not too old, or if no age limit has
					// been specified, it is loaded; otherwise it is skipped.
					if( ( maxAgeMillis <= 0 ) || ( ( ( playlistAgeMillis >= 0 ) &&
						( playlistAgeMillis <= maxAgeMillis ) ) ) ) {
						playlist = loader.read( this );

						setStatus( PlaylistStatus.FRESH );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and "STATUS" key must match setStatus.
		SharedPreferences settings = context.getSharedPreferences( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager",
		 MODE_PRIVATE );

		if( settings != null ) {
			if( settings.contains( "STATUS" ) ) {
				// valueOf throws IllegalArgumentException for a stored string that is not a
				// constant name; setStatus only ever stores names.
				status = PlaylistStatus.valueOf( settings.getString( "STATUS",
				 PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		if( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );

			broadcastError( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );

			// Attemps to save the playlist file.
			loader = new PlaylistLoader( playlist );
			if( loader != null ) {
				try {
					loader.save( this, filename );

					setStatus( PlaylistStatus.SAVED );

					// Broadcasts the status.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
					 "extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );
				} catch( IOException e ) {
					e.printStackTrace();

					setStatus( PlaylistStatus.ERROR_SAVING );

					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Updates the field first, then persists the same value, so broadcastError and readStatus
	 * report the status set by the most recent call.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager",
		 MODE_PRIVATE );

		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();

			if( editor != null ) {
				editor.putString( "STATUS", status.name() );
				// commit writes synchronously, so readStatus returns the new value as soon as this
				// method returns.
				editor.commit();
			}
		}
	}

	static boolean isExpanding( ContextWrapper context ) {
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );

		// An expansion counts as loading here, and also as saving in isSaving, since EXPAND can
		// end with a save.
		return( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );

		return( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is cancelled, while
		// an expander is cancelled in every state.
		if( status != PlaylistStatus.SAVING ) {
			// Cancels the playlist loading if not saving.
			if( ( loader != null ) && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction();

			if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.LOAD".equals( action ) ) {
				String filename;
				long maxAgeMillis;
				Playlist playlist;

				// Set before the filename is checked, so even a bad request passes through LOADING
				// on its way to ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );

				filename = intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
				 "extra.FILENAME" );
				maxAgeMillis = intent.getLongExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
				 "extra.MAX_AGE_MILLISECS", 86400000 );
				if( ( filename == null ) || ( "".equals( filename ) ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( filename, null );
				} else {
					// Attemps to load the playlist.
					playlist = loadPlaylist( filename, maxAgeMillis );
					// Saves the playlist in memory if not cancelled.
					if( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) &&
					 expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						broadcastError( filename, null );
					} else if( playlist != null ) {
						if( playlist != null ) {
							// Broadcasts the status.
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast." +
							 "PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							currentPlaylist = playlist;

							broadcastIntent.putExtra(
							 "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcastIntent );
						}
					} else {
						// Broadcasts the status of the unloaded playlist.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast." +
						 "PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
						 "extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
						 "extra.FILENAME", filename );
						sendBroadcast( broadcastIntent );
					}
				}
			} else if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// Read once into a local so a LOAD finishing on another instance cannot swap the
				// playlist mid-expansion.
				Playlist playlist = currentPlaylist;

				if( playlist != null ) {
					// Captured before expansion because playlist may be set to null below, and the
					// error broadcasts still need the id.
					String playlistId = playlist.id;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String filename;
					boolean save;

					// The ids default to 0, which is not a valid resource, so getStringArray
					// throws unless all four ids are supplied; the expand then ends in
					// ERROR_EXPANDING.
					filesResId = intent.getIntExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
					 "extra.FILES_RES_ID", 0 );
					titlesResId = intent.getIntExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
					 "extra.TITLES_RES_ID", 0 );
					descriptionsResId = intent.getIntExtra( "com.fenmeTia.qrbdgfhxhzfdg." +
					 "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					trackTypesResId = intent.getIntExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
					 "extra.TRACK_TYPES_RES_ID", 0 );
					filename = intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager." +
					 "extra.FILENAME" );
					// An empty filename turns saving off whatever the extra says; a missing
					// filename (null) does not, and savePlaylist then ends in ERROR_SAVING.
					save = ( "".equals( filename ) ? false : intent.getBooleanExtra(
					 "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ,
					 false ) );

					// Attemps to expand the playlist.
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, playlist.id );

						playlist = null;
						// Ends the request here, so neither the expander check nor the success
						// path runs.
						return;
					} else if( playlist != null ) {
						Resources resources = getResources();

						if( resources != null ) {
							expander = new PlaylistExpander( playlist.id, playlist.name );
							if( expander != null ) {
								try {
									String files[] = resources.getStringArray( filesResId );
									String titles[] = resources.getStringArray( titlesResId );
									String descriptions[] = resources.getStringArray(
									 descriptionsResId );
									String trackTypes[] = resources.getStringArray( trackTypesResId );

									// Expands the playlist.
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.version = playlist.version;
									playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
								} catch( Resources.NotFoundException e ) {
									e.printStackTrace();
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was produced.
					if( ( expander != null ) && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, playlistId );
					} else {
						if( playlist != null ) {
							setStatus( PlaylistStatus.EXPANDED );

							if( playlist != null ) {
								// Broadcasts the status.
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(
								 "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

								currentPlaylist = playlist;

								broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg." +
								 "PlaylistManager.extra.PLAYLIST_ID", playlist.id );
								sendBroadcast( broadcastIntent );
							}
							// Runs after EXPANDED is broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if( save ) {
								// Saves the expanded playlist to a file if told to.
								savePlaylist( playlist, filename );
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );

							broadcastError( null, playlistId );
						}
					}
				} else {
					// With no current playlist the error carries neither a filename nor a playlist
					// id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					broadcastError( null, null );
				}
			} else if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.SAVE".equals( action ) ) {
				// savePlaylist sets the status again; with no current playlist it becomes
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );

				savePlaylist( currentPlaylist, intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg." +
				 "PlaylistManager.extra.FILENAME" ) );
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError( String filename, String playlistId ) {
		// Broadcasts the status.
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name() );
		if( filename != null ) {
			broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
			 filename );
		}
		if( playlistId != null ) {
			broadcastIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
			 playlistId );
		}
		sendBroadcast( broadcastIntent );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String action = intent.getAction();

			if( "com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true;

				if( loader != null ) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// loader or expander that is pending or running.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued; onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand( intent, flags, startId );
	}

	public Audio320359_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super( "Audio320359_PlaylistManager" );
	}
}
