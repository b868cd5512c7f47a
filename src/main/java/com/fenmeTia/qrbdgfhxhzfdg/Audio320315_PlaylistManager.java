/*
 * Runs playlist loading, expansion and saving as queued requests on the service's worker thread,
 * and reports each outcome as a broadcast. A load fills a static cached playlist, an expand uses
 * that cached playlist as a template and replaces it with the expanded one, and a save writes the
 * cached one to a file. Every status change is also persisted to shared preferences, so other
 * components can query progress through the static helpers without binding. Cancel requests are
 * handled in onStartCommand on the main thread, setting flags and cancelling the current loader or
 * expander while a queued request may still be running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320315_PlaylistManager extends IntentService {
	
	/**
	 * Outcome broadcasts; every broadcast this service sends also carries CATEGORY_DEFAULT, so
	 * receivers must match that category.
	 */
	private static final String	BROADCAST_PLAYLIST_LOADED	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_ERROR				= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions; LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL is
	 * acted on in onStartCommand when it is delivered.
	 */
	private static final String	ACTION_LOAD					= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND				= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.EXPAND";
	private static final String	ACTION_CANCEL				= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.CANCEL";
	private static final String	ACTION_SAVE					= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME					= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID				= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_MAX_AGE_MILLISECS		= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS					= "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file and key holding the name of the latest PlaylistStatus, read back by
	 * readStatus.
	 */
	private static final String	PREF_CACHED_STATUS			= "com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager";
	private static final String	PREF_STATUS					= "STATUS";

	/**
	 * Static, so the playlist is shared by every instance of the service and kept after it is
	 * destroyed; load and expand replace it, and expand and save read it.
	 */
	static private Playlist		cachedPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so later requests handled by the same instance also see it.
	 */
	private volatile boolean	cancelled;
	/**
	 * In-memory copy of the persisted status; the broadcasts put its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the current operation so onStartCommand and onDestroy, running on the main thread, can
	 * cancel it; savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader	loader; 
	private volatile Playlist.PlaylistExpander	expander;
	
	
	public Audio320315_PlaylistManager() {
		super("Audio320315_PlaylistManager");
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		SharedPreferences sp = getSharedPreferences(PREF_CACHED_STATUS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, value.name());
				ed.commit();
			}
		}
		
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREF_CACHED_STATUS, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	static void setPlaylist(Playlist value) {
		cachedPlaylist = value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts in both combined checks, so both return true while an expansion runs.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the write can finish; any pending or running
		// load is marked cancelled, and the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);
				final String filePathName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long max_age_mills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				// A null or empty file name ends the load at once with ERROR_LOADING.
				if (filePathName != null && !"".equals(filePathName)) {
					playlist = loadPlaylist(filePathName, max_age_mills);
					
					// Checked before the null test, so a cancelled request always reports
					// CANCELLED_LOADING through the error broadcast, even when a playlist was
					// read; a cancelled expander left over from an earlier request also counts.
					if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filePathName, null);
						return;
					}
					
					// Uncancelled failures keep the status loadPlaylist left (STALE, NOT_FOUND or
					// ERROR_LOADING) and report it as "not loaded" rather than as an error.
					if (playlist == null) {
						final Intent info = new Intent();
						
						info.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						info.addCategory(Intent.CATEGORY_DEFAULT);
						
						info.putExtra(EXTRA_STATUS, status.name());
						info.putExtra(EXTRA_FILENAME, filePathName);
						
						sendBroadcast(info);
						
						return;
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filePathName, null);
					return;
				}
				 
               // Status is already FRESH from loadPlaylist; the cache is replaced before
               // broadcasting, so a receiver calling getPlaylist gets the new playlist.
               if (playlist != null) {
                   final Intent info = new Intent();
                   
                   info.setAction(BROADCAST_PLAYLIST_LOADED);
                   info.addCategory(Intent.CATEGORY_DEFAULT);
                   
                   Audio320315_PlaylistManager.cachedPlaylist = playlist;
				   info.putExtra(EXTRA_FILENAME, filePathName);
				   
				   sendBroadcast(info); 
              }
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a cached playlist there is nothing to expand, and the request ends in
				// ERROR_EXPANDING with no id.
				final Playlist template = Audio320315_PlaylistManager.cachedPlaylist;
				String id = null;
				
				if (template != null) {
					id = template.id;
					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;

					Playlist expanded = null;
					
					// A null filename passes this test, so a save can be requested with no name;
					// savePlaylist then ends it with ERROR_SAVING.
					if (!"".equals(filename))
						if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save))
							save = true;
					
					// The cancel flag is checked before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, template.id);
						return;
					} else if (template != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.name);
							
							if (expander != null) {
								try {
									final String[] trackUrls = resources.getStringArray(filesResId);
									final String[] trackAuthors = resources.getStringArray(titlesResId);
									final String[] trackTitles = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
									expander.sourceUrl = template.sourceUrl;
									expander.image = template.image;
								
									expanded = expander
										.expand(trackUrls, trackAuthors, trackTitles, trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// Cancellation takes precedence over a result: an expansion cancelled mid-way
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
						
					} else if (expanded != null) {
						// EXPANDED is set and broadcast before any save, so receivers see the
						// expansion first; savePlaylist then moves the status to SAVING and on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						 if (expanded != null) {
							 final Intent info = new Intent();
							 
							 info.setAction(BROADCAST_PLAYLIST_EXPANDED);
							 info.addCategory(Intent.CATEGORY_DEFAULT);
							 
							 Audio320315_PlaylistManager.cachedPlaylist = expanded;
							 info.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							 
							 sendBroadcast(info);
						}
						 
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is cached now; with no cached playlist or no file name,
				// savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audio320315_PlaylistManager.cachedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread at delivery, unlike onHandleIntent, so a cancel reaches a request
	 * that is still running; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int previous)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, previous); 
	}	
	
	/**
	 * Returns null when the file is missing or unreadable, when open is cancelled or fails, or
	 * when the file is stale. On a cancelled open, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_mills) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;
		
		try {
			// Taken before open, so the file's age is measured from the start of the load.
			final long now_millis = System.currentTimeMillis();
			
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			
			final long file_millis = loader.timestamp;
			final long age_mills = now_millis - file_millis;
			// A max age of zero or less turns off the check; a timestamp in the future (negative
			// age) counts as stale. Example with the one-day default of 86400000: a 25-hour-old
			// file has age 90000000, which is greater, so the status becomes STALE.
			if (max_age_mills > 0 && (age_mills < 0 || age_mills > max_age_mills)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			// The file is read only after open succeeded and the age check passed.
			result = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
							
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so cancel and onDestroy now act on the saving loader;
			// onDestroy spares it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast, so a receiver that reads the status sees the
				// finished save.
				setStatus(PlaylistStatus.SAVED);
					final Intent info = new Intent();
					info.setAction(BROADCAST_PLAYLIST_SAVED);
					info.addCategory(Intent.CATEGORY_DEFAULT);
					info.putExtra(EXTRA_FILENAME, filename);
					
				sendBroadcast(info);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	/**
	 * Sends an error broadcast intent, with as much detail as possible.
	 * 
	 * @param filename - the pathname used by the failed operation
	 * @param playlistId - the id of the playlist concerned
	 */
		private void sendErrorBroadcast(String filename, String playlistId) {
			// The status extra is read from the current status, which is why every caller sets the
			// status first.
			Intent info = new Intent();
			
			info.setAction(BROADCAST_ERROR);
			info.addCategory(Intent.CATEGORY_DEFAULT);

			info.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				info.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null)
				info.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			sendBroadcast(info);
		}
}
