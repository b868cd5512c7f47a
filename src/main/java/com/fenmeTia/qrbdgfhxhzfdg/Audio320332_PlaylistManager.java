/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeps one shared
 * static playlist and reports each outcome by broadcast. A successful load or expand replaces
 * currentPlaylist. Save writes currentPlaylist to a file, and an expand can save its result right
 * afterwards. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can read progress through the static helpers with only a
 * ContextWrapper. Cancel requests are acted on in onStartCommand on the main thread, and the
 * worker checks the cancel flags after its long steps.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320332_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance of the service and is still there after the
	 * service is destroyed, for as long as the process lives. It is set by a successful load or
	 * expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses this field on the worker thread. Each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so once set, later load and expand
	 * requests handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
	 * broadcast read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static final String TAG = "Audio320332_PlaylistManager";
	static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320332.PlaylistManager.action.CANCEL";
		
	
	public Audio320332_PlaylistManager()
	{
		super(TAG);
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf would throw on a string that matches no
	 * constant; setStatus only ever writes name() values.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	static boolean isExpanding(final ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStoredStatus(context);

		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStoredStatus(context);
		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Lets other components install the playlist that ACTION_SAVE writes and ACTION_EXPAND
	 * expands.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio320332_PlaylistManager.currentPlaylist = playlist;
	}



	/**
	 * Returns null unless the file loads and is young enough. If the loader ends failed, the status
	 * is ERROR_LOADING; if it ends cancelled, no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// Assigned to the field before open runs, so a cancel arriving on the main thread can mark
		// this loader CANCELLED while it is reading.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before open, so the age is measured against the time of the request.
				long now = System.currentTimeMillis();
								
				this.loader.open(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long age = now - this.loader.timestamp;
					
					// With the default maxAge of 86,400,000 ms, a file stamped 2 hours ago has an
					// age of 7,200,000 and is read. A timestamp in the future gives a negative age
					// and is STALE. A maxAge of 0 reads the file whatever its age.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						// FRESH is set only after read returns. If read throws an IOException, the
						// catch below sets ERROR_LOADING instead.
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else 
					{
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
    
	
	/**
	 * A null playlist or an empty or null filename skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast. That broadcast carries the filename only when it is
	 * non-null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			saved = true;
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist. onDestroy leaves this
			// loader unmarked while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			try
			{
				if (this.loader != null)
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Sent only after SAVED is stored, so receivers that query getStoredStatus see
					// SAVED.
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(savedIntent);
				}
			}
			catch (IOException e)
			{
				saved = false;
				e.printStackTrace();
			}
		}

		// error
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit writes synchronously on the calling thread. The new value is therefore stored before
	 * any broadcast that follows the call.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null && (editor = prefs.edit()) != null)
		{
			editor.putString(KEY_STATUS, status.name());
			editor.commit();
		}
	}
	
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first, as every call
	 * site here does.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(errorIntent);
	}

	
    @Override
	public void onCreate()
	{
		super.onCreate();
	}

    @Override
	public void onDestroy()
	{
		// cancel the loader
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
		{
			if (this.loader.isRunning() || this.loader.isPending())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
 
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// get the max age of the file in millisecs; 0 or less = load regardless
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
            	
            	// An empty or missing filename fails at once, without creating a loader.
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            		return;
            	}

            	Playlist playlist = loadPlaylist(filename, maxAge);

            	// Any of the three cancel signals makes the result be dropped, even a playlist
            	// that loaded. The status then becomes CANCELLED_LOADING and an error is broadcast
            	// instead.
            	if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
            	{
                	if (playlist == null)
                	{
                    	Intent notLoadedIntent = new Intent();
                    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    	notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    	this.sendBroadcast(notLoadedIntent);
                	}
                	else
                	{
                		if (playlist != null)
                		{
                        	Intent loadedIntent = new Intent();
                        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	
                        	// Stored before the broadcast, so receivers can fetch the playlist
                        	// through getCurrentPlaylist.
                        	currentPlaylist = playlist;
                        	loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        	this.sendBroadcast(loadedIntent);
                		}
                	}                
            	}
            	else
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
        	}
            else if (ACTION_EXPAND.equals(action))
        	{
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	Playlist list = currentPlaylist;
            	String playlistId = null;
            	
            	if (list != null)
            	{
            		// Kept outside the branch so the error broadcasts below can still name the
            		// list.
            		playlistId = list.id;
            		
            		// All four array ids are needed. getStringArray throws
            		// Resources.NotFoundException for a missing id, which ends in ERROR_EXPANDING.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saves only when the flag is true and the filename is not empty. A null
            		// filename passes this test, so savePlaylist receives it and reports
            		// ERROR_SAVING.
            		boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    				// This catches a cancel that arrived before the expand started.
    				if (this.cancelled)
    				{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, list.id);
            			return;
    				}
    				else if (list != null)
        			{
            			Resources resources = this.getResources();
            			
            			if (resources != null)
            			{
	            			// The new expander takes the current list's id and name. It is kept in
	            			// the field so onStartCommand and onDestroy can cancel it.
	            			this.expander = new Playlist.PlaylistExpander(list.id, list.name);
	            			
	            			if (this.expander != null)
	            			{
								try
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// set the loading parameters on the expander
									this.expander.options = list.options;
								
		    						playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									e.printStackTrace();
								}
	            			}
            			}
        			}
        			
        			// Checked before the result, so a cancel wins even if expand returned a
        			// playlist.
        			if (this.expander != null && expander.isCancelled())
        			{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
        			}
					
        			if (playlist != null)
        			{
						setStatus(PlaylistStatus.EXPANDED);
						
            			// broadcast playlist expanded
                		if (playlist != null)
                		{
                        	Intent loadedIntent = new Intent();
                        	loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	
                        	// As with a load, the playlist is set before the broadcast so
                        	// receivers can read it.
                        	currentPlaylist = playlist;
                        	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	this.sendBroadcast(loadedIntent);
                		}

                		if (save)
                		{
                			// Runs after the EXPANDED broadcast, so the status then moves on to
                			// SAVING and then SAVED or ERROR_SAVING.
                			savePlaylist(playlist, filename);
                		}

        			}
        			else
        			{
						// Reached when a resource array was missing or the expand produced
						// nothing.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
        			}
            	}
        		else
        		{
    				// With no current playlist there is nothing to expand. The error broadcast
    				// then carries neither a filename nor an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again, and moves straight to ERROR_SAVING if there is
            	// no current playlist.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	}
            else if (ACTION_CANCEL.equals(action))
        	{
            	// cancellation is handled in onStartCommand
        	}
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a worker
     * job is still running. The intent is still passed to super and queued, where onHandleIntent
     * ignores it.
     */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
    	if (intent != null)
    	{            
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
            	this.cancelled = true;
            	
            	if (this.loader != null)
        		{
        			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
            	
            	if (this.expander != null)
            	{
            		this.expander.cancel();
            	}
            	
            	// Stops the service, which leads to onDestroy and its own cancellation checks.
            	this.stopSelf();
            }
    	}

		return super.onStartCommand(intent, flags, startId);
	}
}
