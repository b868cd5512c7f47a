/*
 * Runs playlist load, expand and save jobs in the background, one queued intent at a time, and
 * reports each outcome as a broadcast. onHandleIntent picks the job from the intent action.
 * Loading goes through loadPlaylist, and saving through savePlaylist. Expanding rebuilds the
 * current playlist from four string-array resources and can then save it. Every step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences, so the static
 * readStatus and the is* helpers can query progress without the service. The result of a load or
 * expand is kept in the static currentPlaylist, which SAVE and EXPAND then read. A CANCEL intent
 * is caught in onStartCommand so that it can stop a job that is already running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320383_PlaylistManager extends IntentService {

	/**
	 * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
	 * volatile; holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader fileTask;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	/* Last status; also persisted in the shared preferences by setStatus(). */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio320383_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio320383_PlaylistManager"); //$NON-NLS-1$
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on any failure and records why through setStatus. FileNotFoundException is
	 * caught before IOException because it is a subclass; reversing the catches would report a
	 * missing file as ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null) {
			try {
				// The time is taken before open so that the age check measures against when the
				// load began.
				long now = System.currentTimeMillis();

				fileTask.open(this, filename);

				// A failed open sets ERROR_LOADING here; onHandleIntent sees a cancelled loader
				// and reports CANCELLED_LOADING.
				if (fileTask.hasFailed() || fileTask.isCancelled()) {
					if (fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long fileLastMod = fileTask.timestamp;

				// A maxAge of zero or less turns the freshness check off. With the default of one
				// day (86,400,000 ms), a file last changed 25 hours earlier has an age of
				// 90,000,000 ms and is reported STALE. A negative age, meaning a timestamp in the
				// future, is also STALE.
				if (maxAge > 0) {
					long fileAge = now - fileLastMod;

					if (fileAge < 0 || fileAge > maxAge) {
						setStatus(PlaylistStatus.STALE);

						return null;
					}
				}

				playlist = fileTask.read(this);

				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
			
	/**
	 * Returns UNKNOWN when nothing has been stored. A stored name that matches no constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null) {
			if (preferences.contains("STATUS")) { //$NON-NLS-1$
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename fails at once with ERROR_SAVING. Otherwise it reports
	 * SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error broadcast
	 * if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistLoader(playlist);

			if (fileTask == null) {
				return;
			}

			try {
				fileTask.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$

				sendBroadcast(i);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Must run before broadcastError, which copies the status field into the broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that readStatus() can report it.
		SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name()); //$NON-NLS-1$
				// commit writes synchronously, so a receiver that calls readStatus after a
				// broadcast sees the status set just before it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist ID are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (filename != null) {
			i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		}
		if (playlistID != null) {
			i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistID); //$NON-NLS-1$
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, so the file is not cut off part-way. Only a load is
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isRunning() || fileTask.isPending()) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.LOAD".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// The maximum age defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); //$NON-NLS-1$
				
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that still arrived
					// after a CANCEL is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander!=null && expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent i = new Intent();
						
						if (playlist != null) {
							i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
							i.addCategory(Intent.CATEGORY_DEFAULT);
	
							// currentPlaylist is set before the broadcast goes out, so receivers
							// can fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
	
							i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
	
							sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent();
	
						i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason left by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
						i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
	
						sendBroadcast(i);
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.EXPAND".equals(action)) { //$NON-NLS-1$
				// EXPAND works on the playlist left by an earlier LOAD or EXPAND. Without one, it
				// ends in ERROR_EXPANDING with no ID.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				// Keeps the original ID for error broadcasts, because playlist may be replaced or
				// set to null below.
				String oldPlaylistID = null;
				int descriptionsResID;
				int filesResID;
				boolean saveAfter;
				String filename;
				int titlesResID;
				int trackTypesResID;
				
				if (playlist != null) {
					oldPlaylistID = playlist.id;
					
					// The resource IDs default to 0, which getStringArray rejects; the expand then
					// ends in ERROR_EXPANDING.
					filesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
					titlesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
					descriptionsResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
					trackTypesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
					filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
					// A missing filename still passes the empty-string test, so saveAfter can be
					// true with a null name. savePlaylist then reports ERROR_SAVING.
					saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); //$NON-NLS-1$

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
								
									// The expander is created from the ID and name only; the other
									// metadata is copied over so the rebuilt playlist keeps it.
									expander.name = playlist.name;
									expander.description = playlist.description;
									expander.source = playlist.source;
									expander.version = playlist.version;
		
									// The result is a new Playlist. It replaces currentPlaylist
									// only when the expand succeeds.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e) {
									e.printStackTrace();
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					
					// The expander is checked after the build because a CANCEL can reach it on the
					// main thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, oldPlaylistID);

						return;
						
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent i = new Intent();

							i.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							i.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$

							sendBroadcast(i);
						}

						if (saveAfter) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED first
							// and then SAVING and SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, oldPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.SAVE".equals(action)) { //$NON-NLS-1$
				// savePlaylist sets SAVING again, so this early call only marks the request as
				// started before the filename is read.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				/* Handled by onStartCommand(Intent, int, int). */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				cancelled = true;

				if (fileTask != null) {
					// The loader state is set directly, and the load branch of onHandleIntent
					// reads it to report CANCELLED_LOADING.
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
