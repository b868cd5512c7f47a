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
import android.graphics.drawable.Drawable;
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

public class Audio320352 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Target file name that savePlaylist, loadPlaylist and expandPlaylist all pass to the playlist
	 * manager, so a save and a later load refer to the same stored playlist.
	 */
	static public final String AUDIO_SERVICE_FILENAME = "Audio320352_playlist.json";
	/**
	 * Handed to AudioCacheService.queueFile each time the cache connection is made, before the
	 * cache sync task runs.
	 */
	static public final String AUDIO_CACHE_FILENAME = "Audio320352_cache.dat";

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Managed-dialog ids for showDialog and onCreateDialog: this one shows the finished info, and
	 * PREPARE_TRACK_DIALOG shows progress while the info is fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from the permission request codes 1 to 3, which reuse the context-menu group numbers.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean sFirstRun = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * -1 means not resolved yet; onCreate fills it with the app-name resource id, which the share
	 * actions use for their fallback text.
	 */
	int contentId = -1;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
	 * recreation and compared with the no_track string by the receiver.
	 */
	String statusText;

	/**
	 * Pending sound request carried across the permission dialogs and the settings screen: the
	 * code is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the type is the
	 * playlist index. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Defaults until applyToolbarTheme runs: normalColor tints the active controls, and
	 * accentColor tints the shuffle and repeat indicators in their off state.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still pending,
	 * and onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so it is already true once the bind request is
	 * accepted, before the connection arrives.
	 */
	private boolean cacheBound;

	/**
	 * Started by the cache connection and cancelled in onStop; its result decides whether the list
	 * is redrawn.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Switches that gate the context-menu entries and actions for ringtone, notification sound,
	 * alarm sound and share; each group is offered and acted on only while its switch is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;

	/**
	 * Alternated by the blinker runnable to flash the current-time text while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Inflated once by onCreateDialog and reused by onPrepareDialog to fill the info fields and
	 * read back the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; saved so the dialog state
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	private static final int PREPARE_TRACK_DIALOG = 3;
	/**
	 * Track whose info is being fetched; set before showing the progress dialog and cleared when
	 * the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URL that isNewBadHtml compares against. Live streams whose URL equals it skip the metadata
	 * fetch. It is volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Values shown by the info dialog, written by showTrackInfo and saved with the instance state,
	 * so a recreated dialog can be refilled without fetching again.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog, read from its ScrollView on save and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager instead of built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while the activity hands over a retained non-configuration instance, and cleared in
	 * onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private TrackInfoTask cacheLoadTask;

	/**
	 * Remembers a refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether the refresh item stays in the options menu; saved across recreation.
	 */
	private boolean refreshNeeded;

	/**
	 * Created on the main thread with the activity, so runnables posted to it touch views on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Display rotation at creation time, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio320352_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the controls, list and playlist, restores the saved dialog and refresh state, then
	 * starts the content ad and applies the toolbar colours. Service binding and receiver
	 * registration are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio320352_activity_title);

		// The music-controls stub is inflated here. With NO_ID the inflated root keeps the id from
		// its own layout file instead of taking one from the stub.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons switches
		// their visibility; every control routes its clicks to onClick on this activity.
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;

		button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip relayout when only the item contents change, which
		// happens on every notifyDataSetChanged from the receivers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept if already set; otherwise resolved once from the app name.
		if (contentId == -1) contentId = ResourceUtils.getAppNameResId(this);

		// true while track info is shown or still being fetched
		boolean waitingForTrackInfo = false;

		// Keys read here must match the ones written in onSaveInstanceState, including the odd
		// "LastBad7Html" spelling; a renamed key silently restores null or false.
		if (savedInstanceState != null)
		{
			waitingForTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = waitingForTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled pending item means a fetch was running when the old instance went away,
			// so the screen counts as waiting for track info even if the dialog flag was false.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				waitingForTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the title view straight away, before the audio
			// service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		// Only one of three things happens here. If the manager is idle, an expandable playlist is
		// loaded asynchronously and a fixed one is built at once; if the manager is busy, its
		// pending broadcast will deliver the playlist.
		if (Audio320352_PlaylistManager.isLoading(this) == false)
		{
			// The saved playlist arrives later through PlaylistManagerReceiver. The age limit is
			// 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while the info dialog is up or pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320352_track_types, R.array.Audio320352_track_files);

			if (playlistExpandable == true)
			{
				refreshNeeded = true;

				// while track info is shown or pending, accept a saved playlist of any age
				loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? (24L * 60 * 60 * 1000) : 0L); // 24 hour timeout
			}
			else
			{
				// The playlist id and class name written here must match those used by
				// expandPlaylist, so that playlists from either path compare as the same playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio320352/playlist_800052_703316_320352";

				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio320352_track_files, R.array.Audio320352_track_titles,
					R.array.Audio320352_track_descriptions, R.array.Audio320352_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.className = Audio320352.this.getClass().getName();

				// The list adapter gets the finished playlist right away, since no broadcast will
				// come for a fixed list.
				playlist = tracks.build();

				this.refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability here; after recreation the bundled value
			// is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320352_track_types, R.array.Audio320352_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If an expansion is running, the spinner is resumed; startRefreshAnimation only
			// records the wish until the menu item exists.
			if (Audio320352_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the media stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

    	// The literal 0xffffffff is the int -1, so applyToolbarTheme takes its theme-lookup branch
    	// instead of using white directly.
    	applyToolbarTheme(0xffffffff);
	}

	/**
	 * Binds the player and cache services and registers the three receivers; onStop undoes each of
	 * these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding passes a START action and a player-type extra of 0; the result arrives in
		// playerConnection.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// Binding result stored directly, so onStop unbinds only a bind that was accepted.
			cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null after onStop, which keeps a restart from registering a
		// second instance.
		if (audioServiceReceiver == null)
		{
			// Setup receiver
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			// Setup receiver
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			// Setup receiver
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, filter);
		}

		// Usually runs before the service connects, in which case it just disables the seek bar;
		// onServiceConnected calls it again once the service is available.
		this.updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the list position and playback cursor on every pause, so refreshList can scroll back
	 * after recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		this.savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * Undoes onStart in reverse. An expandable playlist is handed to the manager for saving unless
	 * the manager is already saving or expanding it, so its own result is not overwritten.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio320352_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelled so a running cache sync cannot redraw the list after the activity has stopped.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a completed or still pending bind.
		if (serviceBound == true || bindRequested == true)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
	
		if (playlistManagerReceiver != null)
		{
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached title view makes the next updateSeekBar refill the title from the
		// service. Clearing seekBar also ends the progressUpdater loop, which checks it on every
		// tick.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The blinker is stopped and any running info fetch is cancelled, so neither can post back
	 * into a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinker.stop();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the dialog, fetch and refresh flags under the keys onCreate reads. The scroll offset
	 * is only refreshed from the view while the info dialog is visible; otherwise the last stored
	 * value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo == true) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Refills a managed dialog each time it is shown: the info dialog from the stored fields, and
	 * the progress dialog by starting the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Each section (artist, album, year, trackShoutcast, description) shows its
				// heading, divider and text only when the field is non-empty; otherwise all three
				// are hidden. A missing title falls back to track_has_no_title.
				if ((showingTrackInfo == true) && (trackInfoView != null))
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : this.getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted instead of run at once, so the scroll happens after the
								// newly set description has been measured; an immediate scrollTo
								// could be clamped to the old content height.
								scrollView.post(new Runnable()
								{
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Starts the fetch for pendingItem. Live streams fetch metadata unless their URL
			// equals lastBadHtml, in which case the info is shown from the item alone; other
			// tracks read file info from an asset or from a stream.
			case PREPARE_TRACK_DIALOG:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri) == true)
						{
							pendingItem = item;
							infoTask = new StreamMetadataTask(new Audio320352MetadataListener(this, item));
							infoTask.execute(item.uri);
						}
						else
						{
							// Posted to the handler instead of run inline, because onPrepareDialog
							// is still inside showDialog for the progress dialog.
							handler.post(new Audio320352ShowTrackInfoTask(this, item));
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener listener = new Audio320352TrackInfoListener(this, item);

						if (item.isAsset())
						{
							infoTask = new AssetInfoTask(listener);

							try
							{
								// Asset path gets the playlist folder as a prefix when one is set;
								// for example folder "music" and uri "a.mp3" open "music/a.mp3",
								// while a null or empty folder opens "a.mp3".
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) path = folder + "/" + path;

								infoTask.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, state is cleared, the progress
								// dialog removed and the failure shown.
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Audio320352TrackInfoErrorTask(this));
								}
							}
						}
						else
						{
							infoTask = new StreamInfoTask(listener);
							infoTask.execute(item.uri);
						}
					}
				}
				else
				{
					// No pending item, for example after cancellation, is reported through the
					// same error task as a failed asset open.
					if (handler != null)
					{
						handler.post(new Audio320352TrackInfoErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Creates each managed dialog once; later showings reuse it through onPrepareDialog until
	 * removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
						{
							// OK and cancel both clear the flag, so a recreated activity does not
							// reopen the dialog.
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			}

			case PREPARE_TRACK_DIALOG:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling stops the fetch and removes the dialog, so the next showDialog
					// builds a fresh one and runs onPrepareDialog again.
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							Audio320352.this.removeDialog(PREPARE_TRACK_DIALOG);
						}
					}
				});
				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Every menu item carries the playlist index as its item id and the action as its group id,
	 * matching what onCreateContextMenu adds. An id of -1 and unknown groups go to the superclass.
	 * A known group that cannot act breaks out of the switch and still reports the item as
	 * handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		int index = item.getItemId();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				// Sound assignment runs in two stages: without write-settings access the user is
				// first sent to the system screen, and after that the storage permission is
				// checked. The group number becomes the pending request code, and the index
				// becomes the pending type.
				case 1:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, index);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(1, index);
							return true;
						}
					}
					break;
				}

				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, index);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(2, index);
							return true;
						}
					}
					break;
				}

				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, index);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(3, index);
							return true;
						}
					}
					break;
				}

				case 4:
				{
					if (shareAllowed)
					{
						// Shares the selected track's text; if the item or playlist is missing, a
						// toast is shown and the action still counts as handled.
						intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String text = buildListeningToText(audioItem);
								if (text.length() == 0)
								{
									String title = ResourceUtils.getAppName(this, contentId);

									text = this.getString(R.string.listening_to, title);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							this.startActivity(intent);
							return true;
						}
					}
					break;
				}

				// Downloads a cacheable, non-live track. The extra boolean differs between groups
				// 11 and 12 and matches the AUTOPLAY extra of the intent fallback. The fallback
				// starts the cache service directly when it is not bound.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);

								this.startService(intent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();

							return true;
						}
					}
					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
								return true;
							}
							else
							{
								intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);

								this.startService(intent);
								return true;
							}
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case 13:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}

				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							else
							{
								intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);

								this.startService(intent);
								return true;
							}
						}
					}
					break;
				}

				case 14:
				case 15:
				{
					this.playTrack(index);

					getEventName();
					this.getActivityTitleForAnalytics();

					return true;
				}

				// Pause and stop only apply when the clicked row is the current track of the
				// playlist the service is playing; otherwise the click does nothing.
				case 16:
				{
					if (audioService != null)
					{
						if ((playlist != null) && (playlist.matches(audioService.getPlaylist()) == true))
						{
							if (playlist.isCurrentIndex(index) == true)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

								this.startService(intent);
								return true;
							}
						}
					}
					break;
				}

				case 17:
				{
					if (audioService != null)
					{
						if ((playlist != null) && (playlist.matches(audioService.getPlaylist()) == true))
						{
							if (playlist.isCurrentIndex(index) == true)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

								this.startService(intent);
								return true;
							}
						}
					}
					break;
				}

				// Resets the saved resume position to 0. For the track now playing in the service
				// it also seeks to 0; for any other track only the cache progress changes, and
				// only when the cache service is bound.
				case 18:
				{
					boolean needRefresh = false;

					if ((audioService != null) && (playlist != null))
					{
						if ((playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(index) == true))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}

							needRefresh = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);

								needRefresh = true;
							}
						}

						if (needRefresh == true)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Stores the item and opens the progress dialog, whose onPrepareDialog starts the
				// fetch.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							pendingItem = audioItem;
							this.showDialog(PREPARE_TRACK_DIALOG);
						}
					}
					return true;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the options menu, keeping share only when shareVisible is set and refresh only when
	 * refreshNeeded is set. A refresh animation requested earlier is started now that its item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}

				consumed = true;
				break;
			}

			// Text is chosen in order: the service's now-playing text plus the item URI when the
			// service is prepared; otherwise the playlist's current item; otherwise the app name.
			// Each is wrapped in the listening_to string, and a "no track" title is skipped.
			case R.id.share:
			{
				String text = "";

				if ((audioService != null) && (audioService.isPrepared() == true))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0))
					{
						if (!title.equals(this.getString(R.string.no_track)))
						{
							text = this.getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isShareable() == true))
					{
						// Add the real URL to clarify what is playing
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						text = buildListeningToText(audioItem);
					}
				}

				if (text.length() == 0)
				{
					String title = ResourceUtils.getAppName(this, contentId);

					text = this.getString(R.string.listening_to, title);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);

				consumed = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				break;
			}

			// Repeat choices only apply and count as handled when a playlist exists.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);

					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);

					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);

					consumed = true;
				}
				break;
			}

			// Saves the list position, then asks the manager to rebuild the playlist; the new one
			// arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
			{
				this.savePlaylistState();
				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();

				consumed = true;
				break;
			}
		}

		if (consumed == true)
		{
			return true;
		}
		else
		{
			if (super.onOptionsItemSelected(item) == true)
				return true;
		}

		return false;
	}

	/**
	 * Ticks the submenu entries that match the stored modes. Shuffle modes other than SEQUENTIAL
	 * tick "on", and an unknown repeat mode ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				switch (shuffleMode)
				{
					case SEQUENTIAL:
					{
						subItem = subMenu.findItem(R.id.shuffle_mode_off);
						break;
					}

					default:
					{
						subItem = subMenu.findItem(R.id.shuffle_mode_on);
						break;
					}
				} 

				if (subItem != null) subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}

					case ONE_TRACK:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					}

					case ALL_TRACKS:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					}

					default:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
	
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups passed on by requestStoragePermission. They
	 * map to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), and the pending
	 * index names the track. A denial or an empty result array does nothing, and the pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRequestType, 1);
				}
				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRequestType, 2);
				}
				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRequestType, 4);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Back from the write-settings screen: if access is now granted, the saved request moves on to
	 * the storage-permission stage; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings() == true)
				{
					if ((pendingRequestCode != -1) && (pendingRequestType != -1))
					{
						requestStoragePermission(pendingRequestCode, pendingRequestType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returning to a stopped screen refreshes expandable playlists according to the manager
	 * status: EXPANDED triggers a fresh expansion, SAVED reloads with the 24-hour age limit, and
	 * other states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio320352_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Index is a playlist position and type a RingtoneManager constant. It checks in order:
	 * external storage mounted, playlist present, valid index, not a live stream, and telephony
	 * present when a ringtone is asked for. Each failure shows a toast. On success it starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setAsSound(int index, int type)
	{
		boolean available = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			available = true;
		}

		if (available == true)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);

						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		if (type != RingtoneManager.TYPE_ALARM)
		{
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

				default:
				{
					throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	/**
	 * Attaches the adapter on first use and afterwards only swaps its playlist, then scrolls to
	 * the index saved by savePlaylistState (0 if none).
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio320352));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);

			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		// After a pending refresh, track 0 starts when the service is stopped, or when it is
		// paused on a different playlist. A paused service on this same playlist is left alone,
		// and the flag is cleared either way.
		if ((pendingRefresh == true) && (playlist != null) && (audioService != null))
		{
			boolean same = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || ((audioService.isPaused()) && (same == false)))
			{
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * App-wide named preferences holding the modes, apart from the activity-private preferences
	 * used for list position.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF; valueOf throws if the stored name is
	 * not a RepeatMode constant. The playlist and service values are used only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			repeatMode = Playlist.RepeatMode.OFF;

			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row; RecyclerView.NO_POSITION (-1, an empty or unlaid list)
	 * becomes 0. commit writes synchronously so the values exist before a following onCreate reads
	 * them.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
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
	 * Applies the mode to both the activity playlist and the service playlist. The service copy is
	 * reshuffled only when hasSameOrder says its order differs from the activity playlist, so a
	 * shared or already matching list is not shuffled twice. The choice is then stored and the
	 * toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist mediaPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (mediaPlaylist != null)
		{
			mediaPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean same = (playlist != null ? mediaPlaylist.hasSameOrder(playlist) : false);
				if (same == false)
				{
					mediaPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon in the dimmer accent colour, and SHUFFLE keeps the icon
	 * in the normal colour, so the tint alone shows whether shuffle is on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (view == null) return;

		Drawable drawable;
		int color = accentColor;

		switch (shuffleMode)
		{
			case SEQUENTIAL:
			{
				drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawable);

				color = accentColor;
				break;
			}

			case SHUFFLE:
			{
				color = normalColor;
				break;
			}

			default:
			{
				drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawable);

				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		} 

		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the repeat icon in the accent colour, ONE_TRACK the repeat-one icon, and ALL_TRACKS
	 * the repeat icon, both in the normal colour. The colour filter set last is the one that stays
	 * on the view.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view == null) return;

		Drawable drawable;
		int color = accentColor;

		switch (repeatMode)
		{
			case OFF:
			{
				drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);

				color = accentColor;
				break;
			}

			case ONE_TRACK:
			{
				drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				view.setImageDrawable(drawable);

				color = normalColor;
				break;
			}

			case ALL_TRACKS:
			{
				drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);

				int baseColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				view.setColorFilter(baseColor);

				color = normalColor;
				break;
			}

			default:
			{
				drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);

				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		} 

		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped; callers use it to decide whether controls act on the service or only on the
	 * local list.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playing = false;

		if ((audioService != null) && (playlist != null))
		{
			boolean same = playlist.matches(audioService.getPlaylist());
			if (same == true)
			{
				playing = true;
			}
		}

		return playing;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		}
		else progressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * With the service holding this playlist, the seek bar is enabled, its maximum set to the
	 * track duration, and position and times filled in, with -1 shown as 0 and "0:00". While
	 * playing, the once-a-second progressUpdater loop starts. Otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (this.isPlaylistPlaying() == true))
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared() == true)
				{
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);

					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String timeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					this.setTimeCurrent(timeText);

					maxPosition = audioService.getDuration();
					timeText = "0:00";
					if (maxPosition != -1) timeText = TimeFormatter.format(maxPosition);
					setTimeTotal(timeText);

					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
					{
						// Only user drags seek, and only when this playlist is in the service;
						// programmatic setProgress calls from the updater come through with
						// fromuser false and are ignored.
						if ((fromuser == true) && (audioService != null))
						{
							if (Audio320352.this.isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							setTimeCurrent(getTimeText(progress));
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

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot instead of the intent, so the slot must
	 * be set before the service starts; the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.action.SAVE", null, this, Audio320352_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", AUDIO_SERVICE_FILENAME);

		Audio320352_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	/**
	 * maxAgeMillis of 0 is what onCreate passes while track info is shown or pending; the
	 * manager's answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.action.LOAD", null, this, Audio320352_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", AUDIO_SERVICE_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		this.startService(intent);
	}

	/**
	 * Puts an empty template playlist with the shared id, class name and stored modes in the
	 * manager's slot, then passes the four resource arrays. The manager is asked to save the
	 * result after expanding, so the receiver does not save it again. The spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320352_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio320352/playlist_800052_703316_320352";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();

		Audio320352_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320352_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320352_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320352_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320352_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", AUDIO_SERVICE_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the service is playing this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = (playing && isPlaylistPlaying());

		if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause == true) playButton.setVisibility(ImageButton.GONE);
			else playButton.setVisibility(ImageButton.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause == true) pauseButton.setVisibility(ImageButton.VISIBLE);
			else pauseButton.setVisibility(ImageButton.GONE);
		}
	}

	/**
	 * Moves the local cursor, then asks the service to play that index. A missing adapter item or
	 * an unbound service leaves only the cursor moved. If the service is not yet bound, the same
	 * play intent is also used to bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem mediaItem = (adapter != null ? adapter.getItem(index) : null);
		if (mediaItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);

				startService(intent);

				// Forces updateSeekBar to refill the title from the new track.
				trackTitleView = null;

				if (serviceBound == false)
				{
					bindRequested = true;
					this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Stores the text first, so it is saved and restorable even when the view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null) trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String timeText)
	{
		if (currentTimeView == null) currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTimeTotal(String timeText)
	{
		if (totalTimeView == null) totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Flashes the current-time text by alternating its visibility on each run; started when
	 * playback pauses, and stopped on play, stop, preparing and destroy.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the bar and current time, then reposts itself every 1000 ms while the service is
	 * playing. The loop ends once the service stops playing or onStop clears seekBar.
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
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(getTimeText(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static String getTimeText(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;

		this.playTrack(position);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds "title (details)" from the non-empty artist, album and year, comma-joined in that
	 * order. For example, title "Song", artist empty, album "Best", year "1999" gives "Song (Best,
	 * 1999)", and a title alone gives "Song". A shareable item then gets a space and its URI. An
	 * item without a title gives its URI, and the text is finally wrapped in the listening_to
	 * string.
	 */
	private String buildListeningToText(AudioItem audioItem)
	{
		String text = "";

		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
		{
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean showArtist = (artist != null) && (artist.length() > 0);
			boolean showAlbum = (album != null) && (album.length() > 0);
			boolean showYear = (year != null) && (year.length() > 0);

			if (showArtist || showAlbum || showYear)
			{
				text = title + " (";
				if (showArtist)
				{
					text += artist;
					if (showAlbum) text += ", " + album;
					if (showYear) text += ", " + year;
				}
				else
				{
					if (showAlbum)
					{
						text += album;
						if (showYear) text += ", " + year;
					}
					else
					{
						if (showYear) text += year;
					}
				}
				text += ")";
			}
			else
			{
				text = title;
			}

			if (audioItem.isShareable()) text += " " + audioItem.uri;
		}
		else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
		{
			text = audioItem.uri;
		}

		String listeningTo = this.getString(R.string.listening_to, text);
		return listeningTo;
	} 

	/**
	 * Adds one entry per allowed action, each with group id = action and item id = playlist index
	 * for onContextItemSelected. The ringtone entry also needs telephony. Cache entries need a
	 * bound cache service and a cacheable non-live track, and they offer cancel while downloading,
	 * delete once saved, and download otherwise.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int index)
	{
		AudioItem audioItem;

		if ((playlist != null) && (playlist.isValidIndex(index) == true))
		{
			audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneAllowed == true) && (hasTelephony()))
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed == true)
			{
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed == true)
			{
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed == true)
			{
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && (audioCacheService != null))
			{
				CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.saved)
				{
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
				else
				{
					contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; null always gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean isNew = false;

		if (url != null)
		{
			if (url.equals(lastBadHtml) == false)
			{
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * Clears the fetch state at once, then does the UI work on the handler. The progress dialog is
	 * removed first and the info dialog shown afterwards.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					Audio320352.this.removeDialog(PREPARE_TRACK_DIALOG);

					String text;
					// Metadata counts as present unless it is null or the very object returned by
					// TrackMetadata.empty() (a reference comparison). Present metadata adds the
					// song title after two line separators and fills trackShoutcast with status,
					// listener, peak, max and bitrate lines.
					if ((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String newLine = System.getProperty("line.separator");

						trackTitle = audioItem.title;
						if (metadata.getSongTitle().length() > 0) trackTitle += newLine + newLine + metadata.getSongTitle();

						text = "";
						text += Audio320352.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						text += Audio320352.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						text += Audio320352.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						text += Audio320352.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						text += Audio320352.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackTitle = audioItem.title;
						text = "";
					}

					trackShoutcast = text;
					trackArtist =  "";
					trackAlbum =  "";
					trackYear =  "";
					trackDescription = audioItem.description;

					// A new info dialog always opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio320352.this.showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, with the answer in onActivityResult. Cancel, another button or
	 * dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		String message = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						Audio320352.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}

					case DialogInterface.BUTTON_NEUTRAL:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}; 

		this.showConfirmDialog(message, yesListener, cancelListener);
	}

	/**
	 * Without storage permission, shows the rationale dialog when the platform asks for one and
	 * otherwise requests directly. The group number is the permission request code, so
	 * onRequestPermissionsResult can tell the three sound types apart. With permission already
	 * granted, the sound is set at once and the pending request cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int requestType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) == true)
    		{
    			String message = this.getString(R.string.file_save_permission_request);

    			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
    			{
        			public void onClick(DialogInterface dialog, int which)
        			{
        				switch (which)
        				{
        					case DialogInterface.BUTTON_POSITIVE:
        					{
				    			String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        						// Uses the pending field instead of the captured argument; both
        						// hold the same value unless another request replaced it while the
        						// dialog was open.
        						ActivityCompat.requestPermissions(Audio320352.this, permissions, pendingRequestCode);
	    						break;
	    					}

    						case DialogInterface.BUTTON_NEGATIVE:
    						{
            					pendingRequestCode = -1;
            					pendingRequestType = -1;
    							break;
    						}

    						case DialogInterface.BUTTON_NEUTRAL:
    						default:
    						{
            					pendingRequestCode = -1;
            					pendingRequestType = -1;
    							break;
    						}
        				}
   					}
    			};

    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    			{
        			public void onCancel(DialogInterface dialog)
        			{
        				pendingRequestCode = -1;
        				pendingRequestType = -1;
        			}
    			}; 

    			this.showConfirmDialog(message, yesListener, cancelListener);
    		}
    		else
    		{
    			String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    			ActivityCompat.requestPermissions(this, permissions, requestCode);
    		}
    	}
    	else
    	{
			switch (requestCode)
			{
				case (1):
				{
					setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case (2):
				{
					setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case (3):
				{
					setAsSound(requestType, RingtoneManager.TYPE_ALARM);
					break;
				}
    		}

			pendingRequestCode = -1;
			pendingRequestType = -1;
    	}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-button dismissal.
	 */
	private void showConfirmDialog(String message,
   		   						   DialogInterface.OnClickListener yesListener,
   		   						   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).
						setMessage(message).
						setPositiveButton(getString(android.R.string.ok), yesListener).
						setNegativeButton(getString(android.R.string.cancel), yesListener).
						setOnCancelListener(cancelListener).
						create().
						show();
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Checks that the cached copy of the given track exists on disk
	private boolean isCachedFileAvailable(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service the newly loaded playlist while keeping the service's current track.
		// When the service already holds a different playlist object that does not match, nothing
		// changes. The service's own index is trusted only if its item is the service's current
		// item; otherwise the track is searched in the new list by item, then by URI. The playback
		// state is copied over before the hand-off.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist mediaPlaylist = audioService.getPlaylist();
			if (mediaPlaylist != null)
			{
				Playlist.prepare();

				if (mediaPlaylist != newPlaylist)
				{
					if (!mediaPlaylist.matches(newPlaylist)) return;

					int index = mediaPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(mediaPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles the cache with the playlist off the main thread and returns whether any entry
	 * changed. onPostExecute redraws the list only for a true result from a task that was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio320352 activity;

		@Override
		protected final Boolean doInBackground(Object... args)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean saveCache = false;
			if ((currentPlaylist != null) && (cache != null))
			{
				boolean resume = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (player != null)
				{
					boolean same = currentPlaylist.matches(player.getPlaylist());

					// When the service plays another playlist, the empty item stands in for the
					// current track, so no row counts as current.
					AudioItem current = (same ? player.getCurrentItem() : AudioItem.empty());

					int trackCount = currentPlaylist.size();
					for (int index = 0; !isCancelled() && (index < trackCount); ++index)
					{
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean currentTrack = audioItem.matches(current);
	
							if (cache.containsItem(fromUri))
							{
								CacheItem cacheItem = cache.getItem(fromUri);
								// While caching is enabled, a saved flag is cleared when the
								// cached file no longer exists.
								if (cacheItem.saved && resume && !activity.isCachedFileAvailable(fromUri))
								{
									cache.setSaved(fromUri, false);
									saveCache = true;
								}
	
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED entries start downloading only while
								// NetworkUtils.isDownloadAllowed() is true; for entries in any
								// other state, PLAYING or STREAMING is reset to STOPPED unless the
								// track is the one the service is on.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED))
								{
									if ((audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
									{
										cache.download(audioItem.uri, false, false);
									}
								}
								else
								{
									if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
									{
										if ((!same) || (!currentTrack))
										{
											cache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
											saveCache = true;
										}
									}
								}
							}
	
							// The current track's cache entry mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player leaves
							// it unchanged.
							if ((same == true) && (currentTrack == true))
							{
								if (player.isPlaying())
								{
									if (player.isStreaming()) cache.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									else cache.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									saveCache = true;
								}
								else if (player.isPaused())
								{
									cache.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									saveCache = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound, only stale saved flags are cleared.
					int trackCount = currentPlaylist.size();
					for (int index = 0; !isCancelled() && (index < trackCount); ++index)
					{
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;

							if (cache.containsItem(fromUri) && cache.getItem(fromUri).saved
								&& resume && !activity.isCachedFileAvailable(fromUri))
							{
								cache.setSaved(fromUri, false);
								saveCache = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(saveCache);
		}

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
        	Boolean saveCache = (Boolean)object;
			if (!isCancelled() && (saveCache == true))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
        }
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
	 * never changes these controls. STATE_CHANGED ends by redrawing the list so row states follow
	 * the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!Audio320352.this.isPlaylistPlaying()) return;

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState)
				{
					case Playing:
					{
						Audio320352.this.updateSeekBar();
						Audio320352.this.updatePlayPauseButtons(true);

						if ((Audio320352.this.blinker != null) && (currentTimeView != null))
						{
							Audio320352.this.blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						Audio320352.this.updatePlayPauseButtons(false);

						if (Audio320352.this.blinker != null)
						{
							Audio320352.this.blinker.start();
						}
						break;
					}

					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar)Audio320352.this.findViewById(R.id.seekbar);

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						Audio320352.this.setTimeCurrent("0:00");

						Audio320352.this.updatePlayPauseButtons(false);

						if ((Audio320352.this.blinker != null) && (currentTimeView != null))
						{
							Audio320352.this.blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop, the title is blanked unless it already shows the no_track text.
						if (statusText != null)
						{
							if (!statusText.equals(Audio320352.this.getString(R.string.no_track)))
							{
								Audio320352.this.setTrackTitle("");
							}
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							Audio320352.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio320352.this.updatePlayPauseButtons(true);

						if ((Audio320352.this.blinker != null) && (currentTimeView != null))
						{
							Audio320352.this.blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						Audio320352.this.setTimeCurrent("0:00");
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					Audio320352.this.setTimeCurrent(getTimeText(progress));
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) text = Audio320352.this.getString(R.string.no_track);
				else
				{
					// A new text arriving after playback has stopped blanks the title unless it
					// currently shows no_track; an empty text always becomes no_track.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && (!statusText.equals(Audio320352.this.getString(R.string.no_track))))
						{
							text = "";
						}
					}
				}
				Audio320352.this.setTrackTitle(text);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (text != null) Audio320352.this.setTrackTitle(text);
			}
		}
	};

	/**
	 * On connect, the service playlist wins when it is non-empty and matches this one: the
	 * activity adopts that same object so both share one cursor and one order. If the service has
	 * no tracks, it gets this playlist. A non-matching, non-empty service playlist is left playing
	 * untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
	            if (Audio320352.this.blinker != null)
	            {
	                Audio320352.this.blinker.start();
	            }
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist mediaPlaylist = audioService.getPlaylist();
				if ((mediaPlaylist != null) && (mediaPlaylist.size() != 0))
				{
					boolean same = playlist.matches(mediaPlaylist);
					if (same == true)
					{
						playlist = mediaPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(mediaPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingRefresh == true)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only clears the bound flag; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is connected, the cache file is queued and a sync task started, so
	 * cache state is reconciled on every start.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.queueFile(Audio320352.AUDIO_CACHE_FILENAME);

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320352.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			cacheLoadTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Picks up playlists that the manager finished in the background. samePlaylist is computed
	 * before the swap and is true when the service has no playlist or its playlist matches the
	 * current one; only then does the new object replace the service's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist saveList = Audio320352_PlaylistManager.getCurrentPlaylist();
				// A loaded playlist gets the stored modes, is synced into the service, is shown,
				// and is then saved again through the manager.
				if (saveList != null)
				{
					playlist = saveList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (samePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If nothing could be loaded, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same steps as for a load, without the save, since expandPlaylist already asked
				// the manager to save after expanding; the spinner stops even when no playlist
				// came back.
				Playlist savedList = Audio320352_PlaylistManager.getCurrentPlaylist();
				if (savedList != null)
				{
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320352.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name it does not know; only an expansion error
					// has a visible effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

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
    };

	/**
	 * Before Android 6.0 (M), write-settings access is not a runtime permission, so the method
	 * returns true.
	 */
	private boolean canWriteSettings()
	{
	    boolean can = true;

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	      	can = Settings.System.canWrite(this);
	    }

	    return can;
	}

	/**
	 * Loads the content ad into the same layout as onCreate once a delayed ad load is signalled.
	 */
	@Override // OnDelayedAdLoadListener
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
	 * it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) return false;
		}
		return true;
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
	 * just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

					this.startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					this.startService(intent);
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					this.startService(intent);
				}

				break;
			}

			case R.id.prev:
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

					this.startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}

			case R.id.next:
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					this.startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}

			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
			// naming the new mode.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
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
				break;
			}
		}
	}

	/**
	 * Reuses one Toast, so quick taps replace the message instead of queuing several toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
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
	 * -1 means use the toolbar theme's primary colour, or keep the current colour if the theme
	 * attribute does not resolve. The accent becomes the theme's inactive variant of that colour,
	 * or stays equal to it without a theme. Play, pause, prev, next and the texts take the normal
	 * colour; shuffle and repeat take the accent.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
        if (toolbarColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
            	Context context = ThemeUtils.getThemedContext(this, theme);
            	this.normalColor = ThemeUtils.getPrimaryColor(context);
            }
        }
        else
        {
        	this.normalColor = toolbarColor;
        }
        this.accentColor = this.normalColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
        	Context context = ThemeUtils.getThemedContext(this, theme);
        	this.accentColor = ThemeUtils.getInactiveColor(context, this.normalColor);
        }

		ImageView playImage = (ImageView)this.findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(normalColor);

		TextView timeText = (TextView)this.findViewById(R.id.time_current);
		if (timeText != null) timeText.setTextColor(normalColor);

		ImageView imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView totalText = (TextView)this.findViewById(R.id.time_total);
		if (totalText != null) totalText.setTextColor(normalColor);
	}

	/**
	 * A swatch colour of -1 leaves the controls background unchanged; the highlight colour goes to
	 * applyToolbarTheme, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int highlightColor)
	{
		if (color != -1)
		{
			this.toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(highlightColor);
	}
}
