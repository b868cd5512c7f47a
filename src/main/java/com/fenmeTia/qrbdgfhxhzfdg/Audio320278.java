/*
 * Shows one playlist of audio tracks in a list with on-screen transport controls, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio320278_PlaylistManager, which
 * answers with broadcasts handled by PlaylistManagerReceiver; AudioServiceReceiver turns player
 * broadcasts into seek bar, time text, title and play/pause button state. Services are bound and
 * receivers registered in onStart and released in onStop, and when the service already holds a
 * matching playlist its instance replaces the local one so both share current index and order.
 * Each row's context menu leads to track info (a loader behind dialog 3, then dialog 2), set-as
 * ringtone, notification or alarm through a settings-and-permission chain, sharing, and
 * AudioCacheService download, cancel and delete. Shuffle and repeat modes are stored in shared
 * preferences and read back from there, not from the playlist.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives row clicks and long-press menus from PlaylistAdapter and clicks on the control buttons;
 * those paths end in playTrack, a service intent or a local change to the playlist's current
 * index.
 */
public class Audio320278 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean                         sFirstRun            = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; it is read only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker   sActivityHelper      = new AndromoActivity.ParentChecker();

	                        /**
	                         * -1 means not resolved yet; onCreate fills it from
	                         * ResourceUtils.getAppNameResId, and it supplies the app name for
	                         * share text when no track text can be built.
	                         */
	                        int               shareTextResId                  = -1;
	                        /**
	                         * Scroll offset of the track info dialog's ScrollView.
	                         * onSaveInstanceState captures it from the live view, onCreate
	                         * restores it, showTrackInfo resets it to 0 for new info, and
	                         * onPrepareDialog applies it.
	                         */
	                        int               trackInfoScrollY;
	/**
	 * True when the resource arrays need expansion by the playlist manager; it decides between
	 * loading the saved JSON playlist and building from resources, and gates the save in onStop
	 * and the reload in onRestart.
	 */
	private                 boolean           playlistExpandable;
	private                 boolean           retainedForConfigChange;
	                        /**
	                         * The trackInfo strings are filled by setTrackInfo, read by
	                         * onPrepareDialog for dialog 2, and carried across recreation in the
	                         * instance-state bundle so the dialog can be rebuilt without
	                         * reloading.
	                         */
	                        String            trackInfoTitle;
	                        String            trackInfoAlbum;
	                        String            trackInfoArtist;
	                        String            trackInfoYear;
	                        String            trackInfoShoutcast;
	                        String            trackInfoDescription;
	private                 int               lastRotation                    = -1;
	/**
	 * Starts as the locally built or loaded playlist but can be replaced by the service's own
	 * matching instance in onServiceConnected, or by the manager's instance when a load or
	 * expansion broadcast arrives.
	 */
	private                 Playlist          playlist;
	/**
	 * Set in onServiceConnected and kept after disconnect (only serviceBound is cleared);
	 * onDestroy nulls it, so every use here first checks it for null.
	 */
	private                 AudioService      audioService;
	/**
	 * These four flags decide which context-menu entries onCreateContextMenu adds and are checked
	 * again in onContextItemSelected before the matching action runs.
	 */
	private                 boolean           ringtoneEnabled                 = false;
	private                 boolean           notificationEnabled             = false;
	private                 boolean           alarmEnabled                    = false;
	private                 boolean           shareEnabled                    = false;
	/**
	 * When true the share action is pinned to the toolbar; otherwise onCreateOptionsMenu removes
	 * it from the menu.
	 */
	private                 boolean           shareMenuShown                  = false;
	protected               RecyclerView      recyclerView;
	protected               LinearLayoutManager layoutManager;
	                        AudioItem         trackInfoItem;
	/**
	 * A live stream whose uri equals this value is shown with empty metadata instead of starting a
	 * StreamMetadataTask (see isNewBadHtml); it is saved and restored with the instance state.
	 */
	volatile                String            lastBadHtml;
	private                 TrackInfoTask     pendingLoader;
	                        /**
	                         * The running track info task. It is cancelled from the progress
	                         * dialog's cancel listener and in onDestroy, and cleared by
	                         * showTrackInfo once a result is delivered.
	                         */
	                        TrackInfoTask     trackInfoLoader;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper; showTrackInfo relies on this to touch dialogs and views.
	 */
	private final           Handler           uiHandler                       = new Handler();
	private                 TextView          currentTimeView;
	private                 TextView          totalTimeView;
	private                 TextView          trackTitleView;
	private                 SeekBar           seekBar;
	private                 ImageButton       playButton;
	private                 ImageButton       pauseButton;
	/**
	 * serviceStarting is set before bindService so a second onStart does not bind again and onStop
	 * unbinds even if onServiceConnected never ran; serviceBound becomes true only in
	 * onServiceConnected.
	 */
	private                 boolean           serviceBound                    = false;
	private                 boolean           serviceStarting                 = false;
	/**
	 * Asks for the first track to be played once both the playlist and the service are ready;
	 * onServiceConnected and refreshList each check it and clear it.
	 */
	private                 boolean           startPlaybackPending;
	                        boolean           showingTrackInfo;
	private                 View              trackInfoView;
	/**
	 * Both tint colours are replaced by applyColors; activeColor tints playback controls and
	 * texts, inactiveColor tints shuffle and repeat indicators in their off state.
	 */
	private                 int               activeColor                     = 0xDFFFFFFF;
	private                 int               inactiveColor                   = 0xDFFFFFFF;
	private                 int               toolbarColor;
	/**
	 * Toggled by each blinker tick so the current-time text alternates between visible and
	 * invisible while paused.
	 */
	private                 boolean           blinkVisible                    = false;
	/**
	 * Remembers a requested refresh animation when the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private                 boolean           refreshAnimating;
	private                 boolean           refreshEnabled;
	private                 MenuItem          refreshMenuItem;
	private                 String            statusText;
	/**
	 * Hold the set-as kind (1 ringtone, 2 notification, 3 alarm) and the list position across the
	 * asynchronous settings screen and permission prompt; -1 in either means nothing pending.
	 */
	private                 int               pendingRequestCode              = -1;
	private                 int               pendingRequestType              = -1;
	private                 PlayerType        playerType                      = PlayerType.STREAM;
	private                 AudioServiceReceiver audioReceiver;
	private                 SetRingtoneReceiver  ringtoneReceiver;
	private                 PlaylistManagerReceiver playlistReceiver;
	private                 AudioCacheService cacheService;
	private                 boolean           cacheBound;
	private                 CacheSyncTask     cacheSyncTask;
	/**
	 * One Toast is reused by showToast so a new message replaces the shown text instead of
	 * queueing another toast.
	 */
	private                 Toast             toast                           = null;

	/**
	 * Builds the "listening to" text for sharing. Album, artist and year that are present go
	 * in brackets, comma-separated, in that order. For example, title "Song", album "Live", artist
	 * "Band" gives "Song (Live, Band)". A shareable item also gets its URL appended after a space.
	 */
	private String buildTrackTitle (AudioItem item) {
		// Stays empty for a null item or an item with neither title nor uri, so the result is just
		// the listening_to text formatted with an empty name.
		String trackName = "";

		if (item != null) {
			String title = item.title;
			String url = item.uri;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				// The third bracketed part is taken from item.year even though the local is named
				// composer.
				String composer = item.year;
				boolean albumNameExists = ((album != null) && (album.length() > 0));
				boolean artistNameExists = ((artist != null) && (artist.length() > 0));
				boolean composerNameExists = ((composer != null) && (composer.length() > 0));

				if (albumNameExists || artistNameExists || composerNameExists) {
					trackName = title + " (";

					if (albumNameExists) {
						trackName += album;
						if (artistNameExists)
							trackName += ", " + artist;
						if (composerNameExists)
							trackName += ", " + composer;
					}
					else if (artistNameExists) {
						trackName += artist;
						if (composerNameExists)
							trackName += ", " + composer;
					}
					else if (composerNameExists)
						trackName += composer;

					trackName += ")";
				}
				else
					trackName = title;

				// A shareable item gets its uri after a space, e.g. "Song (Live, Band) <uri>"; a
				// title-less item only reaches the uri branch below and is not checked for
				// shareability.
				if (item.isShareable()) {
					if (trackName.length() > 0)
						trackName += " ";
					trackName += item.uri;
				}
			}
			else if ((url != null) && (url.length() > 0))
				trackName = item.uri;
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Binding to AudioService delivers a ServiceBinder whose serviceRef yields the service; from
	 * then on the activity reads state from it directly and sends commands as intents.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs after audioService is assigned because refreshPlayerState reads duration,
			// position and play state from it.
			refreshPlayerState();

			AudioService.PlaybackState state = audioService.getPlaybackState();
			boolean isPaused = (state == AudioService.PlaybackState.Paused);
			// A service already paused on connection starts the blinker, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if (isPaused) {
				if (blinker != null)
					blinker.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours with autoplay off, so
				// binding never starts playback by itself.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Use the service's copy of the same playlist
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Deferred play request: the first track is played only now, since playTrack needs
				// audioService to send the play intent.
				if (startPlaybackPending) {
					// Start with first track
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// Icons are refreshed from the stored preference modes after the playlist may have
			// changed.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding to AudioCacheService queues the cache data file, then starts a CacheSyncTask that
	 * reconciles each track's cache entry with disk and with the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.queueFile("Audio320278_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist, cacheService and audioService through this reference from
			// its background thread, so it must be set before execute.
			cacheSyncTask.activity = Audio320278.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			cacheBound = false;
			// Clears pendingLoader along with the bound flag when the cache service goes away.
			pendingLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. Callers set it visible
	 * whenever they stop the blinker.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run () {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flips after applying, so with blinkVisible starting false the first tick hides
				// the text and the second shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Lowercases the literal, giving "audio_event".
	 */
	private static String getEventName () {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
	 * the receivers compare against it. Setting trackTitleView to null elsewhere forces a fresh
	 * lookup, and refreshPlayerState uses a null view as its cue to set the title.
	 */
	private void setTrackTitle (String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText (String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText (String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                    Track info processing
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	private void setTrackInfo (AudioItem item, TrackMetadata result) {
		// A null result or the TrackMetadata.empty() instance (compared by identity) gives the
		// item title alone and an empty stream text, which makes onPrepareDialog hide that
		// section.
		if ((result == null) || (result == TrackMetadata.empty())) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String lineSep = System.getProperty("line.separator");
			// With a song title the dialog title becomes two lines apart, e.g. "Station" +
			// separator + separator + "Now Song"; an empty song title leaves just the item title.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title +
					lineSep + lineSep + result.getSongTitle() : item.title;

			// online is treated as a flag: any non-zero value selects the online status text.
			String statusString = getString((result.online != 0) ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

			// Five lines joined with the platform separator: status, current/unique listeners,
			// peak, max and bitrate.
			trackInfoShoutcast = statusString + lineSep + currentListeners + lineSep + peakListeners +
					lineSep + maxListeners + lineSep + bitrate;
		}

		// Artist, album and year are always cleared here, so those dialog sections are hidden for
		// info built by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo (final AudioItem item, final TrackMetadata result) {
		// Loader state is cleared at once, before the posted work runs, so a cancel on the
		// progress dialog no longer finds a loader to cancel.
		trackInfoLoader = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run () {
					// In the posted runnable the progress dialog (3) is removed before the info
					// fields are filled and dialog 2 is shown; onPrepareDialog then reads the
					// fresh fields because showingTrackInfo is already true.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; a
	 * back-press or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hands a new instance of the playlist to the service while keeping the track the service is
	 * on. If the service holds a different, non-matching playlist the method returns without
	 * touching the service.
	 */
	private void resetPlaylist (Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() is called whenever the service has a playlist, before any
				// comparison.
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Find the track the service is on within the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1 (track not found) fails isValidIndex and leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the new instance reports Playing or Paused like
				// the old one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The item id is the list position, because onCreateContextMenu passes the row position as
		// each entry's id.
		int id = item.getItemId();

		// No item selected
		if (id == -1)
			return super.onContextItemSelected(item);

		// Groups
		int          ringtoneGroup   = 1;
		int          notificationGroup = 2;
		int          alarmGroup      = 3;
		int          shareGroup      = 4;
		int          trackInfoGroup  = 6;
		int          playGroup       = 14;
		int          playNextGroup   = 15;
		int          pauseGroup      = 16;
		int          stopGroup       = 17;
		int          seekToStartGroup = 18;
		int          cacheDownloadPlayGroup = 11;
		int          cacheDownloadGroup = 12;
		int          cacheCancelGroup = 13;
		int          cacheDeleteGroup = 19;

		int          groupId    = item.getGroupId();

		if (groupId == trackInfoGroup) {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null) {
					playItem.type.isLiveStream();
					trackInfoItem = playItem;
					// showDialog(3) shows the progress dialog; onPrepareDialog then starts the
					// loader for trackInfoItem.
					showDialog(3);
				}
			}
		}
		else if (groupId == ringtoneGroup) {
			if (ringtoneEnabled) {
				// On API 23 and up, set-as first needs the write-settings grant; without it the
				// user is sent to the system screen and the request resumes in onActivityResult.
				if (canWriteSettings())
					requestSetAs(1, id);
				else
					requestWriteSettings(1, id);
			}
		}
		else if (groupId == notificationGroup) {
			if (notificationEnabled) {
				if (canWriteSettings())
					requestSetAs(2, id);
				else
					requestWriteSettings(2, id);
			}
		}
		else if (groupId == alarmGroup) {
			if (alarmEnabled) {
				if (canWriteSettings())
					requestSetAs(3, id);
				else
					requestWriteSettings(3, id);
			}
		}
		else if (groupId == shareGroup) {
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(id);
					if (playItem != null) {
						// Share text is built from the chosen row, not the playing track; an empty
						// result falls back to the app's name.
						String shareText = buildTrackTitle(playItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}
		}
		else if ((groupId == playGroup) || (groupId == playNextGroup)) {
			// Both groups start the chosen position at once; neither adds the row to a queue.
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (groupId == pauseGroup) {
			if (audioService != null) {
				if (playlist != null) {
					// Pause is sent only when the service is on this playlist and the row is its
					// current track, so pausing another row does nothing.
					boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (allowed) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		else if (groupId == stopGroup) {
			if (audioService != null) {
				if (playlist != null) {
					// Same guard as pause: stop applies only to the current track of the playlist
					// the service is playing.
					boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (allowed) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		else if (groupId == seekToStartGroup) {
			boolean listNeedsRefresh = false;
			if ((audioService != null) && (playlist != null)) {

				// For the playing track the service seeks to 0 and the cached progress resets; for
				// any other row only the cached progress resets, which needs the cache service to
				// be bound.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(id), 0);
					listNeedsRefresh = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
					listNeedsRefresh = true;
				}

				if (listNeedsRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		else if (groupId == cacheDownloadPlayGroup) {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if ((playItem != null) && (playItem.isCacheable()) && (!playItem.type.isLiveStream())) {
					if (cacheService != null) {
						boolean autoPlay = true;
						// When bound the download is started directly with autoplay on; otherwise
						// the same request goes to AudioCacheService as a DOWNLOAD intent carrying
						// the uri and autoplay extras.
						cacheService.download(playItem.uri, false, autoPlay);
					}
					else {
						boolean autoPlay = true;

						Intent    intent  = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", playItem.uri);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", autoPlay);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
		}
		else if (groupId == cacheDownloadGroup) {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if ((playItem != null) && (playItem.isCacheable()) && (!playItem.type.isLiveStream())) {
					if (cacheService != null) {
						// Same as the previous group but with autoplay off, so the file is only
						// downloaded.
						boolean autoPlay = false;
						cacheService.download(playItem.uri, false, autoPlay);
					}
					else {
						boolean autoPlay = false;

						Intent    intent  = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", playItem.uri);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", autoPlay);
						startService(intent);
					}
				}
			}
		}
		else if (groupId == cacheCancelGroup) {
			// Cancel is handled only while the cache service is bound; there is no intent
			// fallback.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null)
					cacheService.cancelDownload(playItem.uri);
			}
		}
		else if (groupId == cacheDeleteGroup) {
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null) {
					// Deletion is done directly when bound, otherwise by a DELETE intent to
					// AudioCacheService.
					if (cacheService != null)
						cacheService.deleteCachedFile(playItem.uri);
					else {
						Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", playItem.uri);
						startService(intent);
					}
				}
			}
		}
		else
			return super.onContextItemSelected(item);

		// Returns true for every handled group even when a guard stopped the action, so the event
		// is not passed on.
		return true;
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;

		// Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while it
		// loads.
		switch (id) {
			case 2:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						// Cancelling the progress dialog stops the loader and removes the dialog,
						// so the next showDialog(3) builds a new one and starts a new load.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog call, which is where data is bound or loading
		// starts.
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							// An empty or null title is shown as the track_has_no_title text.
							String title = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
							textView.setText(title);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each section (heading, line and text) is hidden when its value is null
						// or empty and shown with the value otherwise; the same pattern repeats
						// for album, year, stream info and description.
						if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (artistText != null)
								artistText.setVisibility(View.GONE);
						}
						else {
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (albumText != null)
								albumText.setVisibility(View.GONE);
						}
						else {
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (yearText != null)
								yearText.setVisibility(View.GONE);
						}
						else {
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (shoutcastText != null)
								shoutcastText.setVisibility(View.GONE);
						}
						else {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null)
								descriptionText.setVisibility(View.GONE);
						}
						else {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog view has
									// been laid out with the new text; only the description branch
									// restores trackInfoScrollY.
									scrollView.post(new Runnable() {
										@Override
										public void run () {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			case 3:
				AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams use stream metadata; non-live tracks use tag info read from an
					// asset file or from the stream.
					boolean live = item.type.isLiveStream();
					if (live) {
						// A uri equal to lastBadHtml skips the request and shows empty metadata at
						// once; a null uri takes the same path.
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							StreamMetadataTask loader = new StreamMetadataTask(new Audio320278MetadataListener(this, item));
							trackInfoLoader = loader;
							loader.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else {
						trackInfoItem = item;
						TrackInfoListener callback = new Audio320278TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask loader = new AssetInfoTask(callback);
							trackInfoLoader = loader;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder, e.g. folder
								// "audio" and uri "a.mp3" open "audio/a.mp3".
								if ((folder != null) && (!"".equals(folder)))
									filename = folder + "/" + filename;
								AssetManager assetMan = getAssets();
								loader.execute(new AssetFileDescriptor[]{assetMan.openFd(filename)});
							}
							catch (IOException ex) {
								// When the asset cannot be opened the loader state is cleared and
								// a task is posted to show what is known without loaded info.
								ex.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio320278ShowTrackInfoTask(this, item));
								}
							}
						}
						else {
							StreamInfoTask loader = new StreamInfoTask(callback);
							trackInfoLoader = loader;
							loader.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item to load, an error task is posted instead of leaving the
					// progress dialog open.
					if (uiHandler != null) {
						uiHandler.post(new Audio320278TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater    inflater  = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the bar with its icon when shareMenuShown is set; otherwise
		// it is removed.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);

				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshEnabled) {
			// The refresh item is kept so start/stopRefreshAnimation can expand or collapse it; a
			// pending animation flagged earlier is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem		menuItem;
		SubMenu			subMenu;
		int				menuId;
		Playlist.RepeatMode     repeatMode;
		Playlist.ShuffleMode    shuffleMode;

		// Checked states come from the stored preference modes, so the radio groups match what
		// getShuffleMode and getRepeatMode return.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;

		// The request code is the set-as kind and pendingRequestType holds the list position;
		// kinds 1, 2, 3 map to types 1, 2, 4 for applySetAs.
		switch (requestCode) {
			case 1:
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
					applySetAs(pendingRequestType, 1);
				break;
			case 2:
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
					applySetAs(pendingRequestType, 2);
				break;
			case 3:
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
					applySetAs(pendingRequestType, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every result, granted or not, including results passed to
		// the superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private boolean isPhoneAvailable () {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as a phone being present; only PHONE_TYPE_NONE
		// counts as no phone.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean isNewBadHtml (String html) {
		// Null never counts as new, so a live item with no uri never starts a metadata load.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Handles playlist manager broadcasts: a loaded or expanded playlist replaces the local one, a
	 * failed load triggers expansion, and errors stop the refresh animation when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The reference to the current playlist should be from the I/O playlist
				// manager; we assign the global playlist reference to it when we get
				// this broadcast intent.
				boolean alreadyPlayingThis = true;
				if (audioService == null)
					alreadyPlayingThis = false;
				else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && !servicePlaylist.matches(playlist))
						alreadyPlayingThis = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The result is read from the manager's static current playlist, not from the
				// intent.
				Playlist loadedPlaylist = Audio320278_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes come from preferences so a reloaded playlist keeps the user's shuffle
					// and repeat choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					resetPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A freshly loaded playlist is saved again at once through the manager.
					requestSavePlaylist();

					if (alreadyPlayingThis) {
						// If the service was on this playlist it gets the new instance so later
						// commands use the same object the list shows.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerState();

					// A paused service on this playlist restarts the blinker after the reload.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						boolean isPaused = (state == AudioService.PlaybackState.Paused);
						if (isPaused) {
							if (blinker != null)
								blinker.start();
						}

					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, minus the save (the expand request already asks the
				// manager to save afterwards) and the blinker.
				boolean alreadyPlayingThis = true;
				if (audioService == null)
					alreadyPlayingThis = false;
				else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && !servicePlaylist.matches(playlist))
						alreadyPlayingThis = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio320278_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					resetPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (alreadyPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops even if no expanded playlist was available.
				stopRefreshAnimation();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is an enum name; only ERROR_EXPANDING has a visible effect.
					PlaylistStatus    statusEnum  = PlaylistStatus.valueOf(status);

					switch (statusEnum) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}

				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Hook point
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
				// Hook point
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into seek bar, time text, title and play/pause button changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service's playlist matches the one shown, so
			// another playlist's playback does not move these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updateControls(false);

						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the title unless it is the "no track" text
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;

					case Preparing:
						// Show the new Now Playing text right away
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Reset the progress bar and current time text for the new track
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// refreshPlayerState rereads duration and position and schedules
						// progressUpdater while playing.
						refreshPlayerState();
						updateControls(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updateControls(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so rows can show the current
				// track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the progress bar and current time
				if (seekBar != null) {
					// The position extra defaults to 0 and is used both as seek bar progress and
					// as formatted time text.
					int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; when the service is stopped and the title is not
				// already no_track, the new text is blanked so a stopped player shows no title.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else
					if (audioService != null) {
						// statusText is the current text string that's displayed, while the text
						// argument is what the play service sends to us.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								text = "";
						}
					}

				setTrackTitle(text);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
				// Hook point
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message leaves it unchanged.
				String errorText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	@Override
	public void onClick (View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands our playlist to the service and sends the local current index
					// with the intent, so play resumes from the highlighted row.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// With the service on this playlist prev/next go to the service; otherwise only
				// the local current index moves and the list is redrawn, nothing is played.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Tapping the shuffle indicator toggles between the two modes with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int  itemId    = item.getItemId();
		boolean         handled = false;

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position, then asks the manager to expand the playlist
				// again.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle entries do not set handled, so after applying the mode the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries are applied only when a playlist exists; otherwise the superclass
				// gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
			{
				String shareText = "";
				// When the service is prepared the share text uses its now-playing text (unless it
				// is no_track) and the current item's uri if shareable; otherwise it is built from
				// the local current track.
				if ((audioService != null) && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0)) {
						String noTrackName = getString(R.string.no_track);
						if (!trackName.equals(noTrackName))
							shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (shareText.length() > 0)
								shareText += " ";
							shareText += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem playItem = playlist.getCurrentItem();
						shareText = buildTrackTitle(playItem);
					}
				}

				// An empty result falls back to listening_to with the app name.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the request, then asks the user to grant write-settings; OK opens the system screen
	 * for this package with request code 50, and any other answer or a cancel clears the pending
	 * request.
	 */
	private void requestWriteSettings (final int ringtoneType, final int position) {
		pendingRequestCode = ringtoneType;
		pendingRequestType = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
						return;
					}

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// On return from the settings screen the grant is checked again; with it the stored
		// request resumes through requestSetAs, without it the pending state is cleared.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingRequestType != -1))
						requestSetAs(pendingRequestCode, pendingRequestType);
				}
				else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Second step of set-as: the storage permission. Without it the request goes through a
	 * rationale dialog or straight to the runtime prompt, using the set-as kind as request code;
	 * with it the item is applied now.
	 */
	private void requestSetAs (final int ringtoneType, final int position) {
		pendingRequestCode = ringtoneType;
		pendingRequestType = position;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingRequestType = -1;
								return;
							}

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320278.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else { // No rationale needed - just ask for it
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// Kinds 1, 2, 3 map to types 1, 2, 4, the values getSetAsLabel and the ringtone
			// service take.
			switch (ringtoneType) {
				case 1:
					applySetAs(position, 1);
					break;
				case 2:
					applySetAs(position, 2);
					break;
				case 3:
					applySetAs(position, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * item is the list position and type one of 1, 2 or 4. External storage must be mounted, live
	 * streams are refused, and a ringtone (type 1) is refused on a device without phone support.
	 */
	private void applySetAs (int item, int type) {
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (mediaMounted) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else {
						boolean phoneAvailable = isPhoneAvailable();
						if (!phoneAvailable && (type == 1)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// The work is done by SetRingtoneService; its outcome comes back as broadcasts
					// to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other value throws, and callers pass only values from the
	 * mappings above.
	 */
	private String getSetAsLabel(int type) {
		int resId;

		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Audio320278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		// Reachability is decided by the shared static helper.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPause () {
		super.onPause();
		// The scroll position and the playlist's state and current index are stored on every pause
		// so refreshList can scroll back later.
		saveListIndex();
		retainedForConfigChange = false;
	}

	@Override
	protected void onRestoreInstanceState (Bundle onFreezeBundle) {
		super.onRestoreInstanceState(onFreezeBundle);
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// The flag is set when the activity is being retained for a configuration change and
		// cleared in onPause.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle onFreezeBundle) {
		super.onSaveInstanceState(onFreezeBundle);

		// trackInfoItem is non-null only while info is loading; saving it makes onCreate treat the
		// restart as needing fresh data.
		if (trackInfoItem != null)
			onFreezeBundle.putParcelable("GettingTrackInfo", trackInfoItem);
		// The bundle keys here must match those read back in onCreate.
		onFreezeBundle.putString("LastBad7Html", lastBadHtml);
		onFreezeBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					// The scroll offset is taken from the live dialog view only while the dialog
					// is showing.
					trackInfoScrollY = view.getScrollY();
					onFreezeBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		onFreezeBundle.putString("TrackInfoTitle", trackInfoTitle);
		onFreezeBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		onFreezeBundle.putString("TrackInfoArtist", trackInfoArtist);
		onFreezeBundle.putString("TrackInfoYear", trackInfoYear);
		onFreezeBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		onFreezeBundle.putString("TrackInfoDescription", trackInfoDescription);
		onFreezeBundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		onFreezeBundle.putBoolean("NeedRefreshAction", refreshEnabled);
		onFreezeBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		onFreezeBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart () {
		super.onStart();

		// playerType is read from preferences on every start, but the intents here pass 0 as
		// player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts with the START action; serviceStarting blocks a second bind until
		// connection or onStop.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start and unregistered in onStop, so
		// broadcasts arrive only while the activity is started.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects this disables the seek bar; onServiceConnected calls it
		// again with real state.
		refreshPlayerState();
	}

	@Override
	protected void onStop () {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio320278_PlaylistManager.isSavingOrExpanding(this))
			requestSavePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers serviceStarting, because a bind was issued even if the connection
		// never arrived.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Stops the blinker and any track info loader so neither runs after the activity is gone.
		blinker.stop();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * True only when both sides exist and our playlist matches the service's; most controls check
	 * this before acting on the service.
	 */
	private boolean isPlayingCurrentPlaylist () {
		if ((audioService != null) && (playlist != null))
			return playlist.matches(audioService.getPlaylist());
		return false;
	}

	/**
	 * Puts a fresh, empty playlist with this id and the stored modes into the manager's static
	 * slot, then sends EXPAND with the resource array ids and file name and asks it to save
	 * afterwards; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio320278_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320278/playlist_800052_703316_320278";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio320278_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320278_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320278_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320278_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320278_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320278_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation starts at once if the menu item exists, or is flagged for when the menu is
		// created.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age; onCreate passes
	 * 0 when restoring track info state and a day otherwise, onRestart a day.
	 */
	private void loadPlaylist (long maxAgeMillis) {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.action.LOAD", null, this,
				Audio320278_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320278_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void requestSavePlaylist () {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager.action.SAVE", null, this,
				Audio320278_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320278_playlist.json");
		// The manager saves whatever is in its static slot, so the current playlist is put there
		// first.
		Audio320278_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320278_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// Keep the inflated layout's own ID instead of the stub's
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
				// Hide view stub so that it doesn't take up space
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareTextResId == -1)
			shareTextResId = ResourceUtils.getAppNameResId(this);

		boolean autoRefresh = false;
		// Restored state: a showing dialog or a load in progress sets autoRefresh, which makes the
		// playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo)
				autoRefresh = true;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				autoRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every create, so no deferred play survives recreation.
		startPlaybackPending = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously and shown on
		// PLAYLIST_LOADED; otherwise the playlist is built from the resource arrays now and shown
		// at once.
		if (!Audio320278_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320278_track_types,
					R.array.Audio320278_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;
				long maxAgeMillis = (showingTrackInfo || autoRefresh) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Create from definitions instead of .json file
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320278/playlist_800052_703316_320278";
				expander = expander.fromResources(this,
						R.array.Audio320278_track_files,
						R.array.Audio320278_track_titles,
						R.array.Audio320278_track_descriptions,
						R.array.Audio320278_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// While the manager is busy the list waits for its broadcast; on a fresh start the
			// expandable and refresh flags are worked out from the resources here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320278_track_types,
						R.array.Audio320278_track_files);
				refreshEnabled = playlistExpandable;
			}
			// If we're sitting here waiting for playlist expansion/load, then the list will be refreshed
			// and player status updated when PlaylistManagerReceiver receives a message.
			if (Audio320278_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		if (display != null)
			this.lastRotation = display.getRotation();

		// -1 tells applyColors to take the colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady (int rgb, int titleTextColor) {
		// The controls board takes the toolbar colour for any value other than 0xFFFFFFFF; the
		// title text colour is always passed on to applyColors.
		if (rgb != 0xFFFFFFFF) {
			toolbarColor = rgb;
			// On-screen player controls board
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyColors(titleTextColor);
	}

	/**
	 * defaultColor of -1 means use the toolbar theme's primary colour; if the theme attribute does
	 * not resolve, activeColor keeps its previous value. The inactive colour is derived from it
	 * through the theme.
	 */
	private void applyColors (int defaultColor) {
		int color;

		if (defaultColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
			activeColor = defaultColor;

		// Build inactive color
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to active per mode.
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	@Override
	public void onItemClick (int position) {
		// Negative positions (such as a row no longer in the adapter) are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu (final ContextMenu menu, final int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Entry ids are the row position and group ids are the literals
					// onContextItemSelected compares against.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry also needs phone support, matching the check in applySetAs.
				if (ringtoneEnabled && isPhoneAvailable())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				// The cache entry depends on the cache state: downloading offers cancel (13), a
				// saved file offers delete (19), anything else offers download (12); none is shown
				// while the cache service is unbound.
				if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && cacheBound && (cacheService != null)) {
					CacheItem cacheItem = cacheService.getItem(item.uri);
					if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					else if (cacheItem.saved)
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					else
						menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	private void updateShuffleIcon (Playlist.ShuffleMode mode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps whatever drawable is set and switches to the active tint.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// The local playlist is shuffled first; the service's playlist is shuffled only if its
			// order differs from ours. When both are the same instance, hasSameOrder makes the
			// second shuffle unnecessary.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						if (!servicePlaylist.hasSameOrder(playlist))
							servicePlaylist.shuffle();
					}
					else
						servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences state = getAppPreferences();
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				// The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads; commit
				// writes it synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void updateRepeatIcon (Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			// The final colour filter decides the tint: inactive for OFF, active for ONE_TRACK and
			// ALL_TRACKS.
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String message) {
		// The service, the local playlist, the icon and the stored preference are all updated so
		// they agree.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences state = getAppPreferences();
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void updateControls (boolean isPlaying) {
		// The pause button shows only when playing and the service is on this playlist; otherwise
		// the play button shows.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the local current index, then looks the item up through the adapter, so nothing plays
	 * before refreshList has created the adapter.
	 */
	private void playTrack (int pos) {
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", pos);
				startService(intent);
				// Clearing the cached title view makes the next refreshPlayerState set the title
				// from the service.
				trackTitleView = null;
				// If not bound yet, the same play intent is used to bind, and onServiceConnected
				// refreshes the controls.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlayerState();
			}
		}
	}

	private void refreshList () {
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320278);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
		if (savedData != null) {
			// Restores the first visible row stored by saveListIndex, default 0.
			int pos = savedData.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}

		if ((startPlaybackPending) && (playlist != null) && (audioService != null)) {
			boolean alreadyPlayingThis = playlist.matches(audioService.getPlaylist());
			// Deferred play starts at track 0 only when the service is stopped, or paused on a
			// different playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThis)) {
				// Start with first track
				playTrack(0);
			}

			startPlaybackPending = false;
		}
	}

	private SharedPreferences getAppPreferences () {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The preference wins, defaulting to OFF when the key is absent; the playlist, then service,
	 * fallback runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences state = getAppPreferences();
		if (state != null)
			repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode () {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences state = getAppPreferences();
		if (state != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void saveListIndex () {
		if (layoutManager != null) {
			// Uses the first fully visible row; -1, when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
			if (savedData != null) {
				SharedPreferences.Editor editor = savedData.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startRefreshAnimation () {
		// A missing menu item turns the request into a flag that onCreateOptionsMenu acts on.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	private void stopRefreshAnimation () {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	private boolean canWriteSettings () {
		// Before API 23 writing settings needs no runtime grant.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
	}

	@Override
	protected void onRestart () {
		super.onRestart();

		// On restart an expandable playlist is refreshed according to the manager's last status:
		// EXPANDED expands again, SAVED reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio320278_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	private void refreshPlayerState () {
		// The seek bar is looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is absent or on another playlist the bar is disabled and nothing
			// else is updated, including the buttons.
			if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String timeString;
				// A position of -1 is shown as 0 and "0:00"; the same rule applies to the duration
				// text.
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}

				setCurrentTimeText(timeString);

				int duration = audioService.getDuration();
				timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(timeString);

				// While playing, progressUpdater is scheduled one second later and keeps
				// rescheduling itself.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Initial values
				seekBar.setProgress(0);
			}

			// A new listener is set on every refresh; user drags seek the service only when it
			// plays this playlist, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						String timeString = TimeFormatter.format(progress);
						setCurrentTimeText(timeString);
					}
				}

				@Override
				public void onStartTrackingTouch (SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch (SeekBar seekBar) {
				}
			});

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Polls the service position every second, updating bar and time text, and stops rescheduling
	 * once the service is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void showToast (String message) {
		// Empty or null messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Runs on a background thread to bring each track's cache entry in line with disk and player:
	 * saved flags are dropped for missing files, queued tracks are downloaded when allowed, and
	 * play states are corrected. It returns true when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio320278 activity;

		@Override
		protected Boolean doInBackground (Object[] params) {
			// Fields are read from the activity once at the start; the loops check isCancelled
			// each step, so onStop's cancel ends them early.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean data = false;
			if ((playlist != null) && (cache != null)) {
				boolean keepSaved = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (player != null) {
					boolean alreadyPlayingThis = playlist.matches(player.getPlaylist());
					// When the service is on another playlist alreadyPlayingThis is false, so no
					// track is treated as current.
					AudioItem item = alreadyPlayingThis ? player.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					for (int trackNum = 0; (trackNum < numTracks) && (!isCancelled()); trackNum++) {
						AudioItem track = playlist.getItem(trackNum);
						if (track != null) {
							String path = track.uri;
							boolean isCurrentTrack = track.matches(item);
							if (cache.containsItem(path)) {
								CacheItem cacheItem = cache.getItem(path);
								if (cacheItem.saved) {
									// With keepSaved off, the file cannot be checked, so the saved
									// flag is kept.
									boolean fileExists = ((keepSaved) && (cache != null) && (path != null) &&
											(path.length() > 0) &&
											(new File(cache.getPath(path)).exists()));
									// The saved flag is cleared only when keepSaved is on and the
									// file is missing.
									if ((keepSaved) && (!fileExists)) {
										cache.setSaved(path, false);
										data = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
									if ((track.isCacheable()) && (!track.type.isLiveStream()))
										cache.download(track.uri, false, false);
								}
								else {
									// If we're not actually playing this track, then it's stopped,
									// regardless of state
									if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
										// A PLAYING or STREAMING entry that is not the service's
										// current track on this playlist is set to STOPPED.
										if ((!alreadyPlayingThis) || (!isCurrentTrack)) {
											cache.setStatus(path, CacheItem.CacheState.STOPPED);
											data = true;
										}
									}
								}
							}

							if (alreadyPlayingThis && isCurrentTrack) {
								CacheItem.CacheState status;
								// The current track gets STREAMING or PLAYING while playing,
								// PAUSED while paused; in any other player state its status is
								// left as is.
								if (player.isPlaying()) {
									if (player.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else if (player.isPaused())
									status = CacheItem.CacheState.PAUSED;
								else
									continue;
								cache.setStatus(path, status);
								data = true;
							}
						}
					}
				}
				else {
					int numTracks = playlist.size();
					for (int trackNum = 0; (trackNum < numTracks) && (!isCancelled()); trackNum++) {
						AudioItem track = playlist.getItem(trackNum);
						if (track != null) {
							String path = track.uri;
							if (cache.containsItem(path)) {
								CacheItem cacheItem = cache.getItem(path);
								if (cacheItem.saved) {
									boolean fileExists = ((keepSaved) && (cache != null) && (path != null) &&
											(path.length() > 0) &&
											(new File(cache.getPath(path)).exists()));
									if ((keepSaved) && (!fileExists)) {
										cache.setSaved(path, false);
										data = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return data;
		}

		@Override
		protected void onPostExecute (final Boolean data) {
			// Runs on the UI thread; the list is redrawn only when the task finished uncancelled
			// and changed something.
			if ((!isCancelled() && data) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled () {
		}
	}
}
