/*
 * Shows a playlist of audio tracks from bundled resources in a RecyclerView, with play, pause,
 * previous, next, shuffle and repeat controls, a seek bar, and a per-track context menu. The
 * context menu offers track info, setting a track as a phone sound, sharing, and caching
 * downloads. Playback runs in AudioService and caching in AudioCacheService; both are bound in
 * onStart and unbound in onStop, and each reports back through broadcast receivers registered over
 * the same span. Audio320380_PlaylistManager loads, expands and saves the playlist in a background
 * service and returns it through its static current-playlist slot and a broadcast. Shuffle and
 * repeat modes persist in a named preferences file, and list scroll position persists in the
 * activity's own preferences. Setting a sound first passes through a write-settings step and a
 * storage-permission step, and the pending request is kept in two fields until it completes or is
 * dropped.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps on list rows and on the control bar both arrive in this class.
 */
public class Audio320380 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/**
	 * Its onReceive ignores every intent it is given.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Receives the playlist manager's results for load, not-loaded, expand, save and error, and
	 * updates the activity's playlist, the service and the list to match.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so the match is made against the
				// old playlist; it is true when the service has no playlist or holds one matching
				// the old one, and it can only be true when audioService was non-null here.
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					isCurrentPlaylist = currentPlaylist == null
							|| currentPlaylist.matches(playlist);
				}

				// Modes are read from preferences before the swap so that the user's saved shuffle
				// and repeat choices override whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio320380_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new playlist to the service while trying to keep the service's
					// currently playing track selected in it.
					syncServicePlaylist(playlist);
					Audio320380.this.refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the playlist back through the manager straight away, so the stored
					// copy carries the modes just applied from preferences.
					Audio320380.this.savePlaylist();
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					// refreshPlayerUi does not start blinking, so a service paused on this
					// playlist needs the time display blinking restarted here.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If a saved playlist wasn't found, we expand the bundled
				// playlist and save it.
				Audio320380.this.expandPlaylist();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same steps as the loaded case, minus the save, because the expand
				// request itself asks the manager to save afterwards.
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					isCurrentPlaylist = (audioPlaylist == null || audioPlaylist.matches(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio320380_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					Audio320380.this.refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Ends the refresh animation whether or not a playlist came back, since the
				// expansion that started it has finished.
				stopRefreshState();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing.
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with valueOf, so a name that is not a PlaylistStatus
				// constant throws IllegalArgumentException.
				String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion failure needs UI work, namely stopping the refresh
					// animation; load and save failures leave the screen as it is.
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							Audio320380.this.stopRefreshState();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Checks the action against the ringtone-set and error actions but makes no visible change for
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Mirrors the playback service's broadcasts into the control bar and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored whenever the service is absent or playing a different
			// playlist, so another screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				// The player type extra is read and its value dropped.
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the service must always
				// send a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is being prepared, so the title comes from the service and the
					// position display resets to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the no-track placeholder,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitle("");
						}
						break;
					}
					case Playing:
					{
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Redraws every row so per-track state indicators follow the new playback state;
				// recyclerView is assumed set, as onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0, which puts the seek bar back to its
					// start.
					int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder; a real text is still
				// blanked while the service is stopped and the title is not already that
				// placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTitle(nowPlayingText);
				return;
			}

			// The condition holds only for the ERROR action, so TRACK_CHANGED and any other action
			// end here without changes.
			if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 serve both as pendingRequestCode values and as permission request
	 * codes, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int ANDROMO_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Runs one background pass that brings the cache service's per-track states into line with
	 * what the player is doing, then redraws the list on the main thread if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Must be set before execute, as the cache connection does, because doInBackground reads
		 * every input through it.
		 */
		Audio320380 activity;

		CacheSyncTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean dirty = false;
			if (playlist != null && cache != null)
			{
				// Both network settings are read once per pass, so a change made mid-pass applies
				// to the next run.
				boolean keepCacheFiles = NetworkUtils.isCacheAvailable();
				boolean autoCache = NetworkUtils.isDownloadAllowed();

				if (player != null)
				{
					// Cache items of tracks that are no longer playing from this playlist get their state reset.
					boolean samePlaylist = playlist.matches(player.getPlaylist());
					// When the player is on a different playlist, an empty item stands in for the
					// current track, so no row is treated as current.
					AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();


					int trackCount = playlist.size();
					// The loop checks for cancellation on every track, so onStop's cancel ends the
					// pass early.
					for (int x = 0; x < trackCount && !isCancelled(); x++)
					{
						AudioItem item = playlist.getItem(x);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (cache.containsItem(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);
								// With files kept, a saved flag survives only while the cached file
								// still exists on disk.
								if (cacheItem.saved && keepCacheFiles && !activity.isCachedFile(uri))
								{
									cache.setSaved(uri, false);
									dirty = true;
								}

								CacheItem.CacheState cachedTrackState = cacheItem.state;
								// A queued item starts downloading only when downloads are allowed
								// and the item is cacheable and not a live stream; otherwise a
								// stale playing or streaming state is reset.
								if (autoCache && cachedTrackState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										cache.download(item.uri, false, false);
									}
								}
								else if ((cachedTrackState == CacheItem.CacheState.PLAYING
										|| cachedTrackState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentTrack))
								{
									// If this is not playing anymore, set state to STOPPED
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// Only the active track gets a live state written: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player writes
							// nothing for it.
							if (samePlaylist && isCurrentTrack)
							{
								// We found the currently active track (if there is one) - we initialize it.
								if (player.isPlaying())
								{
									CacheItem.CacheState newState;
									if (player.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}

									cache.setStatus(uri, newState);
									dirty = true;
								}
								else if (player.isPaused())
								{
									CacheItem.CacheState newState;
									newState = CacheItem.CacheState.PAUSED;
									cache.setStatus(uri, newState);
									dirty = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound, only the saved flags are checked against files on
					// disk.
					int trackCount = playlist.size();
					for (int x = 0; x < trackCount && !isCancelled(); x++)
					{
						AudioItem item = playlist.getItem(x);
						if (item != null)
						{
							String uri = item.uri;
							if(cache.containsItem(uri)
									&& cache.getItem(uri).saved
									&& keepCacheFiles && !activity.isCachedFile(uri))
							{
								cache.setSaved(uri, false);
								dirty = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// Reports whether any cache state changed; onPostExecute uses this to decide on a
			// redraw.
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dirty = (Boolean)result;
			// A cancelled pass or one that changed nothing leaves the list untouched.
			if (!isCancelled() && dirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}


	/**
	 * The last text passed to setTitle; it is saved in instance state and compared with the
	 * no-track placeholder by the receivers.
	 */
	private String statusText;

	/**
	 * The player service object.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * The cache service object, that controls the cache.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value and again on connection, so it can be true before
	 * cacheService is available.
	 */
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept in fields so onSaveInstanceState can carry them
	 * across a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; onPrepareDialog starts the fetch from it, and it is
	 * cleared when results are shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask loadTask;
	// Last bad HTML url - track info is not loaded again for it
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a playlist that the manager must expand, which
	 * enables the refresh menu and the load/save cycle.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be started once both the playlist and the service are ready; cleared
	 * when consumed.
	 */
	private boolean startPlaybackPending;
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshAnimating;
	private boolean refreshEnabled;

	boolean showingTrackInfo;

	/**
	 * The activity's playlist; after binding it can be the very same object the service holds, so
	 * index changes made through either are shared.
	 */
	private Playlist playlist;
	private CacheSyncTask pendingLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * -1 until onCreate resolves the app name resource used as fallback share text.
	 */
	int shareTextResId = -1;
	/**
	 * -1 means no pending request; the type field actually holds the playlist position chosen in
	 * the context menu, which later becomes setRingtoneOfType's item index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These flags gate both the context menu entries and the handling of the matching menu groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuShown = false;
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created on the thread that builds the activity, and used to move track info results from
	 * task callbacks onto that thread.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Each tick flips the current-time view between visible and invisible, giving a blinking time
	 * while playback is paused.
	 */
	private Blinker blinkTimer = new Blinker(
			new Runnable() {
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
						currentTimeView.setVisibility(visibility);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time view back to visible, so stopping during an invisible phase does not leave
	 * it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if it was dropped, as onStop does, before zeroing it and the time
	 * text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stores the first fully visible row (or 0 when none is) in the activity's private
	 * preferences; refreshList scrolls back to it. For example, if row 7 is the top complete row,
	 * listIndex becomes 7.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and its playlist matches the activity's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns true for any non-null text that differs from the last one marked bad; null always
	 * gives false, and any non-null text counts as new while lastBadHtml is null.
	 */
	private boolean isNewHtml(String desc)
	{
		if (desc != null)
		{
			if (!desc.equals(lastBadHtml))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings check, so the result is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing telephony service counts as having telephony, so ringtone setting is only refused
	 * on devices that report no phone type.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending sound request, then asks the user to open the system write-settings
	 * screen; a positive answer opens it, and any other answer or a cancel drops the request.
	 */
	private void requestWriteSettings(int settingsCode, int typeCode)
	{
		this.pendingRequestCode = settingsCode;
		this.pendingRequestType = typeCode;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Yes button clicked
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
								startActivityForResult(intent, ANDROMO_REQUEST_CODE_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;

							default:
								Audio320380.this.pendingRequestCode = -1;
								Audio320380.this.pendingRequestType = -1;
								break;

						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * Second step of setting a sound: with storage permission already held the sound is set at
	 * once; otherwise the permission is requested, after an explanation dialog when the platform
	 * says one should be shown.
	 */
	private void requestStorageAndSet(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Yes button clicked
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is reused as the permission
										// request code, so the result callback knows which sound
										// type to set.
										ActivityCompat.requestPermissions(Audio320380.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio320380.this.pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio320380.this.pendingRequestCode = -1;
										Audio320380.this.pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio320380.this.pendingRequestCode = -1;
								Audio320380.this.pendingRequestType = -1;
							}
						});
			}

			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// No need to retry here - we get a callback. See onRequestPermissionsResult.
			}
		}
		else
		{
			// We already have the necessary permission - notify the service, and we're done
			switch (requestCode)
			{
				// Permission is already held, so the matching sound type is applied immediately
				// and the pending request is cleared.
				default:
					break;

				case ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;

				case ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message,
						  DialogInterface.OnClickListener listener,
						  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), listener)
				.setNegativeButton(getString(android.R.string.cancel), listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Sets the sound only when the first grant result is granted (an empty array means the request
	 * was cancelled); the pending request is cleared in every case, including unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,	String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	/**
	 * Handles the return from the write-settings screen: if writing is now allowed and a request
	 * is pending, it continues to the storage step; otherwise the request is dropped. For example,
	 * choosing alarm for row 4 stores code 3 and type 4, and a grant then calls
	 * requestStorageAndSet(3, 4).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// The request code used when opening the write settings screen
			case ANDROMO_REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestType != -1)
					{
						requestStorageAndSet(pendingRequestCode, pendingRequestType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			}

			// The write-settings case has no break, so it also falls into this default and calls
			// the superclass.
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	/**
	 * Negative positions are ignored; the two analytics getters are called and their results
	 * dropped.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0)
		{
			return;
		}

		playTrack(position);
		this.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row current in the activity playlist, fetches the item through the adapter, hands
	 * the playlist to the service and sends a play intent carrying the row index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			int startIndex = 0;
			audioService.startIndex = startIndex;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes refreshPlayerUi look it up again and set the
			// now-playing title.
			trackTitleView = null;
			// When the service is not bound yet, the same intent is used to bind, and the UI
			// refresh then happens on connection.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.refreshPlayerUi();
			}
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		// Takes the service instance from the binder and then reconciles playlists: an empty
		// service gets the activity's playlist, a matching one replaces the activity's copy, and a
		// different one is left alone.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// Bound to AudioService; take the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			Audio320380.this.refreshPlayerUi();

			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if(playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.matches(currentPlaylist))
				{
					// Adopting the service's own object keeps the list and the player on one
					// shared current index.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(listAdapter != null)
					{
						listAdapter.setPlaylist(currentPlaylist);
					}
				}

				// A start requested before the service was connected is carried out here, once.
				if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			Audio320380.this.updateShuffleIcon(Audio320380.this.getShuffleMode());
			Audio320380.this.updateRepeatIcon(Audio320380.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		// Queues the cache data file with the service and starts a fresh sync pass; each
		// connection creates a new task, which onStop cancels.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// Bound to AudioCacheService; take the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.queueFile("Audio320380_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320380.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Publishes an empty placeholder playlist carrying the id, modes and class name through the
	 * manager's static slot, then asks the manager to expand the track resource arrays and save
	 * the result to the JSON file.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio320380_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320380/playlist_800052_703316_320380";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio320380_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320380_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320380_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320380_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320380_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320380_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the refresh animation now, or defers it until the menu item exists.
		updateRefreshState();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved row.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio320380
						);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				int listIndex = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending start plays track 0 only if the service is stopped, or paused on another
			// playlist, so running playback on this playlist is not restarted; the flag is cleared
			// either way.
			if (startPlaybackPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The index is carried over only when the service copy is not newPlaylist
				// itself. The very same object needs no remapping.
				if (servicePlaylist != newPlaylist)
				{
					// A service playlist that does not match is left in place and the new playlist
					// is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// When the service's index is -1 or points at a different item than the one
					// playing, the playing item is looked up in the new playlist, first with
					// indexOf and then by URI; for example, an item at index 2 before and at index
					// 3 now becomes index 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that does not fit the new playlist, such as -1, leaves its own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list shows it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds
	 * list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode with OFF as the default; a stored name that is not a RepeatMode
	 * constant throws. The fallback chain applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
		ImageView modeView = (ImageView)(findViewById(R.id.indicator_shuffle));
		if (modeView != null)
		{
			// The SHUFFLE case only recolors and keeps whichever drawable the view already shows.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					modeView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
    }

	/**
	 * Sets the mode on the activity playlist and shuffles it, then on the service's playlist,
	 * which is shuffled only when its order differs from the activity's. The mode is persisted,
	 * and a toast is shown if a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
								String toastMessage)
	{
		Playlist audioPlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist == null || !audioPlaylist.hasSameOrder(playlist)) // Avoid double-shuffle.
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null)
			{
				prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEd.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView modeView = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeView != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					modeView.setColorFilter(color);
					modeView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF:
				{
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
    }

	/**
	 * Applies the mode to the service and the activity playlist, updates the icon, persists the
	 * mode name and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null)
			{
				prefsEd.putString("REPEAT_MODE", repeatMode.name());
				prefsEd.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

    /**
     * A value of -1 means no swatch color arrived, so the active color comes from the toolbar
     * theme's primary color; the inactive color is derived from it when a toolbar theme exists and
     * otherwise equals it.
     */
    private void applyThemeColors(int swatchHeaderTextColor)
    {
		if(swatchHeaderTextColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			activeColor = swatchHeaderTextColor;
		}

		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
		{
			play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
		{
			pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null)
		{
			next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView maxTime = (TextView)findViewById(R.id.time_total);
		if(maxTime != null)
		{
			maxTime.setTextColor(activeColor);
		}
    }

	/**
	 * Validates before delegating to SetRingtoneService: storage must be mounted, a playlist and a
	 * valid item must exist, the item must not be a live stream, and a ringtone needs telephony.
	 * itemIndex is a playlist position and type a RingtoneManager constant.
	 */
	private void setRingtoneOfType(int itemIndex, int type)
	{
		String commandResultString = "";

		// First check if storage is mounted and ready to read from/write to
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						String message =
								this.getString(
										R.string.unable_to_set_live_stream,
										this.getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						String message =
							this.getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
							type);

					this.startService(intent);
				}
				else
				{
					commandResultString = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, commandResultString, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				commandResultString = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, commandResultString, Toast.LENGTH_LONG).show();
			}
		}
		// Notify user that storage is currently unavailable
		else
		{
			String message =
					this.getString(
							R.string.unable_to_set_no_external_storage,
							this.getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the view lazily, since onStop drops view references and the controls come from an
	 * inflated stub.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Copies the service position into the seek bar and reposts itself every 1000 ms while the
	 * service is playing; once playback stops it is not rescheduled.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						// A position of -1 is passed through, and the seek bar clamps it to its
						// minimum of 0.
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again each time; it is disabled while the service plays another
	 * playlist, and otherwise gets the track's duration as maximum, the current position, both
	 * time texts and a user-seek listener.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			boolean playingThisPlaylist = audioService != null && isPlayingThisPlaylist();

			if (!playingThisPlaylist)
			{
				seekBar.setEnabled(false);
				return;
			}

			seekBar.setEnabled(true);

			boolean hasTrack = audioService.isPrepared();
			if (hasTrack)
			{
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null)
				{
					setTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String timeString = null;
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					timeString = TimeFormatter.format(pos);
				}
				else
				{
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTime(timeString);

				pos = audioService.getDuration();
				timeString = "0:00";
				if (pos != -1)
				{
					timeString = TimeFormatter.format(pos);
				}
				setTotalTime(timeString);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags cause a seek, and only for this playlist; the time text
					// follows the drag regardless.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause buttons always have opposite visibility, with pause shown only when playing
	 * this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean actuallyPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (actuallyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (actuallyPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" argument.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * service's cache path for it.
	 */
	private boolean isCachedFile(String uri)
	{
		return cacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the UI thread; the
	 * loading fields are cleared first so cancel logic no longer sees a running fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		loadTask = null;
		pendingItem = null;
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// Null or empty metadata gives only the item title and no stream statistics;
					// otherwise the song title is appended after two line separators, and the
					// statistics lines are built from the metadata counters.
					if (info == null || info == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						String songInfo = info.getSongTitle();
						trackInfoTitle = item.title;
						if(songInfo.length() > 0)
						{
							trackInfoTitle += lineSeparator + lineSeparator + songInfo;
						}
						trackInfoShoutcast =
								(info.online != 0
										? Audio320380.this.getString(R.string.metadata_status_online)
										: Audio320380.this.getString(R.string.metadata_status_offline))
										+ lineSeparator
										+ Audio320380.this.getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) + lineSeparator
										+ Audio320380.this.getString(R.string.metadata_peak_listeners,
										info.peakListeners) + lineSeparator
										+ Audio320380.this.getString(R.string.metadata_max_listeners,
										info.maxListeners) + lineSeparator
										+ Audio320380.this.getString(R.string.metadata_bitrate,
										info.bitrate);
					}

					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Bring up the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The menu item id carries the list position and the group id carries the action, matching
	 * what onCreateContextMenu adds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if(position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		Intent intent = null;
        int groupId = menuItem.getGroupId();
		switch (groupId)
		{
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.type.isLiveStream();
						pendingItem = item;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for pendingItem.
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			// Sound groups go straight to the storage step when settings can be written, otherwise
			// through the settings dialog first; the row position travels as the request type.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						requestStorageAndSet(ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
					return true;
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestStorageAndSet(ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettings(ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
					return true;
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestStorageAndSet(ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
					else
					{
						requestWriteSettings(ANDROMO_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
					return true;
				}
				break;
			}
			case 4:
			{
				// Shares the item's built text as plain text, falling back to the app name when
				// the text is empty.
				if (shareEnabled)
				{
					String commandResultString = "";

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareableText = Audio320380.this.buildShareText(audioItem);
							if(shareableText.length() == 0)
							{
								shareableText = Audio320380.this.getString(
										R.string.listening_to,
										ResourceUtils.getAppName(Audio320380.this, shareTextResId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareableText);
						}
						else
						{
							commandResultString = this.getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, commandResultString, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						commandResultString = this.getString(R.string.error_no_playlist);
						Toast.makeText(this, commandResultString, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Groups 11 and 12 share this code, and only 11 also plays once downloaded; without a
			// bound cache service the download is sent as an intent to AudioCacheService.
			case 11:
				// Download and play
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null &&
							selectedItem.isCacheable() &&
							!selectedItem.type.isLiveStream())
					{
						boolean autoPlay = (groupId == 11);
						if(cacheService != null)
						{
							cacheService.download(selectedItem.uri, false, autoPlay);
						}
						else
						{
							intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra(
									"com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
									autoPlay);
							startService(intent);
						}

						if(autoPlay)
						{
							getEventName();
							getActivityTitleForAnalytics();
						}
						return true;
					}
				}
				break;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Resets a track's saved progress to 0; when the row is the service's current track,
			// playback also seeks to 0.
			case 18:
			{
				boolean updated = false;
				if (audioService != null && playlist != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if(playlist.matches(audioPlaylist) && playlist.isCurrentIndex(position))
					{
					    audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}

					if(updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Pause and stop apply only when the row is the current track of the service's
			// playlist.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if(playlist.matches(audioPlaylist) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if(playlist.matches(audioPlaylist) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or by intent when it is not
			// bound.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Handled groups whose conditions failed also end here and report the item as consumed.
		return true;
	}

	/**
	 * Each entry uses the row position as its item id and the group id as the action code; the
	 * cache entry depends on state: downloading gives cancel, saved gives delete, anything else
	 * gives download.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		// Called by the PlaylistAdapter when a context menu is requested for a list item.

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null)
		{
			CacheItem cacheItem = cacheService.getItem(item.uri);
			if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheItem.saved)
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320380_activity_title);

		// Inflates the control bar from its stub and hides the stub if inflation returns nothing.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedControls = musicControlsStub.inflate();
			if (inflatedControls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The RecyclerView is required; later code calls getAdapter on it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(shareTextResId == -1)
		{
			shareTextResId = ResourceUtils.getAppNameResId(this);
		}

		boolean needToExpandPlaylist = false;

		// Restores dialog and refresh state; a showing info dialog or an unfinished info fetch
		// forces a fresh load instead of a cached one.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needToExpandPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				needToExpandPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.startPlaybackPending = false;

		// When the manager is idle, an expandable playlist is loaded from file, accepting a copy
		// up to 86400000 ms (24 hours) old, or passing 0 while a dialog or fetch is pending. A
		// non-expandable playlist is built directly from the resource arrays.
		boolean playlistExpanding = Audio320380_PlaylistManager.isLoadingOrExpanding(this);
		if(!playlistExpanding)
		{
			playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio320380_track_types,
						R.array.Audio320380_track_files);

			if(playlistExpandable)
			{
				refreshEnabled = true;
				this.loadPlaylistFromFile(!showingTrackInfo && !needToExpandPlaylist ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320380/playlist_800052_703316_320380";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(
						this,
						R.array.Audio320380_track_files,
						R.array.Audio320380_track_titles,
						R.array.Audio320380_track_descriptions,
						R.array.Audio320380_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				trackExpander.className = this.getClass().getName();
				this.playlist = trackExpander.build();

				// Populate the list, if the playlist is already in memory.
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, a fresh start only computes whether the playlist is
			// expandable, and shows the refresh animation if an expansion is running.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
								this,
								R.array.Audio320380_track_types,
								R.array.Audio320380_track_files);
				refreshEnabled = playlistExpandable;
			}

			if(Audio320380_PlaylistManager.isExpanding(this))
			{
				updateRefreshState();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyThemeColors(-1);
	}

	/**
	 * Maps a RingtoneManager type to its label and throws for any other value.
	 */
	private String getTypeLabel(int typeFlag)
	{
		int resId = -1;

		switch (typeFlag)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + typeFlag);
			}
		}

		String result = this.getString(resId);
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{

			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(Audio320380.this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder.setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(Audio320380.this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch, if any, and forgets the
				// item.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							Audio320380.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}

				});
				return progressDialog;
			}

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section, with its heading and underline, is shown only when its text is
				// non-empty, so a dialog reused for another track never shows stale sections.
				if(showingTrackInfo && trackInfoView != null)
				{
					final TextView titleTextView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						titleTextView.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle :
										this.getString(R.string.track_has_no_title));
					}

					final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					final View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistLabel != null)
						{
							artistLabel.setVisibility(View.VISIBLE);
						}

						if(artistUnderline != null)
						{
							artistUnderline.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(
									trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistLabel != null)
						{
							artistLabel.setVisibility(View.GONE);
						}

						if(artistUnderline != null)
						{
							artistUnderline.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					final View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumLabel != null)
						{
							albumLabel.setVisibility(View.VISIBLE);
						}

						if(albumUnderline != null)
						{
							albumUnderline.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(
									trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumLabel != null)
						{
							albumLabel.setVisibility(View.GONE);
						}

						if(albumUnderline != null)
						{
							albumUnderline.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					final View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearLabel != null)
						{
							yearLabel.setVisibility(View.VISIBLE);
						}

						if(yearUnderline != null)
						{
							yearUnderline.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(
									trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearLabel != null)
						{
							yearLabel.setVisibility(View.GONE);
						}

						if(yearUnderline != null)
						{
							yearUnderline.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					final View icecastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View icecastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView icecastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(icecastLabel != null)
						{
							icecastLabel.setVisibility(View.VISIBLE);
						}

						if(icecastUnderline != null)
						{
							icecastUnderline.setVisibility(View.VISIBLE);
						}

						if (icecastTextView != null)
						{
							icecastTextView.setText(
									trackInfoShoutcast);
							icecastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(icecastLabel != null)
						{
							icecastLabel.setVisibility(View.GONE);
						}

						if(icecastUnderline != null)
						{
							icecastUnderline.setVisibility(View.GONE);
						}

						if (icecastTextView != null)
						{
							icecastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.VISIBLE);
						}

						if(descriptionUnderline != null)
						{
							descriptionUnderline.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(
									trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll is restored after the dialog has laid out
								// its text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionLabel != null)
						{
							descriptionLabel.setVisibility(View.GONE);
						}

						if(descriptionUnderline != null)
						{
							descriptionUnderline.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Chooses the fetch by item kind: live streams with a new URL get a metadata task,
				// a URL already marked bad shows the dialog with empty metadata, assets get an
				// asset task, and other items a stream info task.
				if(pendingItem != null)
				{
					final AudioItem item = pendingItem;

					if(item.type.isLiveStream())
					{
						if(this.isNewHtml(item.uri))
						{
							pendingItem = item;

							TrackInfoListener callback = new Audio320380MetadataListener(this, item);

							StreamMetadataTask downloader = new StreamMetadataTask(callback);
							loadTask = downloader;
							downloader.execute(new String[]{item.uri});
						}
						else
						{
							// Current Shoutcast HTML is bad.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoListener callback = new Audio320380TrackInfoListener(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							loadTask = assetTask;
							try
							{
								// A playlist folder is prefixed to the asset path; for example,
								// folder "music" and URI "a.mp3" open "music/a.mp3".
								String imageAssetPath = item.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder) )
								{
									imageAssetPath = playlistFolder + "/" + imageAssetPath;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(imageAssetPath)});
							}
							catch(IOException ioe)
							{
								// A missing asset clears the fetch state and posts the error task
								// instead of showing info.
								ioe.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if(uiHandler != null)
								{
									uiHandler.post(new Audio320380TrackInfoErrorTask(this));
								}
							}
						}
						else // Streams
						{
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							loadTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}

				}
				else
				{
					if(uiHandler != null)
					{
						uiHandler.post(new Audio320380TrackInfoErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * The share item stays only when shareMenuShown is set, and refresh only when refreshEnabled;
	 * a refresh animation deferred earlier starts once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
			{
				this.updateRefreshState();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, result);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Checks the submenu entries matching the stored modes; any repeat value other than ONE_TRACK
	 * or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if(modeMenu != null)
		{
			SubMenu subMenu = modeMenu.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int selected = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedItem = subMenu.findItem(selected);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		modeMenu = menu.findItem(R.id.repeat_mode);
		if(modeMenu != null)
		{
			SubMenu subMenu = modeMenu.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int selected = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					// Defaults to off
					default:
					case OFF:
						selected = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selected = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selected = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(selected);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String toastMessage = null;

		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Saves the scroll position before re-expanding, so refreshList can restore it
				// when the new playlist arrives.
				savePlaybackState();
				this.expandPlaylist();
				this.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				toastMessage = this.getString(R.string.no_current_track);
				Toast.makeText(Audio320380.this, toastMessage, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// Shuffle items leave handled false, so the superclass also receives them.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items are consumed only when a playlist exists; otherwise they go to the
				// superclass.
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			}

			case R.id.share:
			{
				String shareableText = "";
				// The service has a track loaded
				if (audioService != null && audioService.isPrepared())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track)))
					{
						shareableText = this.getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isShareable())
					{
						if(shareableText.length() > 0)
						{
							shareableText += " ";
						}
						shareableText += audioItem.uri;
					}
				}
				else if(playlist != null)
				{
					int audioIndex = playlist.getCurrentIndex();
					if(audioIndex != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						shareableText = this.buildShareText(audioItem);
					}
				}

				if(shareableText.length() == 0)
				{
					shareableText =
							Audio320380.this.getString(
									R.string.listening_to,
									// No name found, revert to default
									ResourceUtils.getAppName(Audio320380.this, shareTextResId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareableText);
				this.startActivity(intent);
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position and playback state every time the activity leaves the
		// foreground.
		this.savePlaybackState();


		this.retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			switch (v.getId())
			{
				// Sends play with the playlist's current index, or 0 when there is no playlist,
				// always giving player type 0.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						int startIndex = 0;
						audioService.startIndex = startIndex;
						Intent intent = new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int audioIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.
								putExtra(
										"com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
										audioIndex);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
						startService(intent);
						this.getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if(audioService != null)
					{
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop:
				{
					if(audioService != null)
					{
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev:
				{
					// Moves through the service while it plays this playlist; otherwise only the
					// local current index moves and the list is redrawn.
					if(this.isPlayingThisPlaylist())
					{
						Intent intent = new Intent(
								audioService.getPrevAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					else if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						String commandResultString = this.getString(R.string.error_no_playlist);
						Toast.makeText(this, commandResultString, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if(this.isPlayingThisPlaylist())
					{
						Intent intent = new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					else if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						String commandResultString = this.getString(R.string.error_no_playlist);
						Toast.makeText(this, commandResultString, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
					// the playlist field.
					if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						// Toggle shuffle mode
						this.setShuffleMode(
								Playlist.ShuffleMode.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						// Toggle shuffle mode off
						this.setShuffleMode(
								Playlist.ShuffleMode.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					// Cycle repeat mode: off, then a single track, then all tracks, then off again
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch(repeatMode)
					{
						case OFF:
							// Toggle repeat mode for a single track
							this.setRepeatMode(
									Playlist.RepeatMode.ONE_TRACK,
									this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							// Toggle repeat mode for all tracks
							this.setRepeatMode(
									Playlist.RepeatMode.ALL_TRACKS,
									this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							// Toggle repeat mode off
							this.setRepeatMode(
									Playlist.RepeatMode.OFF,
									this.getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}

				default:
				{
					break;
				}
			}


		}
	}

	/**
	 * String arguments resolve to this private overload, which records statusText and writes the
	 * track title view rather than the window title.
	 */
	private void setTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio320380_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		// Always returns "audio_event"; its callers drop the value.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blinker, cancels any info fetch and drops the service reference so late
		// callbacks find none.
		super.onDestroy();
		blinkTimer.stop();

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys written here must match those read in onCreate; the dialog's scroll position is
		// captured only while it is showing.
		super.onSaveInstanceState(savedInstanceState);

		if(pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status re-runs expansion, and a
		// SAVED status reloads from file with the 24-hour age limit.
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus =
					Audio320380_PlaylistManager.readStatus(Audio320380.this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the player with a start action unless a bind is already done or under way; the
		// flag stops onStart from binding twice before the connection arrives.
		if (serviceBound || serviceStarting)
		{
		}
		else
		{
			serviceStarting = true;
			Intent intent = new Intent(
					"com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and unregistered in onStop, which
		// nulls the field so the next start registers it again.
		if(audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Called before the service may have connected; without a service the seek bar is simply
		// disabled until the connection refreshes it.
		this.refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding.
		if(playlistExpandable && !Audio320380_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was started, even if it never connected, and resets both flags
		// so onStart binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops cached views so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		this.stopRefreshState();
	}

	/**
	 * Reuses one Toast so repeated mode toggles replace its text rather than queueing new toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the refresh action view when the menu item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshState()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshState()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int textColor)
	{
		// A header color of -1 leaves the control bar background as it is; the text color goes to
		// applyThemeColors, where -1 selects theme colors.
		if(headerColor != -1)
		{
			toolbarColor = headerColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty and appends the URI
	 * when shareable; for example, "Song" with artist "Band" and year "1999" gives "Song (Band,
	 * 1999)". An untitled item gives just its URI, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareableText = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean needAlbum = album != null && album.length() > 0;
				boolean needArtist = artist != null && artist.length() > 0;
				boolean needYear = year != null && year.length() > 0;

				if (needAlbum || needArtist || needYear)
				{
					shareableText += name + " (";

					if (needAlbum)
					{
						shareableText += album;
						if (needArtist)
						{
							shareableText += ", " + artist;
						}
						if (needYear)
						{
							shareableText += ", " + year;
						}
					}
					else if (needArtist)
					{
						shareableText += artist;
						if (needYear)
						{
							shareableText += ", " + year;
						}
					}
					else if (needYear)
					{
						shareableText += year;
					}

					shareableText += ")";
				}
				else
				{
					shareableText += name;
				}

				if(item.isShareable())
				{
					if(shareableText.length() > 0)
					{
						shareableText += " ";
					}
					shareableText += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					shareableText = item.uri;
				}
			}
		}

		String text = this.getString(
						R.string.listening_to,
							shareableText);
		return text;
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than the given age; the answer
	 * arrives as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylistFromFile(long allowCacheAge)
	{
		Intent intent = new Intent(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.LOAD",
				null,
				this,
				Audio320380_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320380_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", allowCacheAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320380.PlaylistManager.action.SAVE",
				null,
				this,
				Audio320380_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320380_playlist.json");
		// The playlist is placed in the manager's static slot before the service starts, so the
		// save finds it there.
		Audio320380_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
