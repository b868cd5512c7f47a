/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by the intent action and reporting each outcome as a broadcast. Progress lives
 * in the status field and is also written to private shared preferences under STATUS, so the
 * static getStatus, isLoading, isSaving and isExpanding can read it from any context without a
 * service instance. The playlist that was loaded or expanded is kept in a static field shared
 * across the process. EXPAND reads that field and SAVE writes it out, so a LOAD or an earlier
 * EXPAND must have filled it first. A CANCEL action is handled in onStartCommand, which sets a
 * flag and marks the live loader and expander; the worker checks these after each step returns.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319034_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a successful LOAD
	 * or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError and the PLAYLIST_NOT_LOADED broadcast both read
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL request sets this, and nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Reads the persisted value instead of an instance field, so it works when no service is
	 * running. It returns UNKNOWN when STATUS has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so a caller checking either one sees an
		// expansion that is in progress.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	public Audio319034_PlaylistManager() {
		super("Audio319034_PlaylistManager");
	}
	
	
	/**
	 * The field is updated first. The value is then written with commit(), which is synchronous,
	 * so a receiver that calls getStatus after the next broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra copies the current field, so callers set the error status before calling
	 * this. The filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
	}
	
	
	/**
	 * maxAge <= 0 disables the age check. A negative age, meaning a timestamp in the future,
	 * counts as stale. Example: maxAge 86,400,000 and a file saved 25 hours ago gives age
	 * 90,000,000, so the result is STALE and null. If the load is cancelled, this returns null and
	 * leaves the status unchanged; if it fails, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		
		Playlist playlist = null;
    	try {
    		// The clock is read before open, so the age is measured against the moment the load
    		// began.
    		long now = System.currentTimeMillis();
    		playlistLoader.open(this, filename);
    		// A cancelled load returns null and leaves LOADING in place, so onHandleIntent can
    		// report CANCELLED_LOADING.
    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    			if (playlistLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return null;
    		}
    		// This compares the timestamp the loader holds after open with the start time. For
    		// example, a timestamp 5 minutes in the future gives a negative age, which counts as
    		// stale.
    		long age = (now - playlistLoader.timestamp);
    		if (maxAge > 0 && (age < 0 || age > maxAge)) {
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
			// The status becomes FRESH only after read returns. An IOException from read gives
			// ERROR_LOADING and a null result.
			playlist = playlistLoader.read(this);
    		setStatus(PlaylistStatus.FRESH);
    	} catch (FileNotFoundException e1) {
    		// FileNotFoundException is a subclass of IOException, so it has to be caught first to
    		// report NOT_FOUND rather than ERROR_LOADING.
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, a null filename or an empty filename fails at once with
		// ERROR_SAVING. The error broadcast carries the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
    	
    	// This replaces any loader left from an earlier load, so a CANCEL sent during a save marks
    	// the save loader. onDestroy leaves that loader alone while the status is SAVING.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
    	try {
    		playlistLoader.save(this, filename);
    		// SAVED is set before the broadcast, so receivers that query getStatus already see it.
    		setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		return;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

    
    // Cancel requests are handled here, before they are queued behind the running work
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread, so a cancel takes effect while a job is still running on
    	// the worker. The intent is still passed to super and queued, and the CANCEL branch in
    	// onHandleIntent then does nothing. After stopSelf, onDestroy cancels a loader or expander
    	// that is still pending or running.
    	if (intent != null) {
    		final String action = intent.getAction(); 
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
    	}
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction(); 
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
        		final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
        		// The default maximum age is 86,400,000 ms, which is one day. A value of 0 or less
        		// turns the age check off in loadPlaylist.
        		final long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        		
        		if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
    			
        		
        		Playlist playlist = loadPlaylist(filename, maxAge);
            	
        		// This is checked before looking at playlist, so a cancelled load reports
        		// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
        			return;
            	}
            	
            	if (playlist != null) {
            		if (playlist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// The shared playlist is replaced before the broadcast, so receivers
            			// calling getCurrentPlaylist get the new one. The status stays FRESH.
            			currentPlaylist = playlist;
            			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            			sendBroadcast(broadcast);
            		}
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            			
				Playlist expanded = null;
				// The static field is copied to a local, so a later setCurrentPlaylist cannot
				// change the source partway through. The id is kept for the error broadcasts.
				Playlist source = currentPlaylist;
				
				if (source == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
					return;
				}
				
				final String id = source.id;

				// Each resource id defaults to 0. getStringArray(0) throws
				// Resources.NotFoundException, which is caught below and leaves expanded null, so
				// the result is ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
    			final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
    			final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"); 
        		// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty.
        		// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
        		final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    			
    			
				// This catches only a CANCEL that arrived before the expansion started. A cancel
				// during the expansion shows up later through playlistExpander.isCancelled.
				if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, source.id);
					return;
				} else if (source == null) {
					expanded = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						expanded = null;
					} else {
						playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
						if (playlistExpander == null) {
							expanded = null;
						} else {
							try {
								String[] files = res.getStringArray(filesResId);
	        					String[] titles = res.getStringArray(titlesResId);
	        					String[] descriptions = res.getStringArray(descriptionsResId);
	        					String[] trackTypes = res.getStringArray(trackTypesResId);
	        					// The id and name go in through the constructor. The rest of the
	        					// source metadata is copied onto the expander before expand, so
	        					// the built playlist keeps it.
	        					playlistExpander.author = source.author;
	        					playlistExpander.description = source.description;
	        					playlistExpander.image = source.image;
	        					playlistExpander.created = source.created;
	        					expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Checked before expanded == null, so a cancelled expansion reports CANCELLED_EXPANDING,
				// not ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, id);
					return;
				}
				
				if (expanded == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, id);
				} else {
                	// EXPANDED is set before the broadcast. When saving is requested, the status
                	// then goes to SAVING and ends as SAVED or ERROR_SAVING.
                	setStatus(PlaylistStatus.EXPANDED);
            		if (expanded != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = expanded;
            			broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            			sendBroadcast(broadcast);
            		}
                    if (save) {
                    	savePlaylist(expanded, filename);
                    }
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again itself. A null current playlist ends as
            	// ERROR_SAVING with an error broadcast.
            	setStatus(PlaylistStatus.SAVING);
            	
        		final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
        		savePlaylist(currentPlaylist, filename);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.CANCEL".equals(action)) {
			}
        }
    }
    
    
	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so if the service is destroyed
		// during a save, the write is left to finish. An expander that is pending or running is
		// always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
