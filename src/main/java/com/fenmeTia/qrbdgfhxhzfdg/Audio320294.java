/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns button, row and menu actions into intents and calls on AudioService,
 * while AudioCacheService tracks downloaded copies. Both services are bound in onStart and unbound
 * in onStop, and three BroadcastReceivers registered and unregistered in that same pair feed
 * playback state, playlist-manager results and ringtone results back into the views. An expandable
 * playlist is loaded, expanded and saved through Audio320294_PlaylistManager, which replies by
 * broadcast; any other playlist is built at once from resource arrays. Shuffle and repeat modes
 * are kept in SharedPreferences and written onto both the activity's playlist and the service's
 * playlist.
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
 * Serves as the click listener for the transport buttons (onClick), the row click listener
 * (onItemClick) and the row context-menu source; refreshList passes this activity to
 * PlaylistAdapter for all three roles.
 */
public class Audio320294 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//
	//  Private instance data
	//

	private   static boolean sFirstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private   static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private int swatchColor;
	/**
	 * Last text given to setTitleText; kept across restarts and compared with the no_track string
	 * to decide whether a stopped player clears the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; nearly every method tests
	 * it for null, because playback controls only work once the service is connected.
	 */
	private AudioService       audioService;
	private AudioServiceReceiver          audioServiceReceiver;
	/**
	 * Holds the boolean returned by bindService in onStart and is set again on connect, so a
	 * failed bind stays false and is retried on the next onStart; it also guards unbindService in
	 * onStop.
	 */
	private boolean                       cacheServiceBound;
	private AudioCacheService  audioCacheService;
	private SetRingtoneReceiver           setRingtoneReceiver;
	private PlaylistManagerReceiver       playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most the latest
	 * sync runs against this activity.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means a fetch is under way, and it is saved
	 * as a parcelable so a recreated activity knows to resume the track-info flow.
	 */
	AudioItem            trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isDifferentFromLastBadHtml; when they are equal the
	 * metadata fetch is skipped and empty metadata shown. Declared volatile so a write from
	 * another thread is seen by the UI thread, and saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track types allow the playlist to be expanded through the playlist manager;
	 * decides whether onStop saves, onRestart reloads and onCreate loads rather than building from
	 * resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and restored
	 * from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is on screen; both dismiss paths clear it, and it is saved
	 * so a recreated activity reopens the dialog content.
	 */
	boolean showingTrackInfo;
	private Playlist           playlist;
	private TrackInfoTask pendingLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate stores the app-name resource id; share text falls back to that name when
	 * nothing else describes the track.
	 */
	int stationIndex = -1;
	/**
	 * Together with pendingTrackIndex, holds a ringtone request (code 1, 2 or 3) across a
	 * permission dialog or the system settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, which swaps its text for each new message.
	 */
	private Toast                         toast = null;
	/**
	 * Default tint values; applyThemeColors replaces both from the toolbar theme or the swatch
	 * colour.
	 */
	private int                           tintColor = 0xDFFFFFFF;
	private int                           activeTintColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set only on connect, serviceBinding as soon as bindService is called; onStop
	 * unbinds if either is true and clears both, and onStart binds only when both are false.
	 */
	private boolean                       serviceBound = false;
	private boolean                       serviceBinding = false;
	/**
	 * These four flags gate both the context-menu entries added in onCreateContextMenu and the
	 * matching branches in onContextItemSelected.
	 */
	private boolean                       ringtoneAllowed = false;
	private boolean                       notificationAllowed = false;
	private boolean                       alarmAllowed = false;
	private boolean                       shareAllowed = false;
	private boolean                       shareMenuEnabled = false;
	/**
	 * Flipped on each blink run to alternate the current-time label between visible and invisible.
	 */
	private boolean                       blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread where
	 * dialogs and views may be touched.
	 */
	private final Handler                 handler = new Handler();
	/**
	 * Screen rotation read once in onCreate from the default display; stays -1 if no display is
	 * returned.
	 */
	private int                           displayRotation = -1;


	/**
	 * Connection to the playback service; on connect it decides whose playlist wins, the service's
	 * or this activity's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		//
		//  ServiceConnection defined methods
		//

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef yields the running AudioService
			// instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Needs audioService assigned first, since updateSeekBar reads position and duration
			// from it.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// See if we need to send the service our playlist
			if (playlist != null && audioService != null)
			{
				// A non-empty service playlist that matches ours is adopted as the activity's own,
				// so the list shows the service's current index and state; otherwise our playlist
				// is handed to the service.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist) == true) // make sure we match
					{
						playlist = servicePlaylist;
						// startIndex reset and autoplay turned off, the same pair written
						// everywhere the activity hands a playlist to the service.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A play request that waited for the connection is carried out now, starting at
				// the first track.
				if (refreshPending == true)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Shuffle and repeat buttons are redrawn from the saved preferences rather than from
			// the service.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; each connect queues the cache data file and starts a fresh
	 * CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		//
		//  ServiceConnection defined methods
		//

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// Same binder convention as the audio connection: serviceRef yields the service
			// instance.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Audio320294_cache.dat");
			// The activity reference must be set before execute, because doInBackground reads the
			// playlist and both services through it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio320294.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// pendingLoadTask is dropped together with the bound flag.
			cacheServiceBound = false;
			pendingLoadTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips visibility, so two runs give one full blink; nothing happens until
			// the current-time view has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop stops by itself
	 * on pause or stop and is restarted by updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() { public void run() {
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 from the service is shown as "0:00" instead of being formatted.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	}};

	//
	//  AndromoActivity overridden methods
	//

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio320294_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
		// Parent reachability is delegated to the shared static checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//
	//  Activity overridden methods
	//

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog id 2 is the track-info display and id 3 the "getting track info" progress; both
		// are managed dialogs shown with showDialog and filled in onPrepareDialog.
		switch(id) {

		case 2: // track info

			// Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
					                    final int which)
					{
						// Both the OK button and cancel clear the flag, so a closed dialog is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

		case 3: { // getting track info

			// Indeterminate because the fetch reports no progress; cancelling it stops the fetch.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling cancels the running fetch and clears trackInfoItem so a recreated
			// activity does not fetch again; removeDialog drops the cached dialog so the next
			// showDialog(3) builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog call, so case 2 refills fields from the trackInfo* values and
		// case 3 starts a new fetch each time it is shown.
		super.onPrepareDialog(id, dialog);

		switch(id){

		case 2: // track info
			// Fields are filled only while the dialog is meant to be showing and its view has been
			// inflated.
			if ((showingTrackInfo == true) && (trackInfoView != null)) {
				TextView text;
				View label;
				View line;
				TextView extra;

				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or null title falls back to the track_has_no_title string instead
					// of a blank row.
					String titleText =
							(trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
					text.setText(titleText);
				}

				// Populate Artist field only if present
				label = trackInfoView.findViewById(R.id.artist_heading);
				// Each optional field has a heading, a divider line and a text view; all three are
				// shown together or set to GONE together so no empty heading remains.
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Populate Album field only if present
				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Populate Year field only if present
				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Populate extra field only if present
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				extra = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (extra != null) {
						extra.setText(trackInfoShoutcast);
						extra.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (extra != null) {
						extra.setVisibility(View.GONE);
					}
				}

				// Populate description field only if present
				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				extra = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (extra != null) {
						extra.setText(trackInfoDescription);
						extra.setVisibility(View.VISIBLE);
						// The scroll offset is restored only when a description exists, since that
						// is the field that makes the dialog scroll.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text has been laid out;
							// trackInfoScrollY is 0 for a fresh fetch or the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (extra != null) {
						extra.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the background fetch for trackInfoItem; the result later replaces this progress
		// dialog with dialog 2.
		case 3: // getting track info

			final AudioItem item = trackInfoItem;
			if (item != null) {

				// Get track info
				if (item.type.isLiveStream()) {

					// A live-stream uri equal to lastBadHtml skips the network fetch and shows the
					// dialog straight away with empty metadata.
					if (isDifferentFromLastBadHtml(item.uri) == true) {

						// Start a task to fetch the stream metadata in the background
						trackInfoItem = item; // save for dialog
						// The listener receives this activity and the item, and the task is kept
						// in trackInfoTask so cancel and onDestroy can stop it.
						final StreamMetadataTask task = new StreamMetadataTask(new Audio320294MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});

					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}

				} else { // stream or asset audio

					trackInfoItem = item; // save for dialog

					// One listener serves both the asset and the remote variant of the info task.
					final TrackInfoListener trackInfoListener = new Audio320294TrackInfoListener(this, item);

					// Start a task to run the StreamInfoTask or AssetInfoTask in the background
					if (item.isAsset() == true) {
						// Asset tracks are read from the APK through an AssetFileDescriptor rather
						// than by uri.
						final AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							// Asset uris are relative to playlist.folder when one is set. For
							// example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3". While
							// no playlist is loaded yet, the uri is used as it is.
							String path = playlist != null ? playlist.folder : null;
							if ((path != null) && ("".equals(path) == false)) {
								uri = path + "/" + uri;
							}
							// openFd throws IOException for a missing asset; the catch below then
							// clears the fetch state and still posts a task that shows the dialog
							// for the item.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio320294ShowTrackInfoTask(this, item));
							}
						}

					} else {
						final StreamInfoTask task = new StreamInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else { // do we somehow inadvertently have no item?
				// With no item recorded, an error task is posted instead of leaving the progress
				// dialog spinning.
				if (handler != null) {
					handler.post(new Audio320294TrackInfoErrorTask(this));
				}
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is read again on each start so a change made elsewhere takes effect.
		podcastMode = PodcastPreferences.getPlayerType(this);

		// Try to bind the service
		if ((serviceBound == false) && (serviceBinding == false)) {
			// Set before bindService so a second onStart or playTrackAt does not bind twice while
			// the first bind is pending; the connect callback does not clear it, only onStop does.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
					null,
					this,
					AudioService.class);
			// Player type 0 is sent both here and with play requests from onClick.
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false) {
			// Stores bindService's result, so when binding fails the flag stays false and onStop
			// does not unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start; onStop unregisters it and nulls the
		// field so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the seek bar display
		updateSeekBar();
	}

	@Override
	protected void onPause()
	{
		// Scroll position, playback state and current track are written before the activity loses
		// focus.
		super.onPause();

		// Save the current playlist state
		savePlaylistState();

		// Cleared here, so after this point the flag is set only if
		// onRetainCustomNonConfigurationInstance runs.
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it hasn't been saved already
		if ((playlistExpandable == true) &&
				(Audio320294_PlaylistManager.isSavingOrExpanding(this) == false)) {
			// An expandable playlist is saved unless the manager is already saving or expanding,
			// since that work saves on its own.
			savePlaylist();
		}

		// Stop any active cache task
		if (cacheTask != null) {
			// Cancelled so the task's final list refresh does not touch a stopped activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the service
		if ((serviceBound == true) || (serviceBinding == true)) {
			// Unbinds also when the bind is still pending, so a connection that arrives late is
			// not left bound.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound == true) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Tear down our receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forget our views
		titleView = null;
		// Views are forgotten so later code looks them up again; a null titleView also makes
		// updateSeekBar rewrite the title from the service.
		seekBar = null;

		// Collapses the refresh action and clears startProgressWhenReady.
		hideRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh the expandable playlist
		if (playlistExpandable == true) {
			// On return to an expandable playlist the ad is refreshed and the manager's status
			// decides what to reload.
			AdManager.refresh();

			// EXPANDED triggers a new expansion and returns; SAVED reloads the saved file if it is
			// at most 86400000 ms (24 hours) old.
			PlaylistStatus playlistStatus = Audio320294_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink runnable so it does not keep toggling a view of a destroyed activity.
		blinkTimer.stop();

		// Clean up resources held by listener tasks
		if (trackInfoTask != null) {
			// Cancelling the fetch and dropping the item keeps no result from arriving for this
			// instance.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Clean up services
		audioService = null;
	}

	//
	//  AndromoActivity required methods
	//

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int contrastingColor)
	{
		// A swatch of -1 leaves the controls background untouched; the contrasting colour is
		// applied in every case.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(swatchColor);
			}
		}
		// Re-tints all controls with the colour the toolbar chose.
		applyThemeColors(contrastingColor);
	}

	//
	//  AudioActivity defined methods
	//

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preference file, while list index, player
		// state and current track use the activity-private file from getPreferences.
		return(getSharedPreferences(PREF_NAME, MODE_PRIVATE));
	}

	private void savePlaylistState()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as for an empty list, is saved
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// Written to the activity-private preferences; refreshList reads the same listIndex
			// key to scroll back.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_LIST_INDEX, listIndex);
					if (playlist != null) {
						// State is stored by enum name and current track by index, and only when a
						// playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingThisPlaylist()
	{
		// True only when the service is connected, a playlist is loaded and the service's playlist
		// matches it; receivers, prev/next and the seek bar use this as their gate.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean rc = true;
		// From API 23 writing system settings needs a separate grant checked with
		// Settings.System.canWrite; older releases always return true.
		if (Build.VERSION.SDK_INT >= 23) {
			rc = Settings.System.canWrite(this);
		}
		return(rc);
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is returned; a phone type of PHONE_TYPE_NONE
		// counts as a device without telephony, which hides the ringtone entry.
		boolean rc = true;
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			rc = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return(rc);
	}

	private void showRefreshProgress()
	{
		// The flag is set first and cleared only when the menu item exists, so a call made before
		// the menu is created is replayed by onCreateOptionsMenu.
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			// Expanding the refresh action view is how progress is shown in the toolbar;
			// collapsing it in hideRefreshProgress hides it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylist()
	{
		// The playlist itself is handed over through a static setter on the manager, and the
		// intent carries only the target file name.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.SAVE",
				null, this, Audio320294_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", THIS_FILE_NAME);
		Audio320294_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName()
	{
		// Lower-cases the type name and appends a suffix, giving "audio_event".
		String name = "Audio";
		name = name.toLowerCase() + "_event";
		return(name);
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			// The blinker is started only when the service reports Paused; stopBlinking also
			// forces the time label visible so it never stays hidden.
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			// Looks up the seek bar if onStop cleared it, then zeroes it and the current-time
			// label.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateIndicators()
	{
		// Both indicators read the saved preferences, not the playlist or service.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	private boolean cachedFileExists(final String uri)
	{
		// False when the cache service is not connected or the uri is null or empty; otherwise
		// checks the cache service's path for the uri on disk.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
			new File(audioCacheService.getPath(uri)).exists();
	}

	//========================================================================================
	//  ANDROID CALLBACKS
	//========================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Let AndromoActivity do its thing
		super.onCreate(savedInstanceState);
		// AndromoActivity's onCreate must run first, since it sets the content view that every
		// findViewById below depends on.
		setToolbarTitle(R.string.Audio320294_activity_title);

		// Handle view stubs
		final ViewStub music_controls_stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub is inflated with the music_controls layout, and
		// setInflatedId(View.NO_ID) leaves the inflated root's own id unchanged.
		if (music_controls_stub != null) {
			music_controls_stub.setLayoutResource(R.layout.music_controls);
			music_controls_stub.setInflatedId(View.NO_ID);
			// If inflation yields nothing the stub is hidden so no empty space is left.
			if (music_controls_stub.inflate() == null) {
				music_controls_stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updateControlButtons swaps their visibility;
		// the other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the list of tracks
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows have a fixed size, so content changes do not force the RecyclerView to re-measure
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation stores the app-name resource id used as the share fallback.
		if (stationIndex == -1) {
			stationIndex = ResourceUtils.getAppNameResId(this);
		}

		// True when track info was showing or being fetched before a restart
		boolean trackInfoPending;
		// Restores the track-info state saved in onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item means a fetch was running, so the track-info flow is treated as
			// pending even if the dialog was not yet shown.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Any earlier play-on-connect request is dropped on creation.
		refreshPending = false;

		// When the manager is not already loading or expanding, this activity decides how to
		// obtain the playlist; otherwise it waits for the manager's broadcast.
		if (Audio320294_PlaylistManager.isLoadingOrExpanding(this) == false) {

			// Are we expandable?
			playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio320294_track_types,
						R.array.Audio320294_track_files);
			if (playlistExpandable == true) {

				// Expandable playlists get a refresh action in the options menu.
				needRefreshAction = true;

				// Load the saved playlist if we can, or make a new one if not
				final long maxAgeMillis = (showingTrackInfo == false) &&
					(trackInfoPending == false) ? 86400000L : 0L;
				// Max age is 86400000 ms (24 hours) normally, but 0 when track info was showing or
				// pending; for example a rotation with the dialog open passes 0.
				loadPlaylist(maxAgeMillis);

			} else { // not expandable

				// A fixed playlist is built at once from the four resource arrays, using the saved
				// shuffle and repeat modes, and shown without waiting for a service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320294/playlist_800052_703316_320294";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio320294_track_files, R.array.Audio320294_track_titles,
						R.array.Audio320294_track_descriptions, R.array.Audio320294_track_types);
				// Same id, source, modes and class name as in expandPlaylist, so both ways yield
				// playlists with the same settings.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				// Fills the list straight away, since no broadcast will come for a playlist built
				// here.
				refreshList();
			}

		} else { // the PlaylistManager is already working on this playlist

			// Was there saved state?
			if (savedInstanceState == null) {
				// Without saved state the expandable flags are recomputed, because they would
				// otherwise stay false while the manager is busy.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio320294_track_types,
						R.array.Audio320294_track_files);
			}

			// An expansion under way shows toolbar progress until PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING broadcast hides it.
			if (Audio320294_PlaylistManager.isExpanding(this) == true) {
				showRefreshProgress();
			}
		}

		// Set the activity volume so the stream volume is controlled out of the box
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is requested into the contentAdLayout container.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The default display's rotation is recorded once when the activity is created.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the tint from the toolbar theme; onToolbarSwatchReady
		// applies a swatch colour later.
		applyThemeColors(-1); // -1 takes the color from the toolbar theme
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{

		// Let AndromoActivity do its thing
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a fetch is running, so onCreate treats a restored item as a pending
		// fetch.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// Keys here must match those read in onCreate, including the "LastBad7Html" spelling.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored offset is kept.
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The text fields are saved even when empty so a reopened dialog shows the same content.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Inflate our menu contents
		MenuInflater inflater = getMenuInflater();
		// The menu is inflated with all items, then share and refresh are removed when not wanted.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Adjust actionbar buttons
		if (shareMenuEnabled == true) {
			// When enabled, share is forced onto the toolbar with the share icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction == true) {
			// The refresh item is kept so showRefreshProgress can expand it; a request made
			// earlier is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// Dropping the reference makes later show and hide calls do nothing on a menu without
			// a refresh item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Let AndromoActivity do its thing
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{

		// Only the write-settings screen's result is handled here; every result still reaches the
		// superclass.
		switch (requestCode) {

		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings() == true) {
				// After the user grants write-settings the pending ringtone request resumes with
				// the storage permission check; otherwise it is dropped.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;

		}

		// Fall back to normal processing
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		// Permission request codes 1, 2 and 3 stand for ringtone, notification sound and alarm
		// sound, the same codes used as context-menu groups.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse an
		// old track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Mark current shuffle mode in shuffle submenu
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		// Any shuffle mode other than SEQUENTIAL checks the "on" item.
		if (shuffleGroup != null) {
			SubMenu shuffleMenu = shuffleGroup.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Mark current repeat mode in repeat submenu
		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
		if (repeatGroup != null) {
			SubMenu repeatMenu = repeatGroup.getSubMenu();
			if (repeatMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// ONE_TRACK and ALL_TRACKS check their own items; any other mode leaves the "off"
				// item checked.
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		// Let AndromoActivity do its thing
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{

		// Handle item selection
		boolean handled = false;
		// Items not handled here go to the superclass via the final return.
		switch (item.getItemId()) {

		// Always shows the no_current_track message.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Saves list position and playback state first, then asks the manager to rebuild the
		// playlist.
		case R.id.refresh: {

			// Update playlist state in preferences
			savePlaylistState();

			// Expand the playlist
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		// Share text prefers the service's now-playing title and, when shareable, the current
		// item's uri; without a prepared service it describes the playlist's current item.
		case R.id.share: {
			String text = "";
			// A title equal to the no_track string is not used as share text.
			if ((audioService != null) && (audioService.isPrepared() == true)) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) &&
						(title.equals(getString(R.string.no_track)) == false)) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isShareable())) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			// If no text, add a station name
			if (text.length() == 0) {
				// With no usable text the share falls back to the app name looked up through
				// stationIndex.
				text = getString(R.string.listening_to, ResourceUtils.getAppName(this, stationIndex));
			}
			// Plain-text send intent; the user picks the target app.
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			break;
		}

		case R.id.stop: {
			// Stop goes to the service as a start intent using its own stop action.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		}

		// Unhandled items go to the superclass so its own menu entries keep working.
		return(handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		// Item ids are playlist positions and group ids select the action, as set up in
		// onCreateContextMenu.
		int itemId = item.getItemId();
		// An item id of -1 carries no track position and is passed to the superclass.
		if (itemId == -1) {
			return(super.onContextItemSelected(item));
		}

		switch (item.getGroupId()) {

		// Group 6 opens track info: the item is recorded and showDialog(3) starts the fetch in
		// onPrepareDialog.
		case 6: { // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}

		case 1: // ringtone
			// Groups 1, 2 and 3 first need the system write-settings grant, then storage
			// permission, before the sound is set.
			if (ringtoneAllowed) {
				if (canWriteSettings() == true) {
					checkPermissionThenSetRingtone(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2: // notification sound
			if (notificationAllowed) {
				if (canWriteSettings() == true) {
					checkPermissionThenSetRingtone(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3: // alarm sound
			if (alarmAllowed) {
				if (canWriteSettings() == true) {
					checkPermissionThenSetRingtone(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		// Share builds the text from the chosen row, not from the service's current track.
		case 4: // share
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Build the user visible text
						String text = buildNowPlayingText(audioItem);
						// If no text, add a station name
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
								ResourceUtils.getAppName(this, stationIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case 11: // download and play
			// Download and play: only cacheable, non-live items; uses the bound cache service when
			// present, otherwise starts it with a DOWNLOAD intent carrying the uri and autoplay
			// flag.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && (audioItem.isCacheable()) &&
					(audioItem.type.isLiveStream() == false)) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false/*persist*/, true/*autoplay*/);
					} else {
						Intent intent = new Intent(
							"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Download without autoplay, using the same two ways as download-and-play.
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && (audioItem.isCacheable()) &&
					(audioItem.type.isLiveStream() == false)) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false/*persist*/, false/*autoplay*/);
					} else {
						Intent intent = new Intent(
							"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; no intent is sent when it is not connected.
		case 13: // cancel download
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the chosen row.
		case 14: // play
		case 15:
			playTrackAt(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: // pause
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; other rows are ignored.
			if ((audioService != null) && (playlist != null)) {
				final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId);
				if (isServicePlaylist == true) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;

		case 17: // stop
			if ((audioService != null) && (playlist != null)) {
				final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId);
				if (isServicePlaylist == true) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;

		// Restart on the service's current track seeks to 0 and resets cached progress; on any
		// other row it only resets cached progress.
		case 18: // restart
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId);
				if (isServicePlaylist == true) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null){
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				// Rows are redrawn so the reset progress shows.
				if (changed == true) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;

		// Delete uses the bound cache service when present, otherwise starts it with a DELETE
		// intent carrying the uri.
		case 19: // delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
							"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return(super.onContextItemSelected(item));

		}

		return(true);
	}

	//
	//  ContextMenuListener required methods
	//

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position)
	{

		// Only valid positions get a menu, and each entry uses the position as its item id so
		// onContextItemSelected can find the track.
		if ((playlist != null) && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row's item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Download entries need a cacheable, non-live item and a connected cache service; the
			// cache state picks exactly one of cancel, delete or download.
			if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && (audioCacheService != null)) {
				CacheItem cacheItem = audioCacheService.getItem(item.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.saved) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	//
	//  ItemClickListener required methods
	//

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) return;

		// Start playing this selection
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	//
	//  OnClickListener required methods
	//

	@Override
	public void onClick(final View view)
	{
		if (view == null) {
			return;
		}

		switch(view.getId()) {

		case R.id.play:
			// Play hands the playlist to the service and asks it to play the playlist's current
			// index, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			// When the service plays this playlist, prev and next go to the service; otherwise
			// only the local playlist's current index moves and the list is redrawn.
			if (isServicePlayingThisPlaylist() == true) {
				Intent intent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isServicePlayingThisPlaylist() == true) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
		// new mode.
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, message);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, message);
			}
			break;

		case R.id.indicator_repeat:
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, message);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, message);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, message);
				break;
			default:
				break;
			}
			break;

		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays; the answer
	 * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio320294_PlaylistManager.class);

		// The manager receives a playlist carrying only identity and modes through its static
		// setter; the tracks come from the resource ids in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320294/playlist_800052_703316_320294";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();

		// Push the playlist onto the PlaylistManager
		Audio320294_PlaylistManager.setPlaylist(expander.build());

		// Pass flags and other information in the intent extras
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320294_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320294_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320294_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320294_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", THIS_FILE_NAME);
		// Asks the manager to save the result after expanding, which is why the EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Kick off the action and show the activity that we are refreshing
		this.startService(intent);
		// Progress shows until the receiver hides it on success or on ERROR_EXPANDING.
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.action.LOAD",
				null, this, Audio320294_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", THIS_FILE_NAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist so the RecyclerView
		// keeps its state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio320294));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to where the list was left
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row stored by savePlaylistState, or row 0 when nothing was stored.
			int listIndex = prefs.getInt(PLAYLIST_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && (playlist != null) && (audioService != null)) {
			boolean matches = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||, so playback starts when the service is stopped, or paused
			// on a different playlist; paused on this playlist it is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !matches) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * Marks index as current, then asks the service to play it; nothing is sent when the adapter
	 * has no item there or the service is not yet connected.
	 */
	private void playTrackAt(final int index)
	{
		// Tell the playlist which track we are going to play
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the item and if we have the service we are good to go
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so the index must be a position in the list the adapter
		// shows.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {

			// The service always receives our playlist before the play request so the index refers
			// to it.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			audioIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
			startService(audioIntent);

			// Try to bind the service [may not exist yet]
			titleView = null;
			// Binds with the play intent when not yet bound and returns, since updateSeekBar needs
			// the service.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * False for a null uri, so a live stream without a uri is treated as already known bad.
	 */
	private boolean isDifferentFromLastBadHtml(final String testBadHtml)
	{
		return (testBadHtml != null) && (testBadHtml.equals(lastBadHtml) == false);
	}

	/**
	 * Turns the item and the optional stream metadata into the texts shown by dialog 2; empty
	 * artist, album and year hide those rows.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		String shoutcastText;
		// Metadata counts only when it is non-null and not the shared empty instance.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is added below the item title after a blank line; for title
			// "Radio" and song "Tune" the result is "Radio", two line separators, then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
				item.title;
			// Five lines: online or offline by whether online is non-zero, then current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(metadata.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// These three stay empty here, so onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with the fetch result; clears the fetch state at once, then does the dialog work on
	 * the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() { public void run()
			{
				// Drops the progress dialog before the info dialog is shown.
				removeDialog(3);
				fillTrackInfo(item, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isDifferentFromLastBadHtml(item.uri);
			}});
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Does nothing without a service or a playlist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare runs before the two playlists are compared.
				Playlist.prepare();
				// When the service already holds this exact object, only the playback state is
				// copied below.
				if (servicePlaylist != newPlaylist) {
					if (servicePlaylist.matches(newPlaylist) == false) {
						return;
					}
					// The service's playlist index is trusted when it points at the item the
					// service is playing; otherwise the current item is searched in the new
					// playlist, first by item, then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the service plays item X and the new playlist holds
							// X at position 4, the new playlist's current index becomes 4.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list shows the same state as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//========================================================================================
	//  CLASSES
	//========================================================================================

	//
	//  SetRingtoneReceiver
	//

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		//
		//  BroadcastReceiver overridden methods
		//

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only the action is read; both RINGTONE_SET and ERROR end without changing the
			// activity.
			String action = intent.getAction();
			// Neither result is acted upon
			if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//
	//  PlaylistManagerReceiver
	//

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		//
		//  BroadcastReceiver overridden methods
		//

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Starts as true and becomes false when there is no service or the service plays a
			// different playlist, so the reload below only touches a service already on this
			// playlist.
			boolean reloadService = true;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;

			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					(audioService.getPlaylist().matches(playlist) == false))) {
					reloadService = false;
				}
				// Saved modes override those stored in the loaded file.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				newPlaylist = Audio320294_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist becomes the activity's, is synced into the service with
					// its current track kept, shown, and saved again.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();
					// Only taken when reloadService is true, which implies a connected service.
					if (reloadService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After load the seek bar and blinking follow the service's state when it
					// plays this playlist.
					updateSeekBar();
					if ((audioService != null) && isServicePlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so a new one is expanded.
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same flow as loaded, minus the save, which the manager does after expanding.
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					(audioService.getPlaylist().matches(playlist) == false))) {
					reloadService = false;
				}

				// Update the playlist with the saved shuffle/repeat modes
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				newPlaylist = Audio320294_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (reloadService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expansion finished, so toolbar progress is hidden even when no playlist arrived.
				hideRefreshProgress();

			} else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.fenmeTia.qrbdgfhxhzfdg.Audio320294.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries a PlaylistStatus name; only an expansion error needs
				// handling, to stop the progress.
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch(status) {

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;

					}
				}
			}
		}
	}

	//
	//  AudioCacheServiceReceiver
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		//
		//  BroadcastReceiver overridden methods
		//

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	//
	//  AudioServiceReceiver
	//

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		//
		//  BroadcastReceiver overridden methods
		//

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Receives the service's state, position, text and error broadcasts.
			final String action = intent.getAction();

			// Make sure it is one we are playing
			if (isServicePlayingThisPlaylist() == false) {
				// Ignores broadcasts unless the service is playing this activity's playlist.
				return;
			}

			// Handle the various Broadcasts we can get
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// The state extra is a PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(stateText)) {
				// Preparing shows the new track's title, switches to the pause button, stops
				// blinking and zeroes the position.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Stopped resets the seek bar and clears the title unless it already shows the
				// no_track text.
				case Stopped:
					resetSeekBar();
					updateControlButtons(false);
					stopBlinking();
					if ((statusText != null) && (statusText.equals(getString(R.string.no_track)
						) == false)) {
						setTitleText("");
					}
					break;

				// Playing re-reads the duration and position and restarts the once-a-second
				// updater.
				case Playing:
					updateSeekBar();
					updateControlButtons(true);
					stopBlinking();
					break;

				// Paused blinks the current time and shows the play button.
				case Paused:
					updateControlButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws the rows so the per-row state matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates also refresh the time label.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped with a real status the title is
				// cleared instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(statusText.equals(getString(R.string.no_track)) == false)) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);

			} else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action) &&
					"com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				// An error message replaces the title.
				String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}

	}

	private void updateControlButtons(boolean isPlaying) {

		// The pause button shows only while playing this playlist; playback of another playlist
		// shows play.
		final boolean isPlayingThis = isPlaying && isServicePlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTitleText(final String title)
	{
		// Stored before the view lookup, so the status survives even when the view is missing.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Looks the view up lazily because onStop and recreation may leave the field null.
	 */
	private void setCurrentTimeText(final String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(final String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updateSeekBar()
	{
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

			// The bar works only while the service plays this playlist; otherwise it is disabled.
			if ((audioService != null) && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared() == true) {
					// Max is the duration as returned by the service; the labels use the same
					// values through TimeFormatter.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, the progress updater is started, which keeps posting itself
					// every second.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still plays this playlist; the
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
						if (fromuser && (audioService != null)) {
							if (isServicePlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {}
				});

				// Buttons are set from the service's playing flag.
				updateControlButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Brings cache entries for the playlist in line with the service and the files on disk, on a
	 * background thread, and redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		//
		//  Instance data
		//

		Audio320294 activity;

		//
		//  AsyncTask defined methods
		//

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// The playlist and services are read once; later changes to these fields do not affect
			// a running pass.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean changed = false;
			if ((playlist != null) && (cache != null)) {

				// First see what restrictions we have
				boolean keepCached = NetworkUtils.isCacheAvailable();
				// keepCached gates the check for missing saved files, and autoDownload gates
				// starting queued downloads.
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				// Then see who is playing what
				if (player != null) {
					// currentItem is the empty item when the service plays another playlist, so no
					// row counts as current.
					boolean isPlaylistMatched = playlist.matches(
						player.getPlaylist());
					AudioItem currentItem = isPlaylistMatched ?
						player.getCurrentItem() :
						AudioItem.empty();

					// Traverse each item of the playlist
					int tracks = playlist.size();
					// isCancelled is checked on every item, so cancelling in onStop ends the walk
					// early. The loop uses the playlist and services read once above.
					for(int i = 0; (i < tracks) && (isCancelled() == false); i += 1) {
						// isCancelled is checked per item, so cancelling in onStop ends the walk
						// early.
						AudioItem item = playlist.getItem(i);
						if (item != null){
							String uri = item.uri;
							boolean match = item.matches(currentItem);

							if (cache.containsItem(uri) == true) {
								CacheItem cacheItem = cache.getItem(uri);

								// Unmark saved files that no longer exist while the cache is available
								if ((cacheItem.saved == true) &&
									keepCached && !activity.cachedFileExists(uri)) {
									// A file marked saved but missing from disk is unmarked.
									cache.setSaved(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is cacheable and not live.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isCacheable() == true) &&
										(item.type.isLiveStream() == false)) {
										cache.download(item.uri, false/*persist*/, false/*autoplay*/);
									}

								// if PLAYING/STREAMING but not the current item then stop it
								} else if ((state == CacheItem.CacheState.PLAYING) ||
								           (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current one becomes STOPPED, so only one row shows
									// as active.
									if ((isPlaylistMatched == false) || (match == false)) {
										cache.setStatus(uri,
											CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the service state on the current item
							if (isPlaylistMatched && match) {
								// The current row gets STREAMING or PLAYING from the service, or
								// PAUSED; a stopped service leaves it as is.
								if (player.isPlaying() == true) {
									if (player.isStreaming() == true) {
										cache.setStatus(uri,
											CacheItem.CacheState.STREAMING);
									} else {
										cache.setStatus(uri,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (player.isPaused() == true) {
									cache.setStatus(uri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// Traverse each item of the playlist
					int tracks = playlist.size();
					// Without a player only the missing-file check runs.
					for(int i = 0; (i < tracks) && (isCancelled() == false); i += 1) {
						AudioItem item = playlist.getItem(i);
						if (item != null){
							String uri = item.uri;

							if ((cache.containsItem(uri) == true) &&
								(cache.getItem(uri).saved == true) &&
								keepCached && !activity.cachedFileExists(uri)) {
									cache.setSaved(uri, false);
									changed = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The result tells onPostExecute whether the rows need redrawing.
			return(new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged cache leaves the list alone.
			if ((isCancelled() == false) && (changed == true) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Reads the mode by name from the named preferences under "PLAYLIST_MODE", defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return(shuffleMode);
	}

	/**
	 * Reads the mode by name under "REPEAT_MODE", defaulting to OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return(repeatMode);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		int messageRes;
		switch(ringtoneType) {

		case RingtoneManager.TYPE_ALARM:
			messageRes = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			messageRes = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			messageRes = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String messageText = getString(messageRes);
		return(messageText);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon with activeTintColor; SHUFFLE keeps the current drawable
	 * and switches to tintColor.
	 */
	protected void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			switch(shuffleMode) {

			case SEQUENTIAL:
				indicatorButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				indicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				indicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	/**
	 * OFF uses the plain repeat icon with activeTintColor; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with tintColor.
	 */
	protected void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			switch(repeatMode) {

			case OFF:
				indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	/**
	 * The request is stored first so the permission result or rationale dialog can finish it.
	 */
	private void checkPermissionThenSetRingtone(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage write permission is needed before a track is set as a sound.
		boolean permissionGranted = ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED);
		if (permissionGranted == false) {
			// With a rationale the user confirms first; the request code 1, 2 or 3 then returns in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio320294.this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						}
						default:
							// Declining the rationale drops the pending request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
					cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With permission already granted the sound is set now and the pending request
			// cleared.
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the result returns
	 * through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				}
				default:
					// The negative button drops the pending request, just as cancelling the dialog
					// does.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
			cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(getString(android.R.string.ok), listener)
			.setNegativeButton(getString(android.R.string.cancel), listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not live, and
	 * telephony exists for ringtones, then asks SetRingtoneService to do the work with the item,
	 * the playlist folder and the sound type.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) :
					null;
				if (item != null) {
					if (item.type.isLiveStream() == false) {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed without it.
						boolean cannotSetRingtone = !hasTelephony() &&
						(ringtoneType == RingtoneManager.TYPE_RINGTONE);
						if (cannotSetRingtone == false) {
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(service);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	protected void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		// The local playlist is reshuffled every time SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist gets the same mode, and is reshuffled only when its order differs
		// from ours or we have no playlist, so both keep one order.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean reshufflePlaylist = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			if (reshufflePlaylist) {
				reshufflePlaylist = playlist != null ?
					servicePlaylist.hasSameOrder(playlist) == false :
					true;
				if (reshufflePlaylist == true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is saved by name under "PLAYLIST_MODE" for getSavedShuffleMode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The mode is applied to the service and the playlist, then drawn and saved under
	 * "REPEAT_MODE".
	 */
	protected void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(final String text)
	{
		if ((text != null) && (text.length() > 0)) {
			// Created once and reused; each call replaces its text and shows it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text from an item: the title plus an optional parenthesised part of album,
	 * artist and year, then the uri if shareable, all wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		// Build the string from the track metadata
		String intentContent = "";
		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// For title "Song", album "Live", no artist and year text "Y" the result is "Song
				// (Live, Y)".
				if (hasAlbum == true || hasArtist == true || hasYear == true) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}

				// Add a link if shareable
				if (item.isShareable()) {
					// The length check is always true here, since the title is known to be
					// non-empty.
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				intentContent = trackTitle;
			} else {
				// Without a title only the uri is used; a null or empty uri leaves the text empty.
				String itemUri = item.uri;
				if (itemUri != null) {
					if (itemUri.length() > 0) {
						intentContent = item.uri;
					}
				}
			}
		}
		// Even empty content is wrapped in listening_to, so callers never receive an empty string.
		String text = getString(R.string.listening_to, intentContent);
		return(text);
	}

	//========================================================================================
	//  FILE SCOPE CONSTANTS
	//========================================================================================

	//
	//  Activity Request Code
	//

	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	//
	//  Preferences
	//

	private static final String PREF_NAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";
	/**
	 * Key in the activity-private preferences for the first visible row.
	 */
	private static final String PLAYLIST_LIST_INDEX = "listIndex";

	//
	//  File constants
	//

	private static final String THIS_FILE_NAME = "Audio320294_playlist.json";

	/**
	 * Sets tintColor and activeTintColor from the argument or the toolbar theme, then applies them
	 * to the controls.
	 */
	private void applyThemeColors(final int tintColor)
	{

		// -1 takes the primary colour of the toolbar theme; when the theme cannot be resolved the
		// previous tintColor stays.
		if (tintColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.tintColor = tintColor;
		}

		// activeTintColor equals tintColor unless the toolbar theme yields an inactive variant of
		// it.
		this.activeTintColor = this.tintColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
				this.tintColor);
		}

		// Transport buttons and time and title labels use tintColor.
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.tintColor);
		}
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.tintColor);
		}
		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with activeTintColor; updateShuffleIndicator and
		// updateRepeatIndicator change it by mode.
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.tintColor);
		}
	}

}
