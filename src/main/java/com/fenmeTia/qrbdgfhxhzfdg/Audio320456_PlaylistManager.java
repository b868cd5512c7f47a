/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * in two ways: a status name written to a private SharedPreferences file, which the static query
 * methods read, and a broadcast intent. LOAD reads a file through PlaylistLoader and rejects data
 * older than a maximum age. EXPAND builds a new playlist from lastPlaylist plus four string-array
 * resources, and can save it afterwards. SAVE writes lastPlaylist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets flags that the worker checks after its current
 * step. The static lastPlaylist carries the playlist between intents and to callers through
 * setPlaylist and getPlaylist.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

 public class Audio320456_PlaylistManager extends IntentService {
 	/**
 	 * Mirrors the last status persisted by setStatus. Error and not-loaded broadcasts send it as
 	 * their status extra, and onDestroy reads it.
 	 */
 	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
 	/**
 	 * The loader and expander are volatile because the worker thread assigns them while
 	 * onStartCommand and onDestroy read them on the main thread.
 	 */
 	private volatile Playlist.PlaylistLoader loader;
  	private volatile Playlist.PlaylistExpander expander;
 	/**
 	 * Set to true by a CANCEL intent on the main thread. LOAD and EXPAND check it after their
 	 * work.
 	 */
 	private volatile boolean cancelled;
 	/**
 	 * Static, so it is shared by every service instance and by the static accessors. It is
 	 * replaced only after a successful load or expand.
 	 */
 	private static Playlist lastPlaylist;

 	public Audio320456_PlaylistManager() {
 		super("Audio320456_PlaylistManager");
 	}
 	
 	
 	/**
 	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
 	 * makes valueOf throw IllegalArgumentException.
 	 */
 	static PlaylistStatus getStatus(ContextWrapper context) {
 		PlaylistStatus status=PlaylistStatus.UNKNOWN;
 		SharedPreferences prefs=context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager", Context.MODE_PRIVATE);
 		if (prefs!=null && prefs.contains("STATUS")) {
 			status=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 		}
 		return status;
 	}
 	
 	static boolean isLoading(ContextWrapper context) {
 		PlaylistStatus status=getStatus(context);
 		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
 	}
 	
 	static boolean isExpanding(ContextWrapper context) {
 		return (getStatus(context)==PlaylistStatus.EXPANDING);
 	}
 	
 	/**
 	 * EXPANDING counts as saving because an expand can end in a save.
 	 */
 	static boolean isSaving(ContextWrapper context) {
 		PlaylistStatus status=getStatus(context);
 		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
 	}
 	
 	/**
 	 * Writes with commit, which is synchronous, so a getStatus call from another component sees
 	 * the new value once this method returns.
 	 */
 	private void setStatus(PlaylistStatus status) {
 		this.status=status;
 		SharedPreferences prefs=getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager", Context.MODE_PRIVATE);
 		if (prefs!=null) {
 			SharedPreferences.Editor ed=prefs.edit();
 			if (ed!=null) {
 				ed.putString("STATUS", status.name());
 				ed.commit();
 			}
 		}
 	}
 	
 	private void broadcastError(String filename, String playlistId) {
 		Intent broadcast=new Intent();
 		broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.ERROR");
 		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 		broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
 		if (filename!=null)
 			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
 		if (playlistId!=null)
 			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
 		sendBroadcast(broadcast);
 	}
 	
 	/**
 	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
 	 * status goes SAVING, then SAVED or ERROR_SAVING.
 	 */
 	private void savePlaylist(Playlist playlist, String filename) {
 		if ((playlist==null) || (filename==null) || "".equals(filename))
 		{
 			setStatus(PlaylistStatus.ERROR_SAVING);
 			broadcastError(filename, null);
 			return;
 		}
 		setStatus(PlaylistStatus.SAVING);
 		
 		try {
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast=new Intent();
				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
 	}
 	
 	/**
 	 * Returns null on cancel, failure, stale data, missing file or I/O error, and sets a status
 	 * for each case except cancel.
 	 */
 	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before the file is opened, so age is measured from the moment
				// of the request.
				long now=System.currentTimeMillis();
				loader.open(this, filename);
				// A failure sets ERROR_LOADING. A cancel returns without a status change, and the
				// caller reports it.
				if (loader.isCancelled()==true || loader.hasFailed()==true) {
					if (loader.isCancelled()==false)
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long loadedAt=loader.timestamp;
				long elapsedSaved=now-loadedAt;
				
				// A maxAge of 0 or less turns the age check off. For example, with maxAge 86400000
				// and a file saved 25 hours ago, elapsedSaved is 90000000, which is over the
				// limit, so the result is STALE. A timestamp in the future gives a negative
				// elapsed time and also counts as stale.
				if ((maxAge>0) && (elapsedSaved<0 || elapsedSaved>maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					playlist=null;
				}
				else {
					playlist=loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
 	}
 	
 	/**
 	 * Lets callers supply a playlist before sending EXPAND or SAVE, which both read lastPlaylist.
 	 */
 	static void setPlaylist(Playlist playlist) {
 		lastPlaylist=playlist;
 	}
 	
 	static Playlist getPlaylist() {
 		return lastPlaylist;
 	}
 	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save in progress is allowed
		// to finish.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending()==true || loader.isRunning()==true))
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander!=null && (expander.isPending()==true || expander.isRunning()==true))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.LOAD".equals(action)==true) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge=intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename!=null && "".equals(filename)==false)
				{
					Playlist playlist=loadPlaylist(filename, maxAge);
					// A cancel can come from the flag, the loader state or the expander. Any one
					// of them turns the result into CANCELLED_LOADING, whatever loadPlaylist
					// returned.
					if (cancelled==false && (loader==null || loader.isCancelled()==false) && (expander==null || expander.isCancelled()==false)) {
						if (playlist!=null)
						{
							if (playlist!=null) {
								Intent broadcast=new Intent();
								broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The broadcast carries only the filename. Receivers fetch the
								// playlist itself through getPlaylist.
								lastPlaylist=playlist;
								broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
			 				Intent broadcast=new Intent();
			 				broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			 				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
			 				sendBroadcast(broadcast);
			 			}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.EXPAND".equals(action)==true) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=lastPlaylist;
				if (playlist!=null) {
					Playlist expanded=null;
					// The id is kept so that error broadcasts name the source playlist, even
					// though lastPlaylist may change later.
					String oldPlaylistId=playlist.id;
					
					// A missing id extra defaults to 0. getStringArray then throws
					// Resources.NotFoundException, which is caught below, so expanded stays null
					// and the outcome is ERROR_EXPANDING.
					int filesResId=intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId=intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId=intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId=intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename=intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces save to false. A null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean save=("".equals(filename) ? false : intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled==true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist!=null) {
						Resources res=getResources();
						if (res!=null) {
							expander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander!=null) {
								try {
									String[] files=res.getStringArray(filesResId);
									String[] titles=res.getStringArray(titlesResId);
									String[] descriptions=res.getStringArray(descriptionsResId);
									String[] types=res.getStringArray(trackTypesResId);
									expander.author=playlist.author;
									expander.description=playlist.description;
									expander.sourceUrl=playlist.sourceUrl;
									expander.version=playlist.version;
									expanded=expander.expand(files, titles, descriptions, types).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is never published.
					if (expander!=null && expander.isCancelled()==true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expanded!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded!=null) {
							Intent broadcast=new Intent();
							broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist=expanded;
							broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			 				sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (save==true)
							savePlaylist(expanded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.SAVE".equals(action)==true) {
				// lastPlaylist may be null here; savePlaylist turns that into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist,filename);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.CANCEL".equals(action)==true) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL
			// takes effect without waiting behind queued work. The intent is still passed to
			// super, which queues it, and it reaches the empty CANCEL branch in onHandleIntent.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.CANCEL".equals(action)==true) {
				cancelled=true;
				if (loader!=null) {
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
 }
