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

public class Audio320422 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;

	/**
	 * Managed dialog id passed to showDialog and removeDialog; onCreateDialog builds the info
	 * dialog once and onPrepareDialog fills it from the trackInfo fields each time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG_TAG = 2;

	/**
	 * Managed dialog id of the indeterminate progress dialog. Preparing this dialog in
	 * onPrepareDialog is what starts the track info task, so showing it with pendingItem set
	 * begins the fetch.
	 */
	private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG_TAG = 3;

	/**
	 * Group ids for the context menu. Each entry added in onCreateContextMenu uses one of these as
	 * its group and the playlist index as its item id, and onContextItemSelected switches on the
	 * group, so the values must stay distinct from each other.
	 */
	private static final int CONTEXTMENU_GROUPID_RINGTONE = 1;

	private static final int CONTEXTMENU_GROUPID_NOTIFICATION = 2;

	private static final int CONTEXTMENU_GROUPID_ALARM = 3;

	private static final int CONTEXTMENU_GROUPID_SHARE = 4;

	private static final int CONTEXTMENU_GROUPID_TRACK_INFO = 6;

	private static final int CONTEXTMENU_GROUPID_DOWNLOAD_AND_PLAY = 11;

	private static final int CONTEXTMENU_GROUPID_DOWNLOAD = 12;

	private static final int CONTEXTMENU_GROUPID_CANCEL_DOWNLOAD = 13;

	private static final int CONTEXTMENU_GROUPID_PLAY = 14;

	private static final int CONTEXTMENU_GROUPID_REPEAT = 15;

	private static final int CONTEXTMENU_GROUPID_PAUSE = 16;

	private static final int CONTEXTMENU_GROUPID_STOP = 17;

	/**
	 * This action is for user-initiated retries (i.e., from context menu).
	 */
	private static final int CONTEXTMENU_GROUPID_RETRY = 18;

	private static final int CONTEXTMENU_GROUPID_DELETE_CACHE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * ringtone request. It travels through startActivityForResult, not through the permission
	 * request that uses the REQUEST_CODE_* values.
	 */
	private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Request codes for the storage permission request, one per sound type;
	 * requestStoragePermissionThenSet and onRequestPermissionsResult each map them to the
	 * RingtoneManager type of the same sound.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;

	private static final int REQUEST_CODE_NOTIFICATION = 2;

	private static final int REQUEST_CODE_ALARM = 3;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private boolean retainingConfig;

	/**
	 * Resource id of the app name, looked up once in onCreate while it is still -1; share text
	 * falls back to the listening_to string with this name when nothing else describes the track.
	 */
	int appId = -1;

	/**
	 * The activity's playlist. It can be swapped for the service's own instance when the two match
	 * (see playerConnection) or for the manager's result on load or expand, so code should read
	 * the field each time rather than keep an older reference.
	 */
	private Playlist playlist;

	protected RecyclerView playlistView;

	protected LinearLayoutManager layoutManager;

	private int swatchColor;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * True when the track resource arrays need the playlist manager to expand them; it decides
	 * whether onStop saves, onRestart reloads or expands, and the menu keeps a refresh item. Saved
	 * and restored across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved for
	 * recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available;
	 * onCreate clears it, and refreshPlaylistView or the service connection consumes it.
	 */
	private boolean refreshPending;

	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Refresh item found in onCreateOptionsMenu; null before the menu exists or when refresh is
	 * removed, which is why updateRefreshVisibility may have to defer its progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
	 * starts it, and stopProgressPending clears it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True while the info dialog should show content; its OK button and cancel clear it, and it is
	 * saved so the dialog's text can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the texts shown in the info dialog; a null or empty one hides its
	 * heading, divider and text, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is saved as a parcelable, and a non-null value after
	 * recreation counts as restoring track info in onCreate.
	 */
	AudioItem pendingItem;

	/**
	 * Running track info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when a fetch finishes.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Stream uri that isNewBadHtml compares against: an equal live stream uri skips the metadata
	 * fetch and shows the item with empty metadata. Volatile, so a write from another thread is
	 * seen by the UI thread; saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its children and do nothing while it is null.
	 */
	private View trackInfoView;

	private TrackInfoTask infoTask;

	/**
	 * Ringtone request waiting on the user or on a permission answer; -1 when none. It is set
	 * before any dialog or permission prompt, because the answer arrives later in a separate
	 * callback, and reset on decline, cancel or completion.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Despite its name this holds the playlist index of the track to set, as passed from the
	 * context menu; it is used as the first argument to setAsRingtone.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Seek bar whose max is the track duration and whose progress is the player position, both in
	 * the units the service reports; refreshPlayerUi looks it up again each time and onStop drops
	 * it.
	 */
	private SeekBar seekBar;

	/**
	 * Created once and reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next buttons, the time texts, the title and active
	 * mode indicators; applyToolbarTheme replaces it from the theme or the swatch.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Dimmer tint for inactive mode indicators (shuffle off, repeat off); applyToolbarTheme
	 * derives it from toolbarTint.
	 */
	private int controlTint = 0xDFFFFFFF;

	/**
	 * True from onServiceConnected until onStop or a disconnect; when false, playTrackAt binds
	 * instead of refreshing the UI.
	 */
	private boolean serviceBound = false;

	/**
	 * Marks a player bind that has been requested but not yet undone, so onStart does not bind
	 * twice and onStop still unbinds when the connection has not arrived yet.
	 */
	private boolean serviceStarting = false;

	/**
	 * Feature switches for the context menu: each one gates adding its entry in
	 * onCreateContextMenu and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = false;

	/**
	 * When true the share item is kept and shown as a toolbar action; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = false;

	/**
	 * Visibility the blinker gives the current time on its next tick; it flips every tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the thread that builds the activity, the main thread, so runnables posted from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Set when the player connection arrives and nulled only in onDestroy, so it can outlive an
	 * unbind; since binding is asynchronous, nearly every use checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * Each receiver is registered in onStart only while its field is null and unregistered and
	 * nulled in onStop, which keeps it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Callbacks for the player bind. On connect it reconciles playlists: a service with no or an
	 * empty playlist gets ours, a matching one replaces ours so both share one instance, and a
	 * different one is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service instance, so later calls go straight to
			// it.
			Audio320422.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio320422.this.serviceBound = true;

			// Refreshing first shows the service's current position, title and buttons before any
			// playlist change.
			Audio320422.this.refreshPlayerUi();

			// A service already paused when the connection arrives starts the blinking current
			// time at once.
			if (Audio320422.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (Audio320422.this.blinker != null)
				{
					Audio320422.this.blinker.start();
				}
			}

			if (Audio320422.this.playlist != null && Audio320422.this.audioService != null)
			{
				final Playlist servicePlaylist = Audio320422.this.audioService.getPlaylist();
				// A null or empty service playlist counts as free to take ours.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// AudioService has no playlist, so copy ours to it.
					Audio320422.this.audioService.setPlaylist(Audio320422.this.playlist);
					// As after each setPlaylist in this class, startIndex is put back to 0 and
					// auto play is turned off.
					Audio320422.this.audioService.startIndex = 0;

					Audio320422.this.audioService.setAutoPlay(false);
				}
				else
				{
					// When the service plays a different playlist nothing is copied, so the other
					// screen's playback is left as is.
					if (Audio320422.this.playlist.matches(servicePlaylist))
					{
						// Use the AudioService's instance of the playlist and refresh the view.
						Audio320422.this.playlist = servicePlaylist;
						Audio320422.this.audioService.startIndex = 0;

						Audio320422.this.audioService.setAutoPlay(false);

						// The adapter is pointed at the same instance so the rows follow the
						// service's current item.
						final PlaylistAdapter adapter = (PlaylistAdapter)Audio320422.this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh that was waiting for the connection starts track 0 here and is then
				// cleared.
				if (Audio320422.this.refreshPending)
				{
					Audio320422.this.playTrackAt(0);
					Audio320422.this.refreshPending = false;
				}
			}

			Audio320422.this.updateModeIndicators();
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio320422.this.serviceBound = false;
		}
	};

	/**
	 * Callbacks for the cache bind. On connect the cache data file is queued with the service and
	 * a CacheSyncTask is started to reconcile each item's cache state with the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			Audio320422.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio320422.this.cacheServiceBound = true;

			// The file name is queued before the sync task runs, so the task reads item states
			// after it.
			Audio320422.this.cacheService.queueFile("Audio320422_cache.dat");
			Audio320422.this.cacheTask = new CacheSyncTask();
			// The task reads the playlist and services through this field in doInBackground, so it
			// must be set before execute.
			Audio320422.this.cacheTask.activity = Audio320422.this;
			Audio320422.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio320422.this.cacheServiceBound = false;
			Audio320422.this.infoTask = null;
		}
	};

	/**
	 * Ticks while playback is paused, flipping the current time between visible and invisible;
	 * Preparing, Playing and Stopped stop it and make the time visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio320422.this.currentTimeView != null)
			{
				Audio320422.this.currentTimeView.setVisibility(Audio320422.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
				Audio320422.this.blinkOn = !Audio320422.this.blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and current time to the service position, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends by itself once playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio320422.this.audioService != null)
			{
				if (Audio320422.this.seekBar != null)
				{
					final int currentPosition = Audio320422.this.audioService.getPosition();
					// A position of -1 means none is known; the text then shows 0:00.
					if (currentPosition != -1)
					{
						Audio320422.this.seekBar.setProgress(currentPosition);
						Audio320422.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						Audio320422.this.seekBar.setProgress(currentPosition);
						Audio320422.this.setCurrentTimeText("0:00");
					}
					// The repost is on the seek bar, so it only runs while the bar is attached to
					// a window.
					if (Audio320422.this.audioService.isPlaying())
					{
						Audio320422.this.seekBar.postDelayed(Audio320422.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track and wraps it in the listening_to string. With a title it
	 * is the title plus album, artist and year in parentheses, keeping only the non-empty parts,
	 * then the uri if the item is shareable; without a title it is the uri; with neither the name
	 * is empty. Example: title Song, no album, artist A, year 1999 gives Song (A, 1999).
	 */
	private String describeTrack(final AudioItem trackItem)
	{
		String name = "";
		if (trackItem != null)
		{
			if (trackItem.title != null && trackItem.title.length() > 0)
			{
				final String album = trackItem.album;
				final String artist = trackItem.artist;
				final String year = trackItem.year;

				final boolean hasAlb = album != null && album.length() > 0;
				final boolean hasArt = artist != null && artist.length() > 0;
				final boolean hasYr = year != null && year.length() > 0;

				name = trackItem.title;
				// Parentheses are added only when at least one of album, artist and year is
				// present; otherwise the title stands alone.
				if (hasAlb || hasArt || hasYr)
				{
					name += " (";
					if (hasAlb)
					{
						name += album;
						if (hasArt)
						{
							name += ", " + artist;
						}
						if (hasYr)
						{
							name += ", " + year;
						}
					}
					else if (hasArt)
					{
						name += artist;
						if (hasYr)
						{
							name += ", " + year;
						}
					}
					else if (hasYr)
					{
						name += year;
					}

					name += ")";
				}

				// A shareable item also appends its uri, after a space.
				if (trackItem.isShareable())
				{
					if (name.length() > 0)
					{
						name += " ";
					}
					name += trackItem.uri;
				}
			}
			else if (trackItem.uri != null && trackItem.uri.length() > 0)
			{
				name = trackItem.uri;
			}
		}

		// The name, even when empty, is formatted into the listening_to resource.
		final String listeningTo = this.getString(R.string.listening_to, name);

		return listeningTo;
	}

	/**
	 * Sets a track as a system sound once external storage write permission is held. The request
	 * is stored first, because a permission answer arrives later in onRequestPermissionsResult,
	 * which reads pendingRingtoneType. Without the permission it asks, after a rationale dialog
	 * when the system wants one, and returns; with it, setAsRingtone runs at once with the
	 * RingtoneManager type matching requestCode.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int ringtoneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK requests the permission with the stored code; cancel, back
			// or any other button clears the pending request so no later answer acts on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why the permission is needed before asking again.

				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case android.content.DialogInterface.BUTTON_NEGATIVE:
								{
									Audio320422.this.pendingRequestCode = -1;
									Audio320422.this.pendingRingtoneType = -1;
									break;
								}

								case android.content.DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio320422.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio320422.this.pendingRequestCode);
									break;
								}

								default:
								{
									Audio320422.this.pendingRequestCode = -1;
									Audio320422.this.pendingRingtoneType = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							Audio320422.this.pendingRequestCode = -1;
							Audio320422.this.pendingRingtoneType = -1;
						}
					});
			}
			else
			{
				// No rationale needed: ask directly, and the answer arrives in
				// onRequestPermissionsResult under requestCode.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}

		// We have the correct permission, so go ahead and set the ringtone, etc.
		switch (requestCode)
		{
			// An unknown requestCode matches no case and only clears the pending request below.
			case REQUEST_CODE_RINGTONE:
			{
				this.setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_CODE_NOTIFICATION:
			{
				this.setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_CODE_ALARM:
			{
				this.setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Cleared on the path that acted at once; the prompt paths clear it in their own
		// callbacks.
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Tapping a row plays that track; a negative position is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		this.playTrackAt(position);
		this.getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Updates an existing toast or creates a new toast with the specified message, and then immediately shows it.
	 *
	 * @param message The message to show.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Asks, in a confirm dialog, whether to open the system screen that grants permission to
	 * modify system settings. The pending code and index are stored first; onActivityResult then
	 * checks canWriteSettings and continues to the storage permission step, or drops the request
	 * when the permission is still missing.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;

		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case android.content.DialogInterface.BUTTON_NEGATIVE:
						{
							Audio320422.this.pendingRequestCode = -1;
							Audio320422.this.pendingRingtoneType = -1;
							break;
						}

						case android.content.DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system screen where the user can allow this app to modify system settings.
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
							Audio320422.this.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);

							break;
						}

						default:
						{
							Audio320422.this.pendingRequestCode = -1;
							Audio320422.this.pendingRingtoneType = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Audio320422.this.pendingRequestCode = -1;
					Audio320422.this.pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Plays the track at position by handing our playlist to the service and sending its play
	 * action with the index as TRACK_INDEX. The playlist's current index moves even when nothing
	 * is played, which happens when the adapter has no item there or no service is connected. An
	 * unbound service is bound with the same intent; a bound one just refreshes the UI.
	 */
	private void playTrackAt(final int position)
	{
		if (this.playlist != null)
		{
			// The local pointer moves first so the rows show the chosen track even before playback
			// starts.
			this.playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);

				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
				this.startService(intent);

				// Dropping the cached title view makes refreshPlayerUi set the title from the
				// service's now playing text.
				this.trackTitleView = null;
				if (this.serviceBound == false)
				{
					this.serviceStarting = true;
					this.bindService(intent, Audio320422.this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Brings the cache state of each playlist item in line with the player and the cached files.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(). doInBackground reads the activity's playlist and services
		 * once, from a worker thread.
		 */
		Audio320422 activity;

		/**
		 * Runs on a worker thread and reads the activity's fields once at the start. With a
		 * player, each item's cache entry is matched to playback: a saved entry whose file is gone
		 * loses its saved flag, queued items are downloaded when auto download is allowed, playing
		 * or streaming marks on other items become STOPPED, and the current track of the playing
		 * playlist takes the player's state. Without a player only the missing-file check runs.
		 * Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist playlist = this.activity.playlist;
			final AudioCacheService cache = this.activity.cacheService;
			final AudioService player = this.activity.audioService;
			boolean shouldRefresh = false;

			if (playlist != null && cache != null)
			{
				// Both flags are read once per run so every item is judged under the same network
				// conditions.
				final boolean canUseCache = NetworkUtils.isCacheAvailable();
				final boolean shouldAutoDownload = NetworkUtils.isDownloadAllowed();

				if (player != null)
				{
					final boolean playingPlaylist = playlist.matches(player.getPlaylist());

					// When another playlist is playing, an empty item is compared instead, so no
					// row counts as current.
					final AudioItem playingTrack = playingPlaylist ? player.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					// isCancelled is checked each step so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						final String from = item.uri;
						// matched marks the row the player is on.
						final boolean matched = item.matches(playingTrack);

						if (cache.containsItem(from))
						{
							// Only items the cache service already knows are updated; unknown uris
							// skip straight to the current-track step.
							final CacheItem cacheItem = cache.getItem(from);
							// The cached flag is dropped when the cache may be used and the file
							// for this uri is gone, for example deleted from storage.
							if (cacheItem.saved && canUseCache && this.activity.cacheFileExists(from) == false)
							{
								cache.setSaved(from, false);
								shouldRefresh = true;
							}

							final CacheItem.CacheState state = cacheItem.state;

							// Only cacheable, non-live items are queued for download here.
							if (shouldAutoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && item.type.isLiveStream() == false)
								{
									cache.download(item.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (playingPlaylist == false || matched == false))
							{
								// A playing or streaming mark left on a track that is not the
								// current one of the playing playlist is reset to STOPPED.
								cache.setStatus(from, CacheItem.CacheState.STOPPED);
								shouldRefresh = true;
							}
						}

						// The current track of the playing playlist takes STREAMING, PLAYING or
						// PAUSED from the player; a stopped player leaves its state unchanged.
						if (playingPlaylist && matched)
						{
							if (player.isPlaying())
							{
								if (player.isStreaming())
								{
									cache.setStatus(from, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cache.setStatus(from, CacheItem.CacheState.PLAYING);
								}
								shouldRefresh = true;
							}
							else if (player.isPaused())
							{
								cache.setStatus(from, CacheItem.CacheState.PAUSED);
								shouldRefresh = true;
							}
						}
					}
				}
				else
				{
					final int count = playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						final String from = item.uri;

						if (cache.containsItem(from)
							&& cache.getItem(from).saved
							&& canUseCache && this.activity.cacheFileExists(from) == false)
						{
							cache.setSaved(from, false);
							shouldRefresh = true;
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				final AudioCacheService service = this.activity.cacheService;
			}

			// The Boolean is boxed into the Object result that onPostExecute unboxes.
			return shouldRefresh;
		}

		/**
		 * Runs on the UI thread; when the task was not cancelled and something changed, it redraws
		 * all rows.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			final boolean refresh = (Boolean)result;
			if (isCancelled() == false)
			{
				if (refresh)
				{
					if (this.activity.playlistView != null)
					{
						final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Started when the cache service connects and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Returns audio_event: the type name in lower case plus the _event suffix.
	 */
	private static String getAnalyticsEventName()
	{
		String name = "Audio";
		name = name.toLowerCase();
		name += "_event";

		return name;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts in setAsRingtone; any
	 * other value throws IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSetTypeName(final int type)
	{
		final int resId;

		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return this.getString(resId);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can be saved and
	 * restored. The view is looked up once and cached until onStop or playTrackAt drops it.
	 */
	private void setTrackTitle(final String title)
	{
		this.statusText = title;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle; the cached view is also the one the blinker toggles and
	 * the state handlers make visible again.
	 */
	private void setCurrentTimeText(final String currentTime)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Same lazy lookup for the total time text, which refreshPlayerUi fills with the track
	 * duration.
	 */
	private void setTotalTimeText(final String totalTime)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * after expanding. The expander carries the current shuffle and repeat modes and this class's
	 * name and is handed over through the manager's static setter before the intent is sent.
	 * PlaylistManagerReceiver handles the expanded result; meanwhile the refresh item shows
	 * progress.
	 */
	private void launchPlaylistExpand()
	{
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio320422_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320422/playlist_800052_703316_320422";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();

		// The manager reads the expander through its static field, so it must be set before
		// startService.
		Audio320422_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320422_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320422_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320422_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320422_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320422_playlist.json");
		// The file name matches the one loadPlaylist and savePlaylist use, so the next load finds
		// the expanded playlist.
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// Shows progress now, or on menu creation if the menu is not built yet.
		this.updateRefreshVisibility();
	}

	/**
	 * Points the list at the current playlist, creating the adapter the first time, and scrolls to
	 * the row savePlaylistState stored. With a pending refresh and both playlist and service
	 * present, track 0 is played only if the service is stopped, or paused on another playlist;
	 * the pending flag is cleared whenever this check runs.
	 */
	private void refreshPlaylistView()
	{
		if (this.playlistView == null)
		{
			return;
		}

		if (this.playlistView.getAdapter() == null)
		{
			// Create the view.
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, Audio320422.this.playlist, R.layout.audio_list_row_audio320422));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(Audio320422.this.playlist);
			}
		}

		// getPreferences is private to this activity, separate from the file getPrefs uses for
		// modes.
		final SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
		if (p != null)
		{
			final int listIndex = p.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// A service that is playing, or paused on this same playlist, is left alone.
		if (this.refreshPending && this.playlist != null && this.audioService != null)
		{
			final boolean playingThis = this.playlist.matches(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && playingThis == false))
			{
				this.playTrackAt(0);
			}
			this.refreshPending = false;
		}
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences it is
	 * not tied to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with SEQUENTIAL when none is stored; the playlist and service
	 * fallbacks apply only if getPrefs returns null. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		final SharedPreferences p = this.getPrefs();
		final Playlist.ShuffleMode shuffleMode = p != null ? Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				return this.audioService.getShuffleMode();
			}
			else
			{
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		else
		{
			return shuffleMode;
		}
	}

	/**
	 * Same order as getShuffleMode: stored REPEAT_MODE, else OFF, with the playlist and service
	 * fallbacks only when there are no preferences; an unknown stored name throws from valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		final SharedPreferences p = this.getPrefs();
		final Playlist.RepeatMode repeatMode = p != null ? Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				return this.audioService.getRepeatMode();
			}
			else
			{
				return Playlist.RepeatMode.OFF;
			}
		}
		else
		{
			return repeatMode;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is) and, with a playlist, its playback state
	 * name and current index in this activity's preferences. Runs on pause and before a refresh;
	 * nothing is stored while layoutManager is null. refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistState()
	{
		// Remember where we are in the list.
		if (this.layoutManager != null)
		{
			// Example: a list scrolled so that row 4 is cut off at the top and row 5 is whole
			// stores 5.
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
			{
				// No item is completely visible.
				firstItem = 0;
			}

			final SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
			if (p != null)
			{
				final SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putInt("listIndex", firstItem);

					if (this.playlist != null)
					{
						e.putString("playerState", this.playlist.playbackState.name());
						e.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the next step.
					e.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is set and holds a playlist matching ours; it gates the player
	 * receiver, the seek bar, and whether prev and next go to the service.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible: pause when playback is in progress on this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean playbackInProgress)
	{
		final boolean state = playbackInProgress && this.isPlayingThisPlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (state)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (state)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and takes the toolbar tint to look active; SEQUENTIAL and any
	 * other mode show the shuffle icon with the inactive control tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			final int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.controlTint;
					break;
				}

				case SHUFFLE:
				{
					color = this.toolbarTint;
					break;
				}

				default:
				{
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * toolbar tint, and ALL_TRACKS the repeat icon ending with the toolbar tint, since the filter
	 * set after the switch is the one that stays.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			final int color;
			switch (mode)
			{
				case OFF:
				{
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.controlTint;
					break;
				}

				case ONE_TRACK:
				{
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.toolbarTint;
					break;
				}

				case ALL_TRACKS:
				{
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.toolbarTint;
					break;
				}

				default:
				{
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			// Applies to OFF, ONE_TRACK and ALL_TRACKS; the default case has already returned with
			// its own filter.
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes through the getters, so the indicators show what is stored rather than what
	 * the playlist holds.
	 */
	private void updateModeIndicators()
	{
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Sets the mode on our playlist and on the service's, reshuffling on SHUFFLE, then updates the
	 * indicator, stores the name under PLAYLIST_MODE and shows the toast when one is given. Our
	 * playlist is always reshuffled on SHUFFLE; a matching service playlist is not touched twice,
	 * which keeps a shared instance from being shuffled again.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		// Without a service or a service playlist only our playlist changes.
		final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only reshuffle the service's playlist when it differs from this activity's playlist.
				final boolean playlistsHaveChanges = this.playlist != null ? servicePlaylist.matches(this.playlist) == false : true;
				if (playlistsHaveChanges)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);

		// A null or empty toastMessage stores the mode without any toast, as the menu items use
		// it.
		final SharedPreferences p = this.getPrefs();
		if (p != null)
		{
			final SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				this.showToast(toastMessage);
			}
		}
	}

	/**
	 * Pushes the mode to the service and to our playlist, updates the indicator, stores it under
	 * REPEAT_MODE and shows the toast when one is given; a null or empty message shows none.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);

		final SharedPreferences p = this.getPrefs();
		if (p != null)
		{
			final SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				this.showToast(toastMessage);
			}
		}
	}

	/**
	 * Shows a dialog with the given message; both buttons report to the same click listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Callers tell OK from Cancel by the which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE;
		// dismissing with back goes to cancelListener instead.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(getString(android.R.string.ok), listener)
			.setNegativeButton(getString(android.R.string.cancel), listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * False for a null or empty uri or while no cache service is set; otherwise checks whether a
	 * file exists at the path the service gives for that uri.
	 */
	private boolean cacheFileExists(final String from)
	{
		return this.cacheService != null && from != null && from.length() > 0 && new File(this.cacheService.getPath(from)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
	 * the service holds a different playlist object, the new one is taken only when it matches;
	 * the current index is then carried over, or found again by item and then by uri when the
	 * service's index no longer points at its current item, and the playback state is copied. A
	 * service without a playlist just gets the new one.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (servicePlaylist != this.playlist)
				{
					if (servicePlaylist.matches(newPlaylist) == false)
					{
						return;
					}

					// Keep the track that the service is on as the current track of the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 3 still pointing at the item the service plays keeps
					// 3; if that item moved, the new playlist is searched for it by item, then by
					// uri.
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()) == false)
					{
						final AudioItem current = this.audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the service already holds this very
				// playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached both when the service had no playlist and after a match; a mismatch returned
			// above without handing anything over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * index is a playlist index and type a RingtoneManager type. The checks run in order, external
	 * storage mounted, playlist present, item at the index, not a live stream, and for ringtones a
	 * phone radio, and each failure shows a long toast and stops. On success SetRingtoneService is
	 * started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int index, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (item != null)
				{
					// Live streams are refused, with the sound type named in the message.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need a phone radio; notification and alarm sounds are allowed
					// without one.
					if (this.hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item travels as an extra, so the service works on its own copy of the
					// data.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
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
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio320422_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the music control buttons by view id. Play hands over the playlist and plays its
	 * current index, or 0 without a playlist; pause and stop only send their action. Prev and next
	 * go to the service only when it plays this playlist, otherwise they move the local current
	 * index and redraw the rows. Shuffle toggles between its two modes and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}

		final int id = view.getId();
		if (id == R.id.play)
		{
			// Without a connected service the play button does nothing.
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;

				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// PLAYER_TYPE is sent with the same value onStart uses in its bind intent.
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				this.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Only a service playing this playlist gets the prev action, so pressing prev here
			// never moves another screen's playback.
			if (this.isPlayingThisPlaylist())
			{
				this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				// Only the local pointer moves; nothing plays until play is pressed.
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingThisPlaylist())
			{
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Example: ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs toast.
			switch (this.getRepeatMode())
			{
				case OFF:
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
	 * Inflates the music controls into their stub, wires the buttons, sets up the list, restores
	 * saved state, then obtains the playlist. With the manager idle, an expandable playlist is
	 * loaded in the background and any other one is built from resources at once; with the manager
	 * busy, only the flags are set and refresh progress resumes while it is expanding.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio320422_activity_title);

		// The stub is replaced by the inflated layout, so later lookups find the controls by their
		// own ids.
		final ViewStub viewStub = ((ViewStub)this.findViewById(R.id.music_controls));
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated root already has instead of giving it a new
			// one.
			viewStub.setInflatedId(View.NO_ID);
			final View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain this list, since playlistView is used without a null check.
		this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// appId is looked up only once per instance.
		if (this.appId == -1)
		{
			this.appId = ResourceUtils.getAppNameResId(this);
		}

		// True when a track info dialog was showing or being fetched.
		boolean restoringTrackInfo;
		// Keys here must match the ones onSaveInstanceState writes; a saved pendingItem also
		// counts as restoring track info.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown right away, before the service connects.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// A new instance starts without a pending refresh.
		this.refreshPending = false;

		// While the manager is loading, no second load is started; its result arrives through
		// PlaylistManagerReceiver.
		if (Audio320422_PlaylistManager.isLoading(this) == false)
		{
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio320422_track_types, R.array.Audio320422_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Load the playlist from the playlist manager. Actual loading will happen in a separate thread.
				final long maxAgeMillis = this.showingTrackInfo == false && restoringTrackInfo == false ? 86400000L : 0L;
				// The age passed is 86400000 ms, one day, or 0 while track info is being restored.
				this.loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable: the arrays are read directly and the list is filled without any
				// background work.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320422/playlist_800052_703316_320422";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio320422_track_files,
						R.array.Audio320422_track_titles,
						R.array.Audio320422_track_descriptions,
						R.array.Audio320422_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.className = this.getClass().getName();

				this.playlist = resourceExpander.build();

				this.refreshPlaylistView();
			}
		}
		else
		{
			// A fresh start recomputes both flags; after recreation the saved values stand.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio320422_track_types, R.array.Audio320422_track_files);
			}

			// An expand still running from before recreation shows its progress again.
			if (Audio320422_PlaylistManager.isExpanding(this))
			{
				this.updateRefreshVisibility();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 takes the tints from the toolbar theme until a swatch arrives.
		this.applyToolbarTheme(-1);
	}

	/**
	 * Removes share unless showShareAction and refresh unless needRefreshAction. Keeping
	 * refreshMenuItem lets updateRefreshVisibility expand it later, and progress requested before
	 * the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// A kept share item is shown as an always-visible action with the share icon.
		if (this.showShareAction)
		{
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without refresh the item is dropped and refreshMenuItem nulled, so
		// updateRefreshVisibility can only defer.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.updateRefreshVisibility();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu. Shuffle items return false after changing the mode, so super also
	 * sees them; repeat items act only with a playlist. Share, stop, refresh and the current-track
	 * item are consumed here; anything not consumed goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// No toast here, unlike the indicator button; the checked menu entry shows the mode
			// instead.
			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			// Without a playlist the repeat mode is not changed and the item falls through to
			// super.
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			// Share text comes from the prepared service's now playing text and current shareable
			// uri, else from the current playlist item, else from the app name.
			case R.id.share:
			{
				String description = "";

				// The no_track placeholder is never used as a title in the share text.
				if (this.audioService != null && this.audioService.isPrepared())
				{
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(this.getString(R.string.no_track)) == false)
					{
						description = this.getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null)
					{
						// The uri is appended after a space when the text already has content.
						if (currentItem.isShareable())
						{
							if (description.length() > 0)
							{
								description += " ";
							}
							description += currentItem.uri;
						}
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					description = this.describeTrack(this.playlist.getCurrentItem());
				}

				// Fallback when neither the service nor the playlist gave any text.
				if (description.length() == 0)
				{
					description = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.appId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);

				this.startActivity(intent);
				result = true;
				break;
			}

			// The stop item is consumed even without a service, so super never sees it.
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				result = true;
				break;
			}

			// The list position is saved before expanding, so the refreshed list can scroll back
			// to it.
			case R.id.refresh:
			{
				this.savePlaylistState();
				this.launchPlaylistExpand();

				this.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();

				result = true;
				break;
			}

			// This screen has no jump to the current track; it only reports that.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			default:
			{
				result = false;
				break;
			}
		}

		// Consumed items stop here; others continue to super.
		if (result)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu opens, checks the shuffle and repeat submenu entries matching the stored
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				final MenuItem shuffleModeMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null)
				{
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();

				int resId = R.id.repeat_mode_off;

				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				final MenuItem repeatModeMenuItem = subMenu.findItem(resId);
				if (repeatModeMenuItem != null)
				{
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list position and playlist state on every pause so the next onCreate can scroll
	 * back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		this.savePlaylistState();

		this.retainingConfig = false;
	}

	/**
	 * Stops blinking, cancels any track info task and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.blinker.stop();

		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
	}

	/**
	 * Builds the two managed dialogs once each; their content is filled in onPrepareDialog every
	 * time they are shown. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG_TAG:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							Audio320422.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							Audio320422.this.showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;
			}

			case GETTING_TRACK_INFO_PROGRESS_DIALOG_TAG:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						if (Audio320422.this.pendingTask != null)
						{
							Audio320422.this.pendingTask.cancel(true);
							Audio320422.this.pendingTask = null;
							Audio320422.this.pendingItem = null;

							Audio320422.this.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_TAG);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For the info dialog, each field gets its text and an empty field hides its heading, divider
	 * and text. For the progress dialog, preparing it starts the fetch for pendingItem: stream
	 * metadata for a new live uri, an asset descriptor for asset tracks, StreamInfoTask for other
	 * tracks, and an error task when there is no pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG_TAG:
			{
				// trackInfoView exists only after onCreateDialog; with showingTrackInfo false the
				// old content is left as is.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					final TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleTextView.setText(this.trackInfoTitle);
						}
						else
						{
							titleTextView.setText(this.getString(R.string.track_has_no_title));
						}
					}

					final View artHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artLineView = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description all use the same rule:
					// non-empty text shows the three views, otherwise all three are gone.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artHeadingView != null)
						{
							artHeadingView.setVisibility(View.VISIBLE);
						}
						if (artLineView != null)
						{
							artLineView.setVisibility(View.VISIBLE);
						}
						if (artTextView != null)
						{
							artTextView.setText(this.trackInfoArtist);
							artTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artHeadingView != null)
						{
							artHeadingView.setVisibility(View.GONE);
						}
						if (artLineView != null)
						{
							artLineView.setVisibility(View.GONE);
						}
						if (artTextView != null)
						{
							artTextView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the scroll view has been laid out.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Audio320422.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Runs every time the progress dialog is shown, including after recreation when a
			// saved pendingItem was restored.
			case GETTING_TRACK_INFO_PROGRESS_DIALOG_TAG:
			{
				final AudioItem trackItem = this.pendingItem;
				if (trackItem != null)
				{
					// Live streams read stream metadata from the uri instead of file tags.
					if (trackItem.type.isLiveStream())
					{
						if (this.isNewBadHtml(trackItem.uri))
						{
							this.pendingItem = trackItem;

							final TrackInfoListener streamListener = new Audio320422MetadataListener(this, trackItem);

							final StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
							this.pendingTask = streamTask;
							streamTask.execute(new String[] { trackItem.uri });
							break;
						}

						// Stream metadata for this URL was already attempted; show what is known.
						this.showTrackInfo(trackItem, TrackMetadata.empty());
						break;
					}

					// pendingItem is kept while the task runs, so it can be saved and the fetch
					// restarted after recreation.
					this.pendingItem = trackItem;

					final TrackInfoListener listener = new Audio320422TrackInfoListener(this, trackItem);

					// Asset tracks are read through an AssetFileDescriptor; other non-live tracks
					// are read by uri with StreamInfoTask.
					if (trackItem.isAsset())
					{
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.pendingTask = assetTask;
						try
						{
							final String filePath = trackItem.uri;
							final String folderName = this.playlist != null ? this.playlist.folder : null;
							// Assets sit under the playlist folder when it is set and non-empty:
							// folder x and file a.mp3 open x/a.mp3; otherwise the uri is the asset
							// path.
							final String relativeFilePath = folderName != null && "".equals(folderName) == false ? folderName + "/" + filePath : filePath;

							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(relativeFilePath) });
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();

							this.pendingTask = null;
							this.pendingItem = null;

							if (this.handler != null)
							{
								this.handler.post(new Audio320422ShowTrackInfoTask(this, trackItem));
							}
						}
						break;
					}

					// Tracks that are neither live nor assets are read by uri.
					final StreamInfoTask fileTask = new StreamInfoTask(listener);
					this.pendingTask = fileTask;
					fileTask.execute(new String[] { trackItem.uri });
					break;
				}

				// No pendingItem: an error task is posted to the handler so it runs after this
				// callback returns.
				if (this.handler != null)
				{
					this.handler.post(new Audio320422TrackInfoErrorTask(this));
				}
				break;
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; it does not change lastBadHtml.
	 */
	private boolean isNewBadHtml(final String newHtml)
	{
		if (newHtml != null)
		{
			if (newHtml.equals(this.lastBadHtml) == false)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when a fetch finishes. It clears the pending state at once, then on the UI thread
	 * removes the progress dialog, fills the info fields and shows the info dialog. With real
	 * metadata the title gains the song title and the shoutcast block lists status, listeners,
	 * peak, maximum and bitrate; otherwise only the item's title shows. Artist, album and year are
	 * emptied and the scroll resets.
	 */
	void showTrackInfo(final AudioItem currentItem, final TrackMetadata trackInfo)
	{
		// The task has finished, so get ready for another track info request.

		this.pendingTask = null;
		this.pendingItem = null;

		final Handler handler = Audio320422.this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio320422.this.removeDialog(Audio320422.GETTING_TRACK_INFO_PROGRESS_DIALOG_TAG);

					final String shoutcast;
					// Comparing by identity with the shared empty instance marks no metadata.
					if (trackInfo != null && trackInfo != TrackMetadata.empty())
					{
						final String LS = System.getProperty("line.separator");

						// Example: item title Radio and song Tune give Radio, a blank line, then
						// Tune; an empty song title leaves just Radio.
						Audio320422.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? currentItem.title + LS + LS + trackInfo.getSongTitle() : currentItem.title;

						// Each part ends with the system line separator except the last, so the
						// block has no trailing line break.
						shoutcast = ""
							+ Audio320422.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS
							+ Audio320422.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + LS
							+ Audio320422.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + LS
							+ Audio320422.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + LS
							+ Audio320422.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						Audio320422.this.trackInfoTitle = currentItem.title;
						shoutcast = "";
					}

					Audio320422.this.trackInfoShoutcast = shoutcast;
					Audio320422.this.trackInfoArtist = "";
					Audio320422.this.trackInfoAlbum = "";
					Audio320422.this.trackInfoYear = "";
					Audio320422.this.trackInfoDescription = currentItem.description;

					Audio320422.this.trackInfoScrollY = 0;
					Audio320422.this.showingTrackInfo = true;
					Audio320422.this.showDialog(TRACK_INFO_DIALOG_TAG);

					Audio320422.this.isNewBadHtml(currentItem.uri);
				}
			});
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as its maximum age;
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and not loaded starts
	 * an expand.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.LOAD", null, this, Audio320422_PlaylistManager.class);

		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320422_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		this.startService(intent);
	}

	/**
	 * Hands our playlist to the manager through its static setter, then asks it to write it to the
	 * same file loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.SAVE", null, this, Audio320422_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320422_playlist.json");
		Audio320422_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Expands the refresh action view to show progress, or, when the menu is not built yet,
	 * records that onCreateOptionsMenu should do it.
	 */
	private void updateRefreshVisibility()
	{
		boolean delay = false;

		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		else
		{
			// The menu isn't ready yet; start the progress once it is.
			delay = true;
		}

		this.startProgressWhenReady = delay;
	}

	/**
	 * Collapses the refresh action view and drops any deferred start; called after an expand
	 * finishes or fails and in onStop.
	 */
	private void stopProgressPending()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Returning to a stopped screen with an expandable playlist: an EXPANDED status expands again
	 * and SAVED reloads with a one-day maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus result = Audio320422_PlaylistManager.getStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				this.launchPlaylistExpand();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is; the toolbar text color always
	 * goes through applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarText)
	{
		if (swatch != -1)
		{
			this.swatchColor = swatch;

			final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyToolbarTheme(toolbarText);
	}

	/**
	 * Picks the toolbar tint and the dimmer control tint, then colors every control. With -1 and
	 * no toolbar_theme attribute, the previous toolbarTint stays.
	 */
	private void applyToolbarTheme(int toolbarText)
	{
		// -1 takes the color from the toolbar theme.
		if (toolbarText == -1)
		{
			final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				toolbarText = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.toolbarTint = toolbarText;
			}
		}
		else
		{
			this.toolbarTint = toolbarText;
		}

		// controlTint starts as the toolbar tint and is replaced by the theme's inactive color for
		// that tint when a toolbar theme exists.
		this.controlTint = this.toolbarTint;

		final int controlThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (controlThemeId != 0)
		{
			this.controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, controlThemeId), this.toolbarTint);
		}

		// Buttons and captions are looked up fresh here; any that are missing from the layout are
		// skipped.
		final ImageView playImage = (ImageView)this.findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.toolbarTint);
		}
		final TextView currentTimeCaption = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeCaption != null)
		{
			currentTimeCaption.setTextColor(this.toolbarTint);
		}
		final ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)this.findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeCaption = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeCaption != null)
		{
			totalTimeCaption.setTextColor(this.toolbarTint);
		}
	}

	/**
	 * The item id is the playlist index and the group id the action, as set in
	 * onCreateContextMenu; an id of -1 or an unknown group goes to super. Download entries use the
	 * bound cache service or fall back to a service intent carrying the uri. Pause, stop and retry
	 * touch the player only for the current track of this playlist.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean ret = true;

		final int index = item.getItemId();
		// Every entry built here carries a real index, so -1 means the item came from elsewhere.
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXTMENU_GROUPID_RINGTONE:
				{
					if (this.ringtoneEnabled)
					{
						// Without write-settings permission the settings screen is offered first;
						// storage permission follows in onActivityResult.
						if (this.canWriteSettings())
						{
							this.requestStoragePermissionThenSet(REQUEST_CODE_RINGTONE, index);
						}
						else
						{
							this.requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_NOTIFICATION:
				{
					if (this.notificationEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION, index);
						}
						else
						{
							this.requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_ALARM:
				{
					if (this.alarmEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStoragePermissionThenSet(REQUEST_CODE_ALARM, index);
						}
						else
						{
							this.requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_SHARE:
				{
					if (this.shareEnabled)
					{
						// A failure shows a toast and leaves intent null, so nothing is started.
						Intent intent = null;

						if (this.playlist != null)
						{
							final AudioItem trackItem = this.playlist.getItem(index);
							if (trackItem != null)
							{
								// Same text as the share menu item builds for the current track,
								// but for the long-pressed one.
								String description = this.describeTrack(trackItem);
								if (description.length() == 0)
								{
									description = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, this.appId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								final int errorMessageResId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							final int errorMessageResId = R.string.error_no_playlist;
							Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							this.startActivity(intent);
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_TRACK_INFO:
				{
					// Sets pendingItem before showing the dialog, since preparing the dialog
					// starts the fetch from it.
					if (this.playlist != null)
					{
						final AudioItem trackItem = this.playlist.getItem(index);
						if (trackItem != null)
						{
							trackItem.type.isLiveStream();

							// The track info is fetched while a progress dialog is showing, so the back
							// button can cancel it.
							this.pendingItem = trackItem;
							this.showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_TAG);
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_DOWNLOAD_AND_PLAY:
				{
					if (this.playlist != null)
					{
						final AudioItem trackItem = this.playlist.getItem(index);
						if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false)
						{
							// Downloads go through the bound service when possible; otherwise the
							// cache service is started with a DOWNLOAD intent and the uri, with
							// autoplay set.
							if (this.cacheService != null)
							{
								this.cacheService.download(trackItem.uri, false, true);
							}
							else
							{
								final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								this.startService(intent);
							}

							this.getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_DOWNLOAD:
				{
					if (this.playlist != null)
					{
						final AudioItem trackItem = this.playlist.getItem(index);
						if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false)
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(trackItem.uri, false, false);
							}
							else
							{
								final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				}

				case CONTEXTMENU_GROUPID_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound service; without one nothing happens.
					if (this.playlist != null && this.cacheService != null)
					{
						final AudioItem trackItem = this.playlist.getItem(index);
						if (trackItem != null)
						{
							this.cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				// Repeat falls through to play, restarting the track at the index.
				case CONTEXTMENU_GROUPID_PLAY:
				case CONTEXTMENU_GROUPID_REPEAT:
				{
					this.playTrackAt(index);

					this.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}

				case CONTEXTMENU_GROUPID_PAUSE:
				{
					// Pause and stop act only when the long-pressed row is the current track of
					// the playlist the service is playing.
					if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);

						final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
					break;
				}

				case CONTEXTMENU_GROUPID_STOP:
				{
					if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);

						final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
					break;
				}

				case CONTEXTMENU_GROUPID_RETRY:
				{
					// Retry rewinds the player only for the current track of this playlist; for
					// any other track it resets the cached progress to 0.
					if (this.audioService != null && this.playlist != null)
					{
						boolean changed = false;

						// For the current track, playback seeks to the start and the cached
						// progress is reset too.
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null)
							{
								this.cacheService.setProgress(this.playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null)
						{
							// Without a cache service nothing changes and no redraw happens.
							this.cacheService.setProgress(this.playlist.getUri(index), 0);
							changed = true;
						}

						if (changed)
						{
							final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes through the bound service when possible; otherwise the cache service is
				// started with a DELETE intent and the uri.
				case CONTEXTMENU_GROUPID_DELETE_CACHE:
				{
					if (this.playlist != null)
					{
						final AudioItem trackItem = this.playlist.getItem(index);
						if (trackItem != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.deleteCachedFile(trackItem.uri);
							}
							else
							{
								final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", trackItem.uri);
								this.startService(intent);
							}
						}
					}
					break;
				}

				default:
				{
					ret = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/**
	 * Binds the player with a START intent unless it is bound or binding, binds the cache service,
	 * and registers the player, ringtone and playlist manager receivers, then refreshes the player
	 * UI.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting stays true until onStop, which keeps a second bind from being made while
		// the first is pending.
		if (this.serviceBound == false && this.serviceStarting == false)
		{
			this.serviceStarting = true;

			final Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, Audio320422.this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache flag is bindService's return value, so a bind that fails is tried again on the
		// next start.
		if (this.cacheServiceBound == false)
		{
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), Audio320422.this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for player state changes.

		if (this.audioServiceReceiver == null)
		{
			final IntentFilter playerFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, playerFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			// Listen for ringtone set events.

			final IntentFilter playerFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			playerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.registerReceiver(this.setRingtoneReceiver, playerFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			// Listen for playlist manager events.

			final IntentFilter loaderFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loaderFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loaderFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loaderFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loaderFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.registerReceiver(this.playlistManagerReceiver, loaderFilter);
			}
		}

		// Uses any audioService still set from before, which stays until onDestroy even while
		// unbound.
		this.refreshPlayerUi();
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. Only when it plays
	 * this playlist is the bar enabled; a prepared service then sets max to its duration and
	 * progress to its position, restarts the updater while playing, and a listener is installed so
	 * user drags seek. Otherwise the bar is disabled and the buttons stay as they are.
	 */
	private void refreshPlayerUi()
	{
		this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
		if (this.seekBar != null)
		{
			// Another playlist playing leaves this screen's bar disabled.
			if (this.audioService != null && this.isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);

				// Duration and position are read only after the service is prepared; before that
				// the bar sits at 0.
				if (this.audioService.isPrepared())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is refreshed only when the cached view was dropped, as playTrackAt
					// and onStop do.
					if (this.trackTitleView == null)
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					final int currentPosition = this.audioService.getPosition();
					final String currentTime;
					if (currentPosition != -1)
					{
						this.seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTimeText(currentTime);

					final int total = this.audioService.getDuration();
					this.setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// User drags seek only while this playlist plays; the time text follows the thumb
				// either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						if (fromUser && Audio320422.this.audioService != null)
						{
							if (Audio320422.this.isPlayingThisPlaylist())
							{
								Audio320422.this.audioService.seekTo(progress);
							}
							Audio320422.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
					{
					}
				});

				// Buttons reflect isPlaying, so a paused service shows play.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			// Disabled also when no service is connected yet.
			this.seekBar.setEnabled(false);
		}
	}

	/**
	 * Answer to the storage permission request. A grant sets the stored track with the type
	 * matching the code; an empty result, which a cancelled request gives, or a denial does
	 * nothing. The pending request is cleared in every case, including unknown codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE: // If the request is cancelled, the result arrays are empty.
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_NOTIFICATION: // If the request is cancelled, the result arrays are empty.
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_ALARM: // If the request is cancelled, the result arrays are empty.
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Back from the write-settings screen: the permission itself is checked rather than the result
	 * code. If it is now held and a request is pending, the storage step continues; otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1)
				{
					this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingRingtoneType);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}

		// super still sees every result, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M (API 23) there is no runtime check for modifying system settings, so it
	 * counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * @return Whether the device has a phone radio (true when the telephony service is unavailable).
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)Audio320422.this.getSystemService(Context.TELEPHONY_SERVICE);

		boolean phone = true;

		// Only PHONE_TYPE_NONE counts as no phone; the ringtone menu entry and setAsRingtone both
		// depend on this.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = false;
		}

		return phone;
	}

	/**
	 * Reloads the content ad into the same layout onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that the instance is being kept through a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores, under the same keys. The scroll offset is written only while
	 * the info dialog shows with its scroll view; otherwise the key is absent and reads back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The offset is read from the live view so it reflects the user's last scroll.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * sync task, unbinds both services, unregisters the receivers, drops cached views and ends
	 * refresh progress. audioService stays set until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while a save is in progress so two saves of the same file never overlap from
		// here.
		if (this.playlistExpandable)
		{
			if (Audio320422_PlaylistManager.isSaving(this) == false)
			{
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Also unbinds when only starting, because bindService was already called.
		if (this.serviceBound || this.serviceStarting)
		{
			this.unbindService(Audio320422.this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.cacheServiceBound)
		{
			this.unbindService(Audio320422.this.cacheConnection);
			this.cacheServiceBound = false;
		}

		// Stop listening for player state changes.

		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(Audio320422.this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopProgressPending();
	}

	/**
	 * Turns player broadcasts into UI updates and ignores all of them unless the service plays
	 * this playlist. STATE_CHANGED drives the title, buttons, blinker and seek bar by state and
	 * then redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the
	 * title; ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingThisPlaylist() == false)
			{
				// Player state is irrelevant for us if a different playlist is playing.
				return;
			}

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
			{
				final String extraState = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

				// A missing or unknown STATE extra makes valueOf throw.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
				switch (state)
				{
					case Preparing:
					{
						// Update current title, since we're buffering a new track.
						if (Audio320422.this.audioService != null)
						{
							Audio320422.this.setTrackTitle(Audio320422.this.audioService.getNowPlayingText());
						}

						// Preparing shows pause right away, since playback is about to start.
						Audio320422.this.updatePlayPauseButtons(true);

						if (Audio320422.this.blinker != null)
						{
							if (Audio320422.this.currentTimeView != null)
							{
								Audio320422.this.blinker.stop();
								Audio320422.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (Audio320422.this.seekBar != null)
						{
							Audio320422.this.seekBar.setProgress(0);
						}
						Audio320422.this.setCurrentTimeText("0:00");

						break;
					}

					// Playing refreshes the whole player UI, which also restarts the progress
					// updater.
					case Playing:
					{
						Audio320422.this.refreshPlayerUi();

						Audio320422.this.updatePlayPauseButtons(true);

						if (Audio320422.this.blinker != null)
						{
							if (Audio320422.this.currentTimeView != null)
							{
								Audio320422.this.blinker.stop();
								Audio320422.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					}

					// Paused shows play and starts the blinking time.
					case Paused:
					{
						Audio320422.this.updatePlayPauseButtons(false);

						if (Audio320422.this.blinker != null)
						{
							Audio320422.this.blinker.start();
						}
						break;
					}

					// Stopped resets the bar and time to 0:00, shows play and stops blinking with
					// the time visible.
					case Stopped:
					{
						if (Audio320422.this.seekBar == null)
						{
							Audio320422.this.seekBar = ((SeekBar)Audio320422.this.findViewById(R.id.seekbar));
						}
						if (Audio320422.this.seekBar != null)
						{
							Audio320422.this.seekBar.setProgress(0);
						}
						Audio320422.this.setCurrentTimeText("0:00");

						Audio320422.this.updatePlayPauseButtons(false);

						if (Audio320422.this.blinker != null)
						{
							if (Audio320422.this.currentTimeView != null)
							{
								Audio320422.this.blinker.stop();
								Audio320422.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop the title is cleared unless it already shows no_track.
						if (Audio320422.this.statusText != null)
						{
							if (Audio320422.this.statusText.equals(Audio320422.this.getString(R.string.no_track)) == false)
							{
								Audio320422.this.setTrackTitle("");
							}
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// Let the adapter know the state changed, so it can update all icons.
				final RecyclerView.Adapter adapter = Audio320422.this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored while the seek bar is not looked up.
				if (Audio320422.this.seekBar != null)
				{
					final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);

					Audio320422.this.seekBar.setProgress(position);
					Audio320422.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text shows no_track.
				String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = Audio320422.this.getString(R.string.no_track);
				}
				else
				{
					// Text that arrives while the service is stopped blanks the title unless it
					// already shows no_track.
					if (Audio320422.this.audioService != null &&
						Audio320422.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio320422.this.statusText != null)
					{
						if (Audio320422.this.statusText.equals(Audio320422.this.getString(R.string.no_track)) == false)
						{
							nowPlayingText = "";
						}
					}
				}

				Audio320422.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title as it is.
				final String errorText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					Audio320422.this.setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playlist manager results. Loaded and expanded both replace our playlist with the
	 * manager's, apply the stored modes, sync it into the service, redraw, and hand it to the
	 * service when the service had none or a matching one before the swap; loaded also saves and
	 * refreshes the player UI. Not loaded starts an expand, and expanded or an expanding error
	 * ends refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// matchFound is decided before the swap, against the old playlist.
				boolean matchFound = false;

				if (Audio320422.this.audioService != null)
				{
					if (Audio320422.this.audioService.getPlaylist() == null ||
						Audio320422.this.audioService.getPlaylist().matches(Audio320422.this.playlist))
					{
						matchFound = true;
					}
				}

				// The loaded playlist's own modes are replaced by the stored ones.
				final Playlist.RepeatMode repeatMode = Audio320422.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio320422.this.getShuffleMode();

				// The manager hands the result over through its static field; a null result
				// changes nothing.
				final Playlist temp = Audio320422_PlaylistManager.getPlaylist();
				if (temp != null)
				{
					Audio320422.this.playlist = temp;
					Audio320422.this.playlist.repeatMode = repeatMode;
					Audio320422.this.playlist.shuffleMode = shuffleMode;

					Audio320422.this.syncServicePlaylist(Audio320422.this.playlist);

					Audio320422.this.refreshPlaylistView();

					Audio320422.this.updateModeIndicators();

					// Saved right after loading so the file on disk matches the instance in use.
					Audio320422.this.savePlaylist();

					// matchFound implies audioService was non-null when checked.
					if (matchFound)
					{
						Audio320422.this.audioService.setPlaylist(Audio320422.this.playlist);
						Audio320422.this.audioService.startIndex = 0;
					}

					Audio320422.this.refreshPlayerUi();

					// A service paused on this playlist starts the blinking time, as on connect.
					if (Audio320422.this.audioService != null &&
						Audio320422.this.isPlayingThisPlaylist() && Audio320422.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (Audio320422.this.blinker != null)
						{
							Audio320422.this.blinker.start();
						}
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is expanded from resources instead.
				Audio320422.this.launchPlaylistExpand();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same matching as for loaded, decided before the swap.
				boolean matchFound = false;

				if (Audio320422.this.audioService != null)
				{
					if (Audio320422.this.audioService.getPlaylist() == null || Audio320422.this.audioService.getPlaylist().matches(Audio320422.this.playlist))
					{
						matchFound = true;
					}
				}

				final Playlist.RepeatMode repeatMode = Audio320422.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio320422.this.getShuffleMode();

				final Playlist temp = Audio320422_PlaylistManager.getPlaylist();
				if (temp != null)
				{
					Audio320422.this.playlist = temp;
					Audio320422.this.playlist.repeatMode = repeatMode;
					Audio320422.this.playlist.shuffleMode = shuffleMode;

					Audio320422.this.syncServicePlaylist(Audio320422.this.playlist);

					Audio320422.this.refreshPlaylistView();

					Audio320422.this.updateModeIndicators();

					if (matchFound)
					{
						Audio320422.this.audioService.setPlaylist(Audio320422.this.playlist);
						Audio320422.this.audioService.startIndex = 0;
					}
				}

				// Progress ends even when the manager returned no playlist.
				Audio320422.this.stopProgressPending();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status names which step failed; only an expanding error affects this screen.
				final String extraStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (extraStatus != null)
				{
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					final PlaylistStatus state = PlaylistStatus.valueOf(extraStatus);
					switch (state)
					{
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							Audio320422.this.stopProgressPending();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Layout the base class installs; onCreate expects it to hold the recycler and the music
	 * controls stub.
	 */
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the long-press menu for one row; every entry uses the row index as its item id. Track
	 * info needs a non-null item, sound and share entries follow their switches, and one cache
	 * entry is added by state (cancel while downloading, delete when saved, else download) for
	 * cacheable, non-live items with a bound cache service. Invalid indexes get no menu.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index)
	{
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(index))
			{
				final AudioItem trackItem = this.playlist.getItem(index);
				if (trackItem != null)
				{
					menu.setHeaderTitle(trackItem.title);

					menu.add(CONTEXTMENU_GROUPID_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone radio, matching the check in
				// setAsRingtone.
				if (this.ringtoneEnabled && this.hasTelephony())
				{
					menu.add(CONTEXTMENU_GROUPID_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
				}

				if (this.notificationEnabled)
				{
					menu.add(CONTEXTMENU_GROUPID_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmEnabled)
				{
					menu.add(CONTEXTMENU_GROUPID_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareEnabled)
				{
					menu.add(CONTEXTMENU_GROUPID_SHARE, index, 0,
						R.string.audio_context_menu_share);
				}

				// A live stream or an item that cannot be cached gets no cache entry at all.
				if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false && this.cacheServiceBound && this.cacheService != null)
				{
					final CacheItem cacheItem = this.cacheService.getItem(trackItem.uri);
					if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(CONTEXTMENU_GROUPID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					else if (cacheItem.saved)
					{
						menu.add(CONTEXTMENU_GROUPID_DELETE_CACHE, index, 0, R.string.audio_context_menu_delete_download);
					}
					else
					{
						menu.add(CONTEXTMENU_GROUPID_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}
}
