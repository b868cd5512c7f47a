/*
 * Runs playlist jobs in the background as an IntentService: LOAD reads a playlist file and rejects
 * it when it is too old, EXPAND rebuilds the current playlist from four string-array resources,
 * and SAVE writes the current playlist to a file. Each job records its progress in a status that
 * is held in a field and also persisted to SharedPreferences. Each job reports its outcome through
 * broadcasts that carry filename, status or playlist id extras. The static current playlist passes
 * work between jobs: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. A
 * CANCEL intent is handled in onStartCommand, which flags the loader and expander that a running
 * job checks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320464_PlaylistManager extends IntentService
{
	/**
	 * Also persisted by setStatus. broadcastError and the not-loaded broadcast send this in-memory
	 * copy, so each path sets the status before it broadcasts.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader m_playlistLoader;
	private volatile Playlist.PlaylistExpander m_playlistExpander;
	/**
	 * Set only by a CANCEL intent, and nothing in this class clears it once it is set.
	 */
	private volatile boolean m_cancelled;
	
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist, with no synchronization around it.
	 */
	private static Playlist m_currentPlaylist;
	
	public Audio320464_PlaylistManager()
	{
		super("Audio320464_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}
	
	/**
	 * Opens the file to get its timestamp and reads the body only when the age check passes. It
	 * returns null for a stale, missing, failed or cancelled load and leaves the reason in the
	 * status. For a load that was cancelled but did not fail, no status is set here, so the status
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		m_playlistLoader = new Playlist.PlaylistLoader();
		
		if (m_playlistLoader != null)
		{
			try
			{
				// Captured before open, so the time spent opening the file does not count toward
				// the age.
				long now = System.currentTimeMillis(); 
				
				m_playlistLoader.open(this, filename);
				
				if (m_playlistLoader.isCancelled() == false && m_playlistLoader.hasFailed() == false)
				{
					// With the default maximum of 86400000 ms, a timestamp 7200000 ms old passes
					// and is read as FRESH, while one 90000000 ms old is STALE. A timestamp in the
					// future gives a negative age, which is also STALE.
					long age = now - m_playlistLoader.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = m_playlistLoader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (m_playlistLoader.hasFailed() == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so other components can query it with any
	 * ContextWrapper. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		m_currentPlaylist = playlist;
	}
	
	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException from save each end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean benign = true;
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			benign = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			m_playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (m_playlistLoader != null)
			{
				try
				{
					m_playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					
					benign = false;
				}
			}
		}
		
		// ERROR_SAVING must be set before broadcastError, which copies the current status into the
		// broadcast.
		if (benign == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the static status queries see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		m_status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager", MODE_PRIVATE);
   		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				String statusName = status.name();
				
				editor.putString("STATUS", statusName);
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status together with whichever of the filename and playlist id are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", m_status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and in isSaving as well, because an expand can be followed
	 * by a save when one is requested.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled, so only load work is flagged when the
		// service is destroyed.
		if (m_status != PlaylistStatus.SAVING && m_playlistLoader != null && (m_playlistLoader.isPending() || m_playlistLoader.isRunning()))
		{
			m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (m_playlistExpander != null && (m_playlistExpander.isPending() || m_playlistExpander.isRunning()))
		{
			m_playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so jobs of
	 * this service never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to 86400000 ms, one day, when the extra is absent.
				final long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);							
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a load that was cut short is
					// reported as CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (m_cancelled == true || (m_playlistLoader != null && m_playlistLoader.isCancelled() == true) || (m_playlistExpander != null && m_playlistExpander.isCancelled() == true))
					// If loading's been cancelled or any loader's been cancelled, only report the cancellation
					{					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra holds the reason nothing was loaded, as set by
						// loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", m_status.name());
						broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after a successful load, so a failed load leaves the
							// previous playlist in place.
							m_currentPlaylist = playlist;
							broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = m_currentPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				
				// A missing extra leaves the id at 0, which getStringArray rejects with
				// Resources.NotFoundException. That exception is caught below, and the expand then
				// ends as ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// Only an empty filename is excluded here. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAferExpand = ("".equals(filename) == false && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist expandedPlaylist = null;
				
				if (m_cancelled == true)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					
					if (res != null)
					{
						m_playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (m_playlistExpander != null)
						{
							try
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
							
								Playlist previousPlaylist = playlist;
								m_playlistExpander.author = previousPlaylist.author;
								m_playlistExpander.description = previousPlaylist.description;
								m_playlistExpander.version = previousPlaylist.version;
								m_playlistExpander.category = previousPlaylist.category;

								// The expander starts from the old playlist's id and name plus the
								// metadata copied above, and its tracks come from the four
								// resource arrays.
								expandedPlaylist = m_playlistExpander.expand(files, titles, descriptions, types).build();
							}
							catch (Resources.NotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			
				if (m_playlistExpander != null && m_playlistExpander.isCancelled() == true)
				// If expanding has been cancelled, only report the cancellation
				{					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					// The status becomes EXPANDED before any save. savePlaylist then moves it to
					// SAVING and on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						m_currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					
					if (saveAferExpand == true)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the last successful load, expand or setCurrentPlaylist
				// left in place. If there is none, savePlaylist reports ERROR_SAVING.
				Playlist playlist = m_currentPlaylist;
				
				final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * job is still inside onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320464.PlaylistManager.action.CANCEL".equals(action))
			{
				m_cancelled = true;
				
				if (m_playlistLoader != null)
				{
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (m_playlistExpander != null)
				{
					m_playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on to be queued, and onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
