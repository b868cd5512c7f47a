/*
 * An Android activity that shows a list of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Audio320433_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. Playback state, position and now-playing text arrive through AudioServiceReceiver and
 * drive the seek bar, the time labels and the play/pause buttons. Shuffle and repeat modes are
 * kept in shared preferences and pushed into both the activity's playlist and the service's
 * playlist. Service bindings and receivers are set up in onStart and released in onStop, so every
 * callback that touches a service must tolerate a null or unbound reference.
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
 * The activity is the click listener for the transport buttons and also the item-click and
 * context-menu listener for PlaylistAdapter rows, which is why refreshPlaylistView passes this
 * three times to the adapter.
 */
public class Audio320433 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not resolved yet; onCreate replaces it with the app-name resource id, which becomes
	 * the share text when no track text can be built.
	 */
	int shareTextResId = -1;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Together with pendingRequestType, this carries a sound request across permission dialogs and
	 * the system settings screen: the code is 1 (ringtone), 2 (notification) or 3 (alarm) and the
	 * type is the playlist position. Both are -1 when nothing is pending and are reset after each
	 * outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private static boolean sFirstRun = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so quick repeated mode toggles replace the visible text instead of
	 * queueing a new toast for each press.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * activeColor and inactiveColor both start as the same ARGB value; applyActiveColor recomputes
	 * them from the toolbar theme or the swatch text color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound is set by playerConnection when the binding completes, while serviceStarting is
	 * set as soon as bindService is issued; onStart checks both so a second bind is not started
	 * before the first connects, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean boundToCacheService = false;
	/**
	 * These flags gate the ringtone, notification and alarm entries, both when the context menu is
	 * built and when an item is handled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; task callbacks
	 * use it to run dialog work there.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * Builds the share text for one item as the title followed by whichever of album, artist and
	 * year are non-empty, in parentheses and comma-separated, then the uri if the item is
	 * shareable. For example title "Song", album "A", no artist and year "2000" gives "Song (A,
	 * 2000)"; with only an artist "B" it gives "Song (B)". With no title the text is the uri
	 * alone. The result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean album_available = (album != null && album.length() > 0);
				boolean artist_available = (artist != null && artist.length() > 0);
				boolean year_available = (year != null && year.length() > 0);
						
				if (album_available || artist_available || year_available)
				{
					title += " (";

					if (album_available)
					{
						title += album;
			
						if (artist_available)
							title += ", " + artist ;
	
						if (year_available)
							title += ", " + year;
					}
					else if (artist_available)
					{
						title += artist;
			
						if (year_available)
							title += ", " + year;
					}
					else if (year_available)
						title += year;

					title += ")";
				}

				if (audioItem.isShareable())
				{		
					if (title.length() > 0)
						title += " ";
							
					title += audioItem.uri;					
				}

				nowPlayingText = title;
			}
			else
			{
				String fileName = audioItem.uri;
				
				if (fileName != null && fileName.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Binding callbacks for AudioService. On connect the service is taken from the binder, the
	 * seek bar and blink state are brought in line with it, and the playlists are reconciled
	 * before any deferred playback starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder exposes the service through serviceRef; the cast assumes the binder is a
			// ServiceBinder for AudioService.
			audioService = (AudioService) (((ServiceBinder) iBinder).serviceRef).get();
			serviceBound = true;
			setupSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no tracks takes this activity's playlist but does not start
				// playing, because autoplay is switched off.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance, so the current index and playback state it shows are the
					// ones the service updates.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(servicePlaylist);
				}
				
				// Playback deferred until the service connected is started here from the first
				// track, and the flag is cleared so it runs only once.
				if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			
			updateModeIndicators();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, the
	 * user either sees a rationale dialog whose OK button asks for it, or is asked directly; the
	 * answer arrives in onRequestPermissionsResult with the same request code. If the permission
	 * is already held, the sound is set at once for the RingtoneManager type matching the code.
	 */
	private void setSoundWithPermission(int requestCode, int which)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = which;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// The same listener serves both OK and Cancel (see showPermissionDialog),
						// so anything other than the positive button abandons the pending request.
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320433.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
					
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
		{
			// pendingRequestCode was assigned from requestCode above, so this maps 1, 2 and 3 to
			// ringtone, notification and alarm; any other code sets nothing but still clears the
			// pending state.
			switch (pendingRequestCode)
			{
				case 1:
					setSoundForItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSoundForItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSoundForItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Row taps play the tapped track; a negative position such as RecyclerView.NO_POSITION (-1) is
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id to name the action and its item id to carry the row position,
	 * which onContextItemSelected decodes. Groups used here: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 12 download, 13 cancel download, 19 delete download.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires isPhone, because setSoundForItem refuses ringtones on
		// devices without telephony.
		if (ringtoneEnabled && isPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);

		// Download entries appear only for cacheable, non-live items while the cache service is
		// bound; the entry shown depends on the cache entry: downloading offers cancel, saved
		// offers delete, anything else offers download.
		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && boundToCacheService && cacheService != null)
		{
			CacheItem cacheItem = cacheService.getItem(audioItem.uri);

			if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else if (cacheItem.saved)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			else
				menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
	}

	/**
	 * Returning to the activity refreshes ads and, for expandable playlists, follows the manager's
	 * recorded status: an expanded list is rebuilt, a saved list is reloaded with PLAYLIST_MIN_AGE
	 * as the age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio320433_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(PLAYLIST_MIN_AGE);
		}

	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves what onCreate needs to resume a track-info fetch or an open info dialog, plus the
	 * refresh-spinner and playlist flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the last stored trackInfoScrollY is not written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saving refreshAnimating lets onCreate restore the request, so the spinner restarts once
		// onCreateOptionsMenu has the refresh item.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio320433_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast is created on first use and
	 * its text replaced.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means take the active color from the toolbar theme's primary color; if the
	 * theme attribute does not resolve, activeColor keeps its previous value. inactiveColor
	 * defaults to activeColor and is dimmed through ThemeUtils when the theme resolves. Transport
	 * buttons and time labels get the active color, while the shuffle and repeat indicators start
	 * from the inactive color until updateModeIndicators sets them.
	 */
	private void applyActiveColor(int value)
	{
		if (value == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
			activeColor = value;

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
			inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null)
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null)
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView) findViewById(R.id.track_title);

		if (titleTextView != null)
			titleTextView.setTextColor(activeColor);

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(activeColor);

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);

		if (prevImageView != null)
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImageView = (ImageView) findViewById(R.id.next);

		if (nextImageView != null)
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImageView != null)
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null)
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(activeColor);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
	 * other mode restore the plain shuffle icon tinted with the inactive color. A missing
	 * indicator view makes this a no-op.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		int color = inactiveColor;
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton == null)
			return;

		switch (shuffleMode)
		{
			case SHUFFLE:
				color = activeColor;
				break;

			case SEQUENTIAL:
				color = inactiveColor;
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;

			default:
				color = inactiveColor;
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

				return;
			}

		imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffling each
	 * in SHUFFLE mode, then updates the indicator and persists the mode name under PLAYLIST_MODE,
	 * which getShuffleMode reads back. commit writes synchronously, so a following getShuffleMode
	 * sees the new value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist only needs its own shuffle when it is not the one already shuffled above
				if (((playlist != null) && !servicePlaylist.hasSameOrder(playlist)) || (playlist == null))
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Button presses pass a message and get a toast; menu selections pass null and stay
		// silent.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon. For
	 * ALL_TRACKS the final tint is activeColor, since the SRC_IN filter set after the switch
	 * replaces the primary-color filter set inside it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		int color = inactiveColor;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView == null)
			return;

		switch (repeatMode)
		{
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			case OFF:
				color = inactiveColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;

			case ONE_TRACK:
				color = activeColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;

			default:
				color = inactiveColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * The service receives the mode through its setter, the local playlist through its field, and
	 * the name is persisted under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OK and Cancel share one click listener, so it must tell them apart by the button id;
	 * dismissing with back or outside goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
		.setPositiveButton(getString(android.R.string.ok), listener)
		.setNegativeButton(getString(android.R.string.cancel), listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * The Play and Pause buttons are mutually exclusive. Playing is shown only when the service
	 * holds this activity's playlist, so playback of another list leaves Play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Static and given the activity, so CacheSyncTask can call it from its background thread.
	 * Returns true only when the cache service is bound, the name is non-empty and a file exists
	 * at the path the cache service maps it to.
	 */
	static boolean isCachedFile(Audio320433 activity, String audioFile)
	{
		if ((activity.cacheService != null) &&
			(audioFile != null) &&
			(audioFile.length() > 0))
		{
			File cachedFile = new File(activity.cacheService.getPath(audioFile));

			if (cachedFile.exists())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; null never counts as new.
	 * onPrepareDialog uses this to decide whether to fetch stream metadata for a live item.
	 */
	private boolean isNewBadHtml(String html)
	{
		if ((html != null) && !html.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	/**
	 * Fills the fields onPrepareDialog displays. With metadata, the title becomes the item title,
	 * a blank line and the song title, and the stream block lists online status, current and
	 * unique listeners, peak, maximum and bitrate on separate lines. Without it only the item
	 * title is used and the stream block is empty. Artist, album and year are always cleared, so
	 * those rows are hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		String shoutcastText;

		// Metadata that is the same reference as TrackMetadata.empty() is treated as absent, like
		// null.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the in-flight request first, so the progress dialog's cancel listener and
	 * onSaveInstanceState no longer see a running fetch. The dialog calls are posted to uiHandler
	 * because callers may run off the main thread: the progress dialog is removed, the fields are
	 * filled and the info dialog opens scrolled to the top.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata)
	{
		currentTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Stores the request, then explains the need for the write-settings permission. OK opens the
	 * system screen for this app's package; the result comes back to onActivityResult as
	 * REQUEST_WRITE_SETTINGS, which resumes through setSoundWithPermission with the stored values.
	 * Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = itemId;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones, telephony; each failure shows a long toast and stops. When all pass, the
     * item, the playlist folder and the RingtoneManager type are handed to SetRingtoneService,
     * which does the work in the background.
     */
    private void setSoundForItem(int position, final int ringtoneType)
    {

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
		
		AudioItem audioItem = null;
		
		if (playlist.isValidIndex(position))
			audioItem = playlist.getItem(position);
        
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

		if (audioItem.type.isLiveStream())
		{
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

	/**
	 * The item id is the row position set in onCreateContextMenu, and -1 means an item that did
	 * not come from that menu. The group id selects the action; unknown groups go to super, and
	 * handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Sound requests first need the write-settings permission on API 23 and later, then
			// storage permission in setSoundWithPermission, and only then reach setSoundForItem.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}

				break;

			// Sharing sends a plain-text ACTION_SEND with the item's now-playing text; a missing
			// item or playlist shows an error toast and sends nothing.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					int errorResourceId = R.string.error_could_not_get_selected_item;
			
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
			
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
			
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
			
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
					}
					else
					{
						errorResourceId = R.string.error_no_playlist;
						Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
					}
			
					if (intent != null)
						startActivity(intent);
				}

				break;
				
			// Only records the item and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
			case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
                            audioItem.type.isLiveStream();
							
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}

				break;
			
			// Downloads the item with autoplay on. Without a bound cache service the same request
			// goes to AudioCacheService as a DOWNLOAD intent, which starts the service if needed.
			case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							eventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
			
			// Same as the previous group but with autoplay off; this is the action the context
			// menu's download entry uses.
			case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}
			
			// Cancelling needs the bound cache service, because no intent path exists for it here.
			case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					
					break;
				}
			
			case 14:
			case 15:
				{
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
				}
				
				break;
				
			// Pauses only when the row is the current track of the playlist the service is
			// playing; rows from other lists or other tracks are ignored.
			case 16:
				{
					boolean isCurrentTrack = false;
					
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
								isCurrentTrack = true;
							else
								isCurrentTrack = false;
						}
					}

					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
				
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
						
			// Stops under the same current-track rule as pause.
			case 17:
				{
					boolean isCurrentTrack = false;
					
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
								isCurrentTrack = true;
							else
								isCurrentTrack = false;
						}
					}

					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
						
			// Resets the saved position to 0. For the current track the service seeks to 0 and the
			// cache progress is cleared; for any other row only the cache progress is cleared.
			// Both cases redraw the list, except a current-track reset when the service playlist
			// does not match.
			case 18:
				{
					boolean adapterNeedsUpdate = false;
					
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = false;
						
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								isCurrentTrack = true;
								adapterNeedsUpdate = true;
							}
							else
								isCurrentTrack = false;
						}

						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							adapterNeedsUpdate = true;
						}
					}
					
					if (adapterNeedsUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					
					break;
				}
						
			// Deletes the downloaded copy, directly when the cache service is bound, otherwise
			// through a DELETE intent to AudioCacheService.
			case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}
						
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Receives AudioService broadcasts while the activity is started. All of them are ignored
	 * unless the service holds this activity's playlist, so playback of another list never moves
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	
			if (!isPlaylistActive())
				return;
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must hold the name of a PlaybackState constant; Enum.valueOf
				// throws on an unknown or null name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE"));
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
	
				switch (state)
				{
					case Stopped:
						{
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
	
							// A stop clears the title unless it already reads the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
	
						break;
	
					// Preparing shows the service's now-playing text and resets the position to
					// 0:00 before duration is known.
					case Preparing:
						{
	
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
	
							updatePlayPauseButtons(true);
							stopBlinking();
							
							if (seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTimeText("0:00");
						}
	
						break;
	
					case Playing:
						{
							setupSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
						}
							
						break;
	
					case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
						}
	
						break;
						
					default:
						break;
				}
	
				// Every state change redraws the rows, so per-track indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is in the same units as the seek bar maximum, which setupSeekBar
				// takes from getDuration, and TimeFormatter turns it into the label.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
	
					seekBar.setProgress(seekPosition);
					
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeString);
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
	
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is stopped and the status does not already read no-track, matching the
				// Stopped handling above.
				if (newText != null && newText.length() != 0)
				{
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
							newText = "";
				}
				else
					newText = getString(R.string.no_track);
	
				setTrackTitle(newText);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives Audio320433_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
	 * current playlist, reapply the stored modes, sync it with the service and redraw; only LOADED
	 * also saves and restores the paused blink. NOT_LOADED falls back to expanding from resources,
	 * and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it tells whether the service had no
				// list or was using the previous one; only then does the service receive the new
				// list below.
				final boolean isCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio320433_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					
					// A freshly loaded list is saved again through the manager.
					requestSave();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
		
					setupSeekBar();
	
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved list to load, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio320433_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
	
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner started by expandPlaylist stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatusText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
	
				if (errorStatusText != null)
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatusText);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
	
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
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
	 * Background pass started each time the cache service connects. It reconciles every playlist
	 * item's cache entry with the files on disk and, when a player exists, with the player's
	 * state, returning a Boolean that says whether anything changed; the adapter redraws on the UI
	 * thread only then. The activity field must be set before execute, and onStop cancels the
	 * task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio320433 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// The references are read once at start, so later rebinding does not affect a running
			// pass.
			Playlist playlist = this.activity.playlist;
			AudioCacheService cache = this.activity.cacheService;
			AudioService player = this.activity.audioService;
			boolean playlistChanged = false;
			boolean currentTrackInPlaylist = false;

			// With no playlist or no cache service there is nothing to reconcile and the result is
			// false.
			if (playlist == null || cache == null)
				return new Boolean(playlistChanged);
			
			// The downloaded flag is cleared only when the cache is available and the file is gone
			// from its cached path; that is counted as a change.
			boolean syncOnlyCachedTracks = NetworkUtils.isCacheAvailable();
			// Queued entries are downloaded only when NetworkUtils allows downloads.
			boolean autoCacheTracks = NetworkUtils.isDownloadAllowed();
			
			if (player != null)
			{
				currentTrackInPlaylist = playlist.matches(player.getPlaylist());
				// Starts from AudioItem.empty() and takes the player's current item only when the
				// player holds an equivalent playlist, so items of other lists are never treated
				// as current.
				AudioItem currentAudioItem = AudioItem.empty();

				if (currentTrackInPlaylist)
					currentAudioItem = player.getCurrentItem();
				
				int trackCount = playlist.size();
			
				playlistChanged = false;
			
				for (int i = 0; i < trackCount; i++)
				{
					// Cancellation is checked per item, so onStop ends the loop at the next item.
					if (isCancelled())
						break;
					
					AudioItem audioItem = playlist.getItem(i);
					
					if (audioItem == null)
						continue;
					
					String file = audioItem.uri;
					boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
				
					if (cache.containsItem(file))
					{
						CacheItem cacheItem = cache.getItem(file);
						
						if (cacheItem.saved && syncOnlyCachedTracks && !Audio320433.isCachedFile(this.activity, file))
						{
							cache.setSaved(file, false);
							playlistChanged = true;
						}
						
						CacheItem.CacheState state = cacheItem.state;
						
						// Automatically downloads queued tracks
						if (autoCacheTracks && (state == CacheItem.CacheState.QUEUED))
						{
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								cache.download(audioItem.uri, false, false);
							}
						}
						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!currentTrackInPlaylist || !isCurrentAudioItem))
						{
							cache.setStatus(file, CacheItem.CacheState.STOPPED);
							playlistChanged = true;
						}
					}

					// The current item's entry mirrors the player: streaming, playing or paused. A
					// player in any other state leaves the entry alone and, through continue, does
					// not count as a change.
					if (currentTrackInPlaylist && isCurrentAudioItem)
					{
						if (player.isPlaying())
						{
							if (player.isStreaming())
								cache.setStatus(file, CacheItem.CacheState.STREAMING);
							else
								cache.setStatus(file, CacheItem.CacheState.PLAYING);
						}
						else if (player.isPaused())
							cache.setStatus(file, CacheItem.CacheState.PAUSED);
						else
							continue;
					
						playlistChanged = true;
					}
				}
			}
			else
			{
				int trackCount = playlist.size();
				playlistChanged = false;
				
				for (int i = 0; i < trackCount; i++)
				{
					if (isCancelled())
						break;

					AudioItem audioItem = playlist.getItem(i);
					
					if (audioItem == null)
						continue;
					
					String file = audioItem.uri;
					
					if (cache.containsItem(file))
					{
						CacheItem cacheItem = cache.getItem(file);
						
						if (cacheItem.saved)
						{
							if (syncOnlyCachedTracks && !Audio320433.isCachedFile(this.activity, file))
							{
								cache.setSaved(file, false);
								playlistChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; nothing is redrawn after cancellation or when no entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean playlistChanged = (Boolean)result;
			
			if (!isCancelled())
			{
				if (playlistChanged)
				{
					if (this.activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Refreshes the seek bar and time label once, then reschedules itself 1000 ms later through
	 * the seek bar while the service is playing; it stops on its own once playback stops. A
	 * position of -1 means unknown and shows 0:00. setupSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar != null)
			{
				int audioPlayerSeekPosition = audioService.getPosition();
					
				if (audioPlayerSeekPosition != -1)
				{
					seekBar.setProgress(audioPlayerSeekPosition);
					
					String timeString = TimeFormatter.format(audioPlayerSeekPosition);
					setCurrentTimeText(timeString);
				}
				else
				{
					seekBar.setProgress(audioPlayerSeekPosition);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Returns "audio_event", built from the lower-cased type name.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException, and callers in this activity pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId = -1;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * statusText is saved in instance state and compared by the broadcast handlers, so it is
	 * updated even when the view cannot be found.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Marks the position as current in the local playlist, reads the item through the adapter,
	 * hands the playlist to the service with autoplay off and sends a play action carrying the
	 * track index. If the service is not bound yet, the same intent binds it and seek-bar setup
	 * waits for onServiceConnected. Clearing trackTitleView makes the next setupSeekBar refresh
	 * the title from the service.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (playlistAdapter != null)
			audioItem = playlistAdapter.getItem(position);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			setupSeekBar();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved file; the age value travels as the
	 * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long minimumAge)
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.LOAD", null, this, Audio320433_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist built from the track directory, the stored modes
	 * and this class's name, then passes the resource array ids so the manager can expand the list
	 * in the background and save it. The answer arrives as PLAYLIST_EXPANDED or ERROR, which stop
	 * the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320433_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.playlistId = TRACK_DIR;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = this.getClass().getName();
		Audio320433_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320433_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320433_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320433_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320433_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as every listener; later calls swap in
	 * the current playlist. The list then scrolls to the row stored by savePlaybackPosition, which
	 * uses the activity-private preferences, not getPrefs. Pending playback starts from track 0
	 * only if the service is stopped, or paused on another list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		// specify an adapter
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320433));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if (startPlaybackPending && playlist != null && audioService != null)
		{
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			
			if (audioService.isStopped() ||  (audioService.isPaused() && (!isCurrentPlaylist)))
				playTrack(0);
			
			startPlaybackPending = false;
		}
	}

	/**
	 * Named preferences shared under PREFERENCES_KEY that hold the shuffle and repeat modes;
	 * distinct from getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF when unset; an unknown stored name makes valueOf throw.
	 * The fallback below runs only when getPrefs returns null, since valueOf never returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sharedPreferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		
		if (sharedPreferences != null)
		{
			String text = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Same pattern for PLAYLIST_MODE with SEQUENTIAL as default: prefs first, then the playlist,
	 * then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences sharedPreferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		
		if (sharedPreferences != null)
		{
			String text = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index, in the activity-private preferences. Called from
	 * onPause and before a manual refresh.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager == null)
			return;
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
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

	/**
	 * Installs the given playlist in the service while keeping the service's current track. A
	 * service with no list receives it directly. A service on an unrelated list is left untouched.
	 * Otherwise the current track is carried over: if the service's index is valid and points at
	 * its current item that index is reused, else the item is searched by identity and then by
	 * uri. For example, a current item found at index 2 of the new list makes 2 current.
	 */
	private void syncPlaylist(Playlist oldPlaylist)
	{
		if (audioService == null || oldPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
		{
			Playlist.prepare();
	
			// The lookup is skipped only when the service already holds this very instance.
			if (servicePlaylist != oldPlaylist)
			{
				if (servicePlaylist.matches(oldPlaylist))
				{
					int currentTrackInServicePlaylist = servicePlaylist.getCurrentIndex();
					int currentTrackInOldPlaylist = 0;
							
					// Locate the service's current track in the given playlist
					if (currentTrackInServicePlaylist == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrackInServicePlaylist), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						
						if (currentAudioItem != null)
						{
							currentTrackInOldPlaylist = oldPlaylist.indexOf(currentAudioItem);

							if (currentTrackInOldPlaylist == -1)
								currentTrackInOldPlaylist = oldPlaylist.indexOfUri(currentAudioItem.uri);
						}
						else
							currentTrackInOldPlaylist = -1;
					}
					else 
						currentTrackInOldPlaylist = servicePlaylist.getCurrentIndex();
	
					if (oldPlaylist.isValidIndex(currentTrackInOldPlaylist))
						oldPlaylist.setCurrentIndex(currentTrackInOldPlaylist);
				}
				else
					return;
			}
			
			// The list also takes the service's playback state, so rows and controls start from
			// what the service is doing.
			oldPlaylist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(oldPlaylist);
		audioService.startIndex = 0;
	}
	
	/**
	 * True only when the service exists and holds a playlist matching the one shown here; many
	 * controls and all service broadcasts depend on this.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Treats a missing TelephonyManager as a phone; only a phone type of NONE counts as no
	 * telephony.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the progress spinner. Until the menu exists,
	 * refreshAnimating records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			// The menu item is not ready yet; start once it is created
			refreshAnimating = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}

	/**
	 * The manager reads the playlist from its static current slot, so the slot is set before the
	 * SAVE intent is sent.
	 */
	private void requestSave()
	{
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.action.SAVE", null, this, Audio320433_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio320433_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then resets it and the label to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * The label is forced visible after stopping, so a blink cannot leave it hidden; with no
	 * cached label view nothing is stopped.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The list shown by the adapter; it may be replaced by manager broadcasts or by the service's
	 * equivalent instance on connect.
	 */
	private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * File name the manager loads and saves; CACHE_FILE names the cache service's list file and
	 * TRACK_DIR the playlist id and folder used when building.
	 */
	private static final String PLAYLIST_FILE = "Audio320433_playlist.json";
	private static final String CACHE_FILE = "Audio320433_cache.dat";
	private static final String TRACK_DIR = "Audio320433/playlist_800052_703316_320433";
	private static final String PREFERENCES_KEY = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * On connect the cache service queues its list file and a fresh CacheSyncTask reconciles the
	 * playlist; the task is kept so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService) (((ServiceBinder) iBinder).serviceRef).get();
			boundToCacheService = true;
			cacheService.queueFile(CACHE_FILE);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320433.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			boundToCacheService = false;
			pendingLoader = null;
		}
	};

	/**
	 * Inflated by onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
	 * a Parcelable, and restoring it makes onCreate reload the playlist with no minimum age.
	 */
	AudioItem trackInfoItem;
	private TrackInfoTask pendingLoader;
	private AudioService audioService;
	private AudioCacheService cacheService;
	TrackInfoTask currentTask;
	/**
	 * The uri that isNewBadHtml compares against; it survives recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private String statusText;

	/**
	 * Managed dialog ids: 2 is the info dialog, 3 the progress dialog shown while info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	private boolean refreshAnimating;
	private boolean refreshEnabled;
	private MenuItem refreshMenuItem;
	/**
	 * 86,400,000 ms is 24 hours; PLAYLIST_NO_MIN_AGE passes 0 instead.
	 */
	private static final long PLAYLIST_MIN_AGE = 86400000L;
	private static final long PLAYLIST_NO_MIN_AGE = 0L;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private boolean retainedForConfigChange;
	private boolean startPlaybackPending;
	
	/**
	 * Each tick the Blinker runs this runnable, which shows the current-time label on one tick and
	 * hides it on the next, giving the paused blink.
	 */
	private Blinker blinkController = new Blinker(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, then sets up the
	 * playlist. If the manager is idle, an expandable list is loaded in the background and any
	 * other list is built at once from resources. If a load is already running, as after
	 * recreation, the activity waits for its broadcast and restarts the spinner when expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320433_activity_title);

		// The controls are inflated from the stub before the button lookups below, because those
		// views live in the inflated layout.
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();

			if (musicControlsView == null)
				musicControlsViewStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
		
		if (prevImageButton != null)
			prevImageButton.setOnClickListener(this);

		ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);

		if (nextImageButton != null)
			nextImageButton.setOnClickListener(this);
		
		ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleImageButton != null)
			shuffleImageButton.setOnClickListener(this);
		
		ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeatImageButton != null)
			repeatImageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareTextResId == -1)
			shareTextResId = ResourceUtils.getAppNameResId(this);

		boolean saveAfterLoad = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A fetch in progress when the activity was destroyed forces the load below to ignore
			// the saved file's age.
			if (trackInfoItem != null)
				saveAfterLoad = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear= savedInstanceState.getString("TrackInfoYear");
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

		startPlaybackPending = false;
		
		if (!Audio320433_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320433_track_types, R.array.Audio320433_track_files);
			
			if (playlistExpandable)
			{
				refreshEnabled = true;
				// For example, reopening with the info dialog showing loads with age limit 0; a
				// plain start uses the 24-hour limit.
				startPlaylistLoad(showingTrackInfo || saveAfterLoad ? PLAYLIST_NO_MIN_AGE : PLAYLIST_MIN_AGE);
			}
			else
			{
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.playlistId = TRACK_DIR;
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio320433_track_files, R.array.Audio320433_track_titles, R.array.Audio320433_track_descriptions, R.array.Audio320433_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = this.getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320433_track_types, R.array.Audio320433_track_files);
				refreshEnabled = playlistExpandable;
			}
			
			if (Audio320433_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyActiveColor(-1);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them on
	 * every show. The info dialog clears showingTrackInfo on OK or cancel. The progress dialog's
	 * cancel aborts the running fetch and removes itself, so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}

		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Checks the submenu item matching each stored mode; any shuffle mode other than SEQUENTIAL
	 * counts as on, and any repeat mode other than ALL_TRACKS or ONE_TRACK selects off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode items
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			
			if (shuffleModeMenu != null)
			{
				int shuffleModeId = R.id.shuffle_mode_on;
				
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleModeId = R.id.shuffle_mode_off;
	
				MenuItem shuffleModeOnMenuItem = shuffleModeMenu.findItem(shuffleModeId);
				
				if (shuffleModeOnMenuItem != null)
					shuffleModeOnMenuItem.setChecked(true);
			}
		}
		
		// Repeat mode items
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			
			if (repeatModeMenu != null)
			{
				int repeatModeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
						
				switch (repeatMode)
				{
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}
				
				MenuItem repeatModeOnMenuItem = repeatModeMenu.findItem(repeatModeId);
				
				if (repeatModeOnMenuItem != null)
					repeatModeOnMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is forced into the toolbar or removed. The refresh item is kept only when
	 * refreshEnabled, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share builds its text from the service when it has a prepared track, else from the
	 * playlist's current item, falling back to the app name. Refresh stores the list position and
	 * rebuilds the playlist from resources.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{	
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
			break;
			
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			isHandled = true;
			break;

		case R.id.share:
				{
					String nowPlayingText = "";
					
					// Service text equal to the no-track string is not shared; the uri is appended
					// only for shareable items.
					if (audioService != null && audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();
			
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							nowPlayingText = getString(R.string.listening_to, title);
			
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null && audioItem.isShareable())
						{
							if (nowPlayingText.length() > 0)
								nowPlayingText += " ";
								
							nowPlayingText += audioItem.uri;					
						}
					}
					else if (playlist != null)
					{
						int itemPosition = playlist.getCurrentIndex();
						
						if (itemPosition != -1)
							nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
		
					if (nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
		
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(intent);
				}
				
				isHandled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}

			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			isHandled = true;
			
			break;
		}

		if (!isHandled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	/**
	 * Stops the blink, cancels any info fetch and drops the service reference, so later callbacks
	 * see no service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkController.stop();

		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();

		retainedForConfigChange = false;
	}
	
	/**
	 * For the info dialog, each row and its heading and separator are shown only when its field is
	 * non-empty, and the title falls back to track_has_no_title. For the progress dialog, the
	 * fetch for trackInfoItem starts here: stream metadata for live items, embedded tags for
	 * assets and other files. An item missing at this point posts an error task instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// Get the Title TextView element and set the text appropriately
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (titleTextView != null)
					{
						String title = "";
						
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);
							
						titleTextView.setText(title);
					}
					
					// Get the Artist LinearLayout element and TextView and set the text appropriately
					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistLabelView != null)
							artistLabelView.setVisibility(View.VISIBLE);
						
						if (artistSeparatorView != null)
							artistSeparatorView.setVisibility(View.VISIBLE);

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabelView != null)
							artistLabelView.setVisibility(View.GONE);

						if (artistSeparatorView != null)
							artistSeparatorView.setVisibility(View.GONE);

						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					
					// Get the Album LinearLayout element and TextView and set the text appropriately
					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumLabelView != null)
							albumLabelView.setVisibility(View.VISIBLE);
						
						if (albumSeparatorView != null)
							albumSeparatorView.setVisibility(View.VISIBLE);

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabelView != null)
							albumLabelView.setVisibility(View.GONE);

						if (albumSeparatorView != null)
							albumSeparatorView.setVisibility(View.GONE);

						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					
					// Get the Year LinearLayout element and TextView and set the text appropriately
					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearLabelView != null)
							yearLabelView.setVisibility(View.VISIBLE);
						
						if (yearSeparatorView != null)
							yearSeparatorView.setVisibility(View.VISIBLE);

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabelView != null)
							yearLabelView.setVisibility(View.GONE);

						if (yearSeparatorView != null)
							yearSeparatorView.setVisibility(View.GONE);

						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					// Get the Shoutcast LinearLayout element and TextView and set the text appropriately
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					
					// Get the Description LinearLayout element and TextView and set the description text appropriately
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the dialog lays out its new
							// text; scrolling at once could be clamped to the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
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
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem audioItem = trackInfoItem;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// A live uri equal to lastBadHtml skips the network request and shows the
						// dialog with empty metadata.
						if (isNewBadHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;

							TrackInfoListener metadataListener = new Audio320433MetadataListener(this, audioItem);
							StreamMetadataTask task = new StreamMetadataTask(metadataListener);
							currentTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
							showTrackInfoDialog(audioItem, TrackMetadata.empty());
					}
					else
					{
						trackInfoItem = audioItem;

						TrackInfoListener tagsListener = new Audio320433TrackInfoListener(this, audioItem);

						if (audioItem.isAsset())
						{							
							AssetInfoTask task = new AssetInfoTask(tagsListener);
							currentTask = task;

							try
							{
	                            String path = audioItem.uri;
	                            String folder = playlist != null ? playlist.folder : null;

	                            // For example, uri "a.mp3" with folder "f" opens "f/a.mp3" from
	                            // assets.
	                            if (folder != null && !"".equals(folder))
	                                path = folder + "/" + path;

								// openFd throws IOException when the asset cannot be opened; the
								// catch clears the fetch and posts a task that still shows the
								// dialog for the item.
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								currentTask = null;
								trackInfoItem = null;
								
								if (uiHandler != null)
								{
									uiHandler.post(new Audio320433ShowTrackInfoTask(this, audioItem));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(tagsListener);							
							currentTask = task;

							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else if (uiHandler != null)
				{
					uiHandler.post(new Audio320433TrackInfoErrorTask(this));
				}
			}
			
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Looks up the seek bar again each call. It is disabled, and setup stops, unless the service
	 * holds this activity's playlist. For a prepared track the maximum is the duration and the
	 * bar, both time labels and the title are synced, and the 1-second updater starts when
	 * playing. The listener seeks only for user drags on the active playlist.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
			}
			else
			{
				seekBar.setEnabled(false);
				return;
			}
				
			if (audioService.isPrepared())
			{
				int seekStopPosition = audioService.getDuration();
				seekBar.setMax(seekStopPosition);

					// A null title view means it was never looked up or was dropped by playTrack
					// or onStop, so the service's now-playing text is shown again.
					if (trackTitleView == null)
					{
						statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}

					int audioPlayerSeekPosition = audioService.getPosition();
						
					if (audioPlayerSeekPosition != -1)
					{
						seekBar.setProgress(audioPlayerSeekPosition);
						
						String timeString = TimeFormatter.format(audioPlayerSeekPosition);
						setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

				int totalTrackTime = audioService.getDuration();
				String totalTrackTimeString = "0:00";

				// A duration of -1 means unknown and shows 0:00.
				if (totalTrackTime != -1)
					totalTrackTimeString = TimeFormatter.format(totalTrackTime);

				setTotalTimeText(totalTrackTimeString);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
				seekBar.setProgress(0);
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlaylistActive())
								audioService.seekTo(progress);
								
							String timeString = TimeFormatter.format(progress);
							setCurrentTimeText(timeString);
						}
					}
				}

				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}
	 
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			updatePlayPauseButtons((audioService.isPlaying()));
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player with the START action and player type extra 0, guarded by serviceStarting
	 * against a second bind in progress, then binds the cache service and registers the three
	 * receivers if they are not registered yet. setupSeekBar runs at once, and again from
	 * onServiceConnected once the player is available.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!boundToCacheService)
			boundToCacheService = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				registerReceiver(audioReceiver, audioFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320433.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		setupSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Cached views are dropped so
	 * they are looked up again, and the spinner is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio320433_PlaylistManager.isSaving(this))
				requestSave();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (boundToCacheService)
		{
			unbindService(cacheConnection);
			boundToCacheService = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the text color goes to
	 * applyActiveColor, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyActiveColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Back from the system write-settings screen: if the permission is now held the stored sound
	 * request resumes; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestType != -1)
						setSoundWithPermission(pendingRequestCode, pendingRequestType);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * Request codes 1 to 3 are the ones setSoundWithPermission passes, and pendingRequestType
	 * holds the row position. The pending state is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSoundForItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSoundForItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSoundForItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
				
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	/**
	 * Below API 23 there is no runtime write-settings permission, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				Settings.System.canWrite(this)));
	}

	/**
	 * Play hands this playlist to the service and starts it from the playlist's current index.
	 * Prev and next go to the service only when it is playing this list; otherwise they move the
	 * local current index and redraw without starting playback. The shuffle button toggles
	 * shuffle, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNumber = 0;
					
					if (playlist != null)
						trackNumber = playlist.getCurrentIndex(); 
						
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
			}
		}
	}
}
