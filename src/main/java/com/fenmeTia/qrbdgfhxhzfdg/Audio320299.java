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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

public class Audio320299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Helper for checking the parent theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * The app name resource ID.
	 */
	int appNameResId = -1;

	/**
	 * Always return false for custom window color handling.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Determine if the parent activity can be reached with the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Get the parent class names for this activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This activity is not a detail activity.
	 *
	 * @return Always false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The Toolbar is enabled for this activity.
	 *
	 * @return Always true.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Apply the toolbar colors to the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
		// White is treated as "no swatch color". The previous toolbarColor and the controls'
		// background are then kept unchanged.
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// The status color also decides the control colors. White makes applyThemeColors read them
		// from the toolbar theme.
		applyThemeColors(statusColor);
	}

	/**
	 * Called when the user leaves the activity by pressing Home.
	 */
	@Override
	protected void onUserLeaveHint() {
		// The superclass method is intentionally not called.
	}

	/**
	 * Return the name of the activity title for use in analytics.
	 *
	 * @return The name of the activity title for use in analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320299_activity_title);
	}

	/**
	 * Return the audio type string.
	 *
	 * @return The audio type string.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Build now playing text.
	 *
	 * @param item The item to use.
	 * @return The now playing text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText;
		StringBuilder builder = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if ((title == null) ||
					(title.length() <= 0)) {
				String uri = item.uri;
				if ((uri != null) &&
						(uri.length() > 0)) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			} else {
				builder.append(title);

				String artist = item.artist;
				String album  = item.album;
				String year   = item.year;

				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum  = ((album != null) && (album.length() > 0));
				boolean haveYear   = ((year != null) && (year.length() > 0));

				// Example: title "Song", artist "A", year "2001" gives "Song (A, 2001)". With only
				// album "B" it gives "Song (B)". With none of the three, no parentheses are added.
				boolean haveParens = (haveArtist || haveAlbum || haveYear);
				if (haveParens) {
					builder.append(" (");
					if (haveArtist) {
						builder.append(artist);
						if (haveAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (haveYear) {
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (haveAlbum) {
						builder.append(album);
						if (haveYear) {
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (haveYear) {
						builder.append(year);
					}
					builder.append(")");
				}

				// A remote item also gets its uri after a space.
				boolean includeUri = item.isShareable();
				if (includeUri) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(item.uri);
				}
				nowPlayingText = builder.toString();
			}
		} else {
			nowPlayingText = "";
		}

		// The result is always wrapped in the listening_to format, even when the inner text is
		// empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * The pending request code during a permission request.
	 */
	private int pendingRequestCode = -1;

	/**
	 * The pending track position during a permission request.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The toolbar color. This is saved so that it can be applied to the music controls.
	 */
	private int toolbarColor;

	/**
	 * The status text. This is saved here so it can be restored from the saved instance data.
	 */
	private String statusText;

	/**
	 * The default text color.
	 */
	private int defaultColor = Color.WHITE & (~0x20000000);

	/**
	 * The color used for indicators that are in their "off" state.
	 */
	private int indicatorColor = Color.WHITE & (~0x20000000);

	/**
	 * A toast for displaying status messages.
	 */
	private Toast toast = null;

	/**
	 * The RecyclerView that contains the track list.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The layoutManager for the RecyclerView.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The view that is displayed in the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * The scroll y position of the description field in the trackInfoView.
	 */
	int trackInfoScrollY;

	/**
	 * The track title.
	 */
	String trackInfoTitle;

	/**
	 * The album name.
	 */
	String trackInfoAlbum;

	/**
	 * The artist name.
	 */
	String trackInfoArtist;

	/**
	 * The track year.
	 */
	String trackInfoYear;

	/**
	 * The Shoutcast info.
	 */
	String trackInfoShoutcast;

	/**
	 * This is the description for the track for which we are getting info.
	 */
	String trackInfoDescription;

	/**
	 * This is the track for which we are getting info.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Task for getting audio track info.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A copy of last bad playlist HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * Playlist info type from the resource type array.
	 */
	private boolean playlistExpandable;

	/**
	 * TRUE when the track info dialog is being shown.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist.
	 */
	private Playlist playlist;

	/**
	 * Pending refresh.
	 */
	private boolean pendingRefresh;

	/**
	 * Set while the activity instance is being retained across a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * true to start the refresh progress bar.
	 */
	private boolean progressStartWhenReady;

	/**
	 * The refresh menu item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * true if the refresh action is needed.
	 */
	private boolean refreshNeeded;

	/**
	 * Cache loading task; cleared when the cache service disconnects.
	 */
	private CacheSyncTask cacheLoadTask;

	/**
	 * The SeekBar that shows the playback progress for the current track.
	 */
	private SeekBar seekBar;

	/**
	 * The TextView that shows the current playback position.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView that shows the total track play time.
	 */
	private TextView totalTimeView;

	/**
	 * The TextView that shows the track title.
	 */
	private TextView trackTitleView;

	/**
	 * The play button.
	 */
	private ImageButton playButton;

	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * TRUE to allow setting the ringtone.
	 */
	private boolean ringtoneAllowed = false;

	/**
	 * TRUE to allow setting the notification sound.
	 */
	private boolean notificationAllowed = false;

	/**
	 * TRUE to allow setting the alarm sound.
	 */
	private boolean alarmAllowed = false;

	/**
	 * TRUE to allow share.
	 */
	private boolean shareAllowed = false;

	/**
	 * Set to true if this activity shows the share menu option.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * Toggled by the blinker to show or hide the current time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Set a track as ringtone, notification or alarm sound, requesting the
	 * storage permission first if needed.
	 *
	 * @param requestCode The request code (1 ringtone, 2 notification, 3 alarm).
	 * @param position The track position.
	 */
	private void saveTrackToStorage(int requestCode, int position) {
		// The code and position are stored first, because the permission result arrives later and
		// reads them back from these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// On the direct path the pending values are cleared at once, so a later permission
			// result cannot replay this request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingRequestCode still holds the code passed in, so
								// onRequestPermissionsResult sees 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio320299.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The result comes back in onRequestPermissionsResult, which uses
				// pendingTrackIndex for the position.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Helper method to load the playlist.
	 *
	 * @param maxAge The maximum age allowed for the saved playlist.
	 */
	private void loadPlaylist(long maxAge) {

		// Start the service that will load the playlist
		Intent msgIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.LOAD", null,
				Audio320299.this, Audio320299_PlaylistManager.class);
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320299_playlist.json");
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msgIntent);
	}

	/**
	 * Helper method to show the track info dialog.
	 *
	 * @param itemToUse the audio item to use to get the track info.
	 * @param metadata the track metadata to use.
	 */
	void showTrackInfo(final AudioItem itemToUse, final TrackMetadata metadata) {
		// The task and item are cleared before posting, so a later cancel of the progress dialog
		// finds nothing to cancel.
		trackInfoTask = null;
		gettingTrackInfo = null;
		Handler mainHandler = handler;
		if (mainHandler != null) {
			// The UI work is posted to the handler, which was created with the activity on the
			// main thread.
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackShoutcastInfo;
					if ((metadata != null) &&
							(metadata != TrackMetadata.empty())) {
						String delim = System.getProperty("line.separator");
						String streamTitle = metadata.getSongTitle();
						// With a stream title, the dialog title shows the item title, then a blank
						// line, then the stream title.
						if (streamTitle.length() > 0) {
							StringBuilder builder = new StringBuilder();
							builder.append(itemToUse.title);
							builder.append(delim);
							builder.append(delim);
							builder.append(metadata.getSongTitle());
							trackInfoTitle = builder.toString();
						} else {
							trackInfoTitle = itemToUse.title;
						}

						StringBuilder builder = new StringBuilder();
						builder.append(getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(delim);
						builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						builder.append(delim);
						builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						builder.append(delim);
						builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						builder.append(delim);
						builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackShoutcastInfo = builder.toString();
					} else {
						trackInfoTitle = itemToUse.title;
						trackShoutcastInfo = "";
					}
					trackInfoShoutcast = trackShoutcastInfo;
					// These fields are cleared so values from an earlier file track never appear
					// for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemToUse.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(itemToUse.uri);
				}
			});
		}
	}

	/**
	 * Update the shuffle indicator for the given mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					// SHUFFLE keeps the current drawable and uses the full color. The other modes
					// reset the icon and use the dimmer off-state color.
					shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Set the shuffle mode.
	 *
	 * @param shuffleMode The shuffle mode.
	 * @param msg The message to display.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Get the audio service playlist
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}

		// Update the service playlist too, shuffling it unless it shares our order
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist))) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the state
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The enum name is stored and read back with valueOf, so renaming a ShuffleMode
				// constant makes getSavedShuffleMode throw on values saved earlier.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Update the repeat indicator for the given mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: {
					// OFF uses the off-state color. ONE_TRACK and ALL_TRACKS share the full color
					// and differ only by icon.
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Set the repeat mode.
	 *
	 * @param repeatMode The repeat mode.
	 * @param msg The message to display.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

		// Service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Activity
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator
		updateRepeatIndicator(repeatMode);

		// Save the state
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The enum name is stored and read back with valueOf, so renaming a RepeatMode
				// constant makes getSavedRepeatMode throw on values saved earlier.
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Helper method to show a message that requires user confirmation.
	 *
	 * @param msg               The message to show.
	 * @param okDialogListener  The listener used for both dialog buttons.
	 * @param cancelListener    The cancellation listener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okDialogListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(getString(android.R.string.ok), okDialogListener)
			.setNegativeButton(getString(android.R.string.cancel), okDialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Helper method to update the play/pause button visibility.
	 *
	 * @param playing true if the player is in the "playing" state, false otherwise
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service is playing our playlist. Otherwise the play button
		// shows even if audio is running.
		playing = playing && (isPlaybackActive());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the URL is non-null and differs from the last bad URL.
	 *
	 * @param s The URL to check.
	 * @return true if the URL is non-null and not equal to the last bad URL.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Ask the user to allow writing system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String msg = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// This opens this package's write-settings page. Request code 50
								// must match the check in onActivityResult.
								intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Helper method to show a toast, reusing the same Toast instance.
	 *
	 * @param msg The message to show. If this is empty the toast is not shown.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Helper method to update the colors of the music controls.
	 *
	 * @param defaultToolbarColor The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int defaultToolbarColor) {
		ImageView image;
		TextView textView;

		// Get the primary text color from the toolbar theme
		if (defaultToolbarColor == Color.WHITE) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute, defaultColor keeps its previous value.
			if (themeResId != 0) {
				defaultToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				defaultColor = defaultToolbarColor;
			}
		} else {
			defaultColor = defaultToolbarColor;
		}

		// The off-state indicator color is derived from defaultColor, so it must be computed after
		// defaultColor is settled above.
		indicatorColor = defaultColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), defaultColor);
		}

		// Play
		image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		// Title text
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

		// Current time text
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

		// Prev
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		// Next
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicator-shuffle
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicator-repeat
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time text
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
	}

	/**
	 * Helper method to start the set ringtone process.
	 *
	 * @param position The playlist position of the selected item.
	 * @param type The ringtone type, one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void startSetRingtone(int position, int type) {
		// Every type needs mounted external storage. Without it, only a toast is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot be set as any of the three sounds.
					if (item.type.isLiveStream()) {
						String unableToSetMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast.makeText(this, unableToSetMsg, Toast.LENGTH_LONG).show();
					} else {

						// Prevent ringtones from being applied on devices without telephony
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String unableToSetMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(this, unableToSetMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Internal method to set the text for the total time.
	 *
	 * @param text The text to set.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Start playing audio.
	 *
	 * @param positionToStart The playlist position to start playing.
	 */
	private void playTrack(int positionToStart) {

		// Set the playlist position
		if (playlist != null) {
			playlist.setCurrentIndex(positionToStart);
		}

		// recyclerView is set in onCreate and is dereferenced here without a check.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(positionToStart);
		} else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {

				// Set the service playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio320299.this, audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", positionToStart);

				// Start the service
				startService(intent);

				// Clearing the cached view makes the next updateSeekBar call set the title again
				// from the service's now-playing text.
				trackTitleView = null;

				// If the service is not bound yet, it is bound with the same play intent.
				// updateSeekBar then runs from onServiceConnected instead of here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Return the analytics event name.
	 *
	 * @return The analytics event name.
	 */
	private static String getAnalyticsEventName() {
		// This yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Refresh the track list.
	 */
	private void refreshList() {
		RecyclerView rv = recyclerView;
		if (rv == null) {
			return;
		}
		RecyclerView.Adapter adapter = rv.getAdapter();
		if (adapter == null) {
			rv.setAdapter(new PlaylistAdapter(Audio320299.this, Audio320299.this, this, playlist, R.layout.audio_list_row_audio320299));
		} else {
			adapter = rv.getAdapter();
			if (adapter != null) {
				PlaylistAdapter audioViewAdapter = (PlaylistAdapter) adapter;
				audioViewAdapter.setPlaylist(playlist);
			}
		}
		// Set last saved selection, if there was one
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState. It defaults to 0 when nothing has been
			// saved yet.
			int selection = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selection);
			}
		}
		// A pending refresh restarts from track 0 only if the service is stopped, or is paused on
		// a different list. A service that is playing is never interrupted.
		if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
			boolean audioServicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(0);
			} else if ((audioService.isPaused()) &&
					(!audioServicePlaylistIsSame)) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Helper method to get the shared preferences instance.
	 *
	 * @return the SharedPreferences instance.
	 */
	private SharedPreferences getModePreferences() {
		// The modes live in this named file. The list position and playback state go to
		// getPreferences(Context.MODE_PRIVATE), the activity's own file, so keys in the two files
		// never meet.
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get the saved repeat mode from shared preferences. Returns OFF if not found.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf never returns null. It throws IllegalArgumentException for an unknown name,
			// so the fallback below is reached only when prefs is null.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		} else {
			repeatMode = null;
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
		return repeatMode;
	}

	/**
	 * Get the saved shuffle mode from shared preferences. Returns SEQUENTIAL if not found.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf never returns null. It throws for an unknown name, so the playlist and
			// service fallbacks are reached only when prefs is null.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		} else {
			shuffleMode = null;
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
		return shuffleMode;
	}

	/**
	 * Save current list position and playback state to shared preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int currentSelection = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or not-yet-laid-out list reports NO_POSITION (-1), which is stored as 0.
			if (currentSelection == RecyclerView.NO_POSITION) {
				currentSelection = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", currentSelection);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service is playing our playlist.
	 */
	private boolean isPlaybackActive() {
		boolean active = false;
		AudioService service = audioService;
		if ((service != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			active = playlist.matches(audioServicePlaylist);
		}
		return active;
	}

	/**
	 * This method calls Settings.System.canWrite() if the SDK version is 23 or
	 * higher, or returns true for SDK versions older than 23.
	 *
	 * @return True if we have permission to write system settings.
	 */
	private boolean canWriteSettings() {
		boolean ret;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Return true if the device has telephony or the telephony service is unavailable.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Only a device that reports PHONE_TYPE_NONE counts as lacking telephony. A missing
			// service counts as having it.
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Show the refresh progress, or remember to do it once the menu item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartWhenReady = false;
		} else {
			// Before the menu exists, the request is remembered. onCreateOptionsMenu applies it.
			progressStartWhenReady = true;
		}
	}

	/**
	 * Hide the refresh progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a later menu build does not restart the
		// progress.
		progressStartWhenReady = false;
	}

	/**
	 * The display rotation when the activity was created.
	 */
	private int displayRotation = -1;

	/**
	 * The handler for posting events on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The audio service instance, if bound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * The cache service instance, if bound.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Task that syncs the cache state with the playlist.
	 */
	private CacheSyncTask cacheTask;

	private String getRingtoneTypeLabel(int type) {
		String typeStr;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeStr = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeStr = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeStr = getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Only the three RingtoneManager types are expected here. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeStr;
	}

	/**
	 * Service connection for the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/**
		 * Callback for when the service is connected.
		 *
		 * @param className The component name.
		 * @param service The service binder, which holds an AudioService reference.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			updateSeekBar();

			// If the service is already paused when the connection completes, the time display
			// starts blinking at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Retrieve the service playlist
			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {

					// Set the service to our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {

					// Update our playlist reference if the service playlist references the same tracks
					if (playlist.matches(audioServicePlaylist)) {
						// Both sides then share one Playlist object, so index changes made by the
						// service show up in the list.
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Refresh the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// A refresh requested before the connection finished starts playback from the
				// first track now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Apply the last known settings
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		/**
		 * Callback for when the service is disconnected.
		 *
		 * @param className The name of the component.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Service connection for the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/**
		 * Callback for when the service is connected.
		 *
		 * @param className The component name.
		 * @param service The service binder, which holds an AudioCacheService reference.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Initialize the queue from the saved cache
			cacheService.queueFile("Audio320299_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.cacheSync = Audio320299.this;
			cacheTask.execute();
		}

		/**
		 * Callback for when the service is disconnected.
		 *
		 * @param className The name of the component.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Blinks the current time view while playback is paused.
	 */
	private Blinker progressBlinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					// Each tick flips the visibility. Every stop path sets the view VISIBLE again,
					// because a stop can land on an INVISIBLE tick.
					if (currentTimeView != null) {
						currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Constants for dialog IDs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Create dialogs.
	 *
	 * @param id The dialog ID to create.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Updates the seek bar and current time once per second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means unknown. setProgress clamps it to the bar's minimum,
					// and the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reschedules itself every 1000 ms only while playing, so pausing
					// or stopping ends the chain.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Internal method to set the text for the current time.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Internal method to set the track title (status) text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The BroadcastReceiver class listens for Intent objects broadcast
	 * by the AudioService class.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handle an AudioService broadcast.
		 *
		 * @param context A Context object.
		 * @param intent An Intent object.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a list other than ours, so another
			// screen's playback never changes this UI.
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state name is missing or is not a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null) {
							// The title is cleared on stop unless it already shows the "no track"
							// text.
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					}
				}
				// Rows are redrawn after every state change, so anything that depends on the
				// playback state is updated.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) ||
						(nowPlayingText.length() == 0)) {
					// An empty or missing now-playing text shows the "no track" string.
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									// While the service is stopped, any other new text is blanked
									// instead of shown, unless the title already reads "no track".
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

				// Do nothing

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					// A null error message leaves the current title in place.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for PlaylistManager broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service list with the old playlist, not the one just loaded.
				boolean mustUpdateService =
						((audioService != null) &&
								((audioService.getPlaylist() == null) ||
										(audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio320299_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved repeat and shuffle modes override whatever the loaded list
					// carries, so the user's last choice always wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlayerPlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Only the loaded branch saves here. The expanded branch relies on
					// SAVE_AFTER_EXPANDING in expandPlaylist for the same effect.
					savePlaylist();
					if (mustUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlaybackActive()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This is the same hand-over as the loaded branch, but the playlist is not saved
				// here and the refresh progress started by expandPlaylist is hidden at the end.
				boolean mustUpdateService =
						((audioService != null) &&
								((audioService.getPlaylist() == null) ||
										(audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio320299_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlayerPlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (mustUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Do nothing

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				boolean stopRefreshAnimation = false;
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant, so the sender must put an exact constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						// Only expandPlaylist shows the refresh progress, so only an expansion
						// error has to hide it. Loading and saving errors leave it alone.
						case ERROR_EXPANDING:
							stopRefreshAnimation = true;
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;

					}
				}
				if (stopRefreshAnimation) {
					hideRefreshProgress();
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver for listening to SetRingtoneService events.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Nothing to do

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

				// Nothing to do

			}
		}
	}

	/**
	 * A BroadcastReceiver for listening to AudioCacheService events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A BroadcastReceiver for listening to Audio events.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Helper method to expand the audio playlist.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio320299_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320299/playlist_800052_703316_320299";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		// The expander carries the path, the modes and the owner class. The track data goes to the
		// service as resource array IDs in the intent.
		Audio320299_PlaylistManager.setCurrentPlaylist(expander.build());

		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320299_track_files);
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320299_track_titles);
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320299_track_descriptions);
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320299_track_types);
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320299_playlist.json");
		// With this extra set, the expanded list is saved without a separate savePlaylist call.
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);

		showRefreshProgress();
	}

	/**
	 * Task that syncs the cache item states with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio320299 cacheSync;

		@Override
		protected final Object doInBackground(Object[] inParams) {
			boolean cacheChanged = false;
			// cacheSync is dereferenced throughout doInBackground, so it must be assigned before
			// execute is called.
			Playlist playlist = cacheSync.playlist;
			AudioCacheService cache = cacheSync.cacheService;
			AudioService player = cacheSync.audioService;
			if ((playlist != null) && (cache != null)) {
				boolean hasConnectivity = NetworkUtils.isCacheAvailable();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (player != null) {
					boolean matchesService = playlist.matches(player.getPlaylist());
					// When the service plays another list, the empty item stands in as the current
					// item, so no entry here takes its state from the unrelated playlist.
					AudioItem currentItem = (matchesService) ? player.getCurrentItem() : AudioItem.empty();
					// Cancellation is checked on every item, so cancel(true) in onStop ends the
					// loop early instead of letting it finish the whole list.
					for (int i = 0, len = playlist.size(); ((i < len) && (!isCancelled())); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (cache.containsItem(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.saved) {
									// Connectivity is part of this check. With no connectivity,
									// the file cannot be checked, so every downloaded item stays
									// marked as downloaded.
									boolean cacheItemExists = ((hasConnectivity) && (cache != null) && (uri != null) && (uri.length() > 0) && (new File(cache.getPath(uri))).exists());
									if ((hasConnectivity) && (!cacheItemExists)) {
										cache.setSaved(uri, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when canDownload holds. Live
								// streams and non-cacheable items are never started.
								if ((canDownload) && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											cache.download(item.uri, false, false);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING state left on an item the service is
									// no longer playing is reset to STOPPED.
									if ((!matchesService) ||
											(!isCurrentItem)) {
										cache.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. It is left unchanged in
							// any other state.
							if ((matchesService) &&
									(isCurrentItem)) {
								CacheItem.CacheState newState = null;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (player.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != null) {
									cache.setStatus(uri, newState);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded flags are checked. No
					// states are changed and no downloads are started.
					for (int i = 0, len = playlist.size(); ((i < len) && (!isCancelled())); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.containsItem(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.saved) {
									boolean cacheItemExists = ((hasConnectivity) && (cache != null) && (uri != null) && (uri.length() > 0) && (new File(cache.getPath(uri))).exists());
									if ((hasConnectivity) && (!cacheItemExists)) {
										cache.setSaved(uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the task is untyped. onPostExecute unboxes it.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheChanged = ((Boolean)result).booleanValue();
			// The list is redrawn only when some cache item changed and the task was not
			// cancelled.
			if ((!isCancelled()) && (cacheChanged) && (cacheSync.recyclerView != null)) {
				RecyclerView.Adapter adapter = cacheSync.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current
	 * track position when the service was playing the same tracks.
	 *
	 * @param newPlaylist The newly loaded playlist.
	 */
	private void updatePlayerPlaylists(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// If the service list is not the activity's own playlist, the new list replaces it
				// only when both hold the same tracks. A service list with other tracks is left
				// untouched, with no setPlaylist call.
				if (audioServicePlaylist != newPlaylist) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is kept when it still points at the item the
					// service is playing. Otherwise the index is searched in the new list, first
					// by item and then by uri. Example: the service plays a track stored at index
					// 3 of its list, and the same track sits at index 5 of the new list, so the
					// new list's current index becomes 5. If neither search finds it, index stays
					// -1 and the new list's index is not changed.
					int index = audioServicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							(!AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied even when no index could be carried over, so the new list
				// reports what the service is really doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A null service playlist skips all of the checks above, and the new list is handed
			// over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Update the seekbar.
	 */
	private void updateSeekBar() {
		// The bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) &&
					(isPlaybackActive())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's max is the service duration, so progress values and seekTo use the
					// service's position units.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					int length;
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					length = audioService.getDuration();
					if (length != -1) {
						setTotalTimeText(TimeFormatter.format(length));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Calls to setProgress from the code arrive with fromUser false, so only
						// user drags seek.
						if (fromUser) {
							if (audioService != null) {
								// A seek reaches the service only while it plays our list. The
								// time text follows the drag either way.
								if (isPlaybackActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When the service is missing or plays another list, the bar is disabled and keeps
				// its last value.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Save the playlist through the playlist manager service.
	 */
	private void savePlaylist() {

		// Start the service that will save the playlist
		Intent msgIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.SAVE", null,
				Audio320299.this, Audio320299_PlaylistManager.class);
		msgIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320299_playlist.json");

		// The playlist is handed over through the static setter before the service starts. The
		// intent carries only the file name.
		Audio320299_PlaylistManager.setCurrentPlaylist(playlist);

		startService(msgIntent);
	}

	/**
	 * Called when an item in the track list is clicked.
	 *
	 * @param position The position that was clicked on.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set up the views, the playlist and the listeners.
	 *
	 * @param savedInstanceState the saved state from onSaveInstanceState().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320299_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// The inflated view keeps the stub's ID
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// Get a handle to the RecyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ResourceUtils.getAppNameResId(this);
		}

		boolean pendingProgress = false;
		if (savedInstanceState != null) {

			// A track info dialog or an info fetch in progress at save time both count as pending
			// progress for the playlist load below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingProgress = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				pendingProgress = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The status text is restored into the title view before the playlist is loaded.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		// While the manager is busy, no second load is started. The running one reports back
		// through the receiver.
		if (!Audio320299_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320299_track_types, R.array.Audio320299_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24*60*60*1000 is 86,400,000 ms, one day. A maximum age of 0 is passed instead
				// when a track info dialog or an info fetch is being restored, which
				// pendingProgress and showingTrackInfo record from the saved state.
				long maxAge = ((!showingTrackInfo) && (!pendingProgress)) ? 24*60*60*1000 : 0;
				loadPlaylist(maxAge);
			} else {
				// A playlist that is not expandable is built right away from resources. Its path
				// must match the one used in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320299/playlist_800052_703316_320299";
				expander = expander.fromResources(this, R.array.Audio320299_track_files, R.array.Audio320299_track_titles, R.array.Audio320299_track_descriptions, R.array.Audio320299_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// expandable and refreshNeeded are computed only on a fresh start. After a restart
			// they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320299_track_types, R.array.Audio320299_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio320299_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set the hardware volume controls to affect the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Update the contentAdLayout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize the music control colors
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Implementation of Activity.onCreateOptionsMenu().
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show/hide the share menu option
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh
		if (refreshNeeded) {
			// The refresh item exists only for expandable lists. A progress request made before
			// the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Load the content ad once ads are available.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Update the contentAdLayout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Implementation of Activity.onOptionsItemSelected().
	 *
	 * @param menuItem The menu MenuItem instance that was clicked on.
	 * @return True if the selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;

		int menuItemId = menuItem.getItemId();
		switch (menuItemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first, so refreshList can scroll back to it once
				// expansion is done.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				// handled stays false for the shuffle items, so the super implementation also
				// receives them.
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Share text comes from the prepared service first, then from the playlist's
				// current item, then from the app name.
				if ((audioService != null) && (audioService.isPrepared())) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) &&
							(trackName.length() > 0) &&
							(!trackName.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, trackName);
					}
					AudioItem item = audioService.getCurrentItem();
					// A remote item appends its uri after a space, as buildNowPlayingText does.
					if ((item != null) && (item.isShareable())) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + item.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio320299.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		handled = (handled) ? handled : (super.onOptionsItemSelected(menuItem));
		return handled;
	}

	/**
	 * Implementation of Activity.onPause().
	 * Save the list position and playback state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Prepare the track info dialog, or start getting the track info.
	 *
	 * @param id The id of the dialog.
	 * @param dialog The dialog that will be shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if ((showingTrackInfo) &&
						(trackInfoView != null)) {

					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the scroll Y position, but only if the description field is shown
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout has given the
								// ScrollView its content height. Scrolling earlier would have no
								// range to move in.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem itemToUse = gettingTrackInfo;
				if (itemToUse != null) {
					if (itemToUse.type.isLiveStream()) {
						// A uri equal to the last bad one skips the network fetch, and the dialog
						// opens with empty metadata.
						if (isDifferentFromLastBad(itemToUse.uri)) {
							gettingTrackInfo = itemToUse;
							StreamMetadataTask task = new StreamMetadataTask(new Audio320299MetadataListener(this, itemToUse));
							trackInfoTask = task;
							task.execute(new String[] {itemToUse.uri});
						} else {
							showTrackInfo(itemToUse, TrackMetadata.empty());
						}
					} else {
						gettingTrackInfo = itemToUse;
						TrackInfoListener listener = new Audio320299TrackInfoListener(this, itemToUse);
						if (itemToUse.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String assetPath = itemToUse.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Example: audioFolder "music" and uri "a.mp3" open "music/a.mp3".
								// A null or empty folder opens the uri as given.
								String path = ((audioFolder != null) && (!"".equals(audioFolder))) ? audioFolder + "/" + assetPath : assetPath;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException e) {
								// When the asset cannot be opened, the task is dropped, the
								// progress dialog is removed and a toast names the file.
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Audio320299ShowTrackInfoTask(this, itemToUse));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {itemToUse.uri});
						}
					}
				} else {
					// With no item to fetch, the removal is posted, so it runs after the dialog
					// being prepared has been shown.
					if (handler != null) {
						handler.post(new Audio320299TrackInfoErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Update action menu items before the menu is displayed.
	 *
	 * @param menu The menu.
	 * @return True if the menu was handled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentMenuItem = menu.findItem(R.id.shuffle_mode);
		Menu subMenu = (parentMenuItem != null) ? parentMenuItem.getSubMenu() : null;
		if (subMenu != null) {
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			int ret;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				ret = R.id.shuffle_mode_off;
			} else {
				ret = R.id.shuffle_mode_on;
			}
			MenuItem menuItem = subMenu.findItem(ret);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}
		parentMenuItem = menu.findItem(R.id.repeat_mode);
		subMenu = (parentMenuItem != null) ? parentMenuItem.getSubMenu() : null;
		if (subMenu != null) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			int ret = R.id.repeat_mode_off;
			switch (repeatMode) {
				default:
				case OFF: {
					break;
				}
				case ONE_TRACK: {
					ret = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					ret = R.id.repeat_mode_all;
					break;
				}
			}
			MenuItem menuItem = subMenu.findItem(ret);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode The request code.
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults array counts as not granted, and nothing is started.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending values are cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Continue a pending ringtone request once the write settings screen returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// After the settings screen grants write access, the request continues with the
				// storage permission step.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					saveTrackToStorage(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Re-expand or reload an expandable playlist when returning to the activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio320299_PlaylistManager.readStatus(this);
			// An expanded list is expanded again and a saved list is reloaded with a one-day
			// maximum age. Other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Remember that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the UI state.
	 *
	 * @param savedInstanceState a Bundle object to put the saved state into.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AudioItem itemToSave = gettingTrackInfo;
		if (itemToSave != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", itemToSave);
		}
		// These keys must match the reads in onCreate exactly, including "LastBad7Html".
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) &&
				(trackInfoView != null)) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				// The scroll position is read from the live view only while the dialog is showing.
				// Otherwise no key is written and onCreate restores 0.
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
					Audio320299.this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop. The null checks
		// keep these in pairs.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Save the playlist if needed, unbind the audio service and unregister the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if necessary
		if (playlistExpandable) {
			// No save is started if the manager is already saving.
			if (!Audio320299_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel the cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Callback for ImageButton click events.
	 *
	 * @param v The View that is clicked on.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands our playlist to the service, taking over from any other
					// list it held.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio320299.this, audioService.getClass());

					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

				}
			}

			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio320299.this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio320299.this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio320299.this, audioService.getClass());
					startService(intent);
				} else {
					// When the service is not playing our list, prev only moves the local
					// selection and redraws the rows.
					if (playlist != null) {

						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio320299.this, audioService.getClass());
					startService(intent);
				} else {
					// When the service is not playing our list, next only advances the local
					// selection and redraws the rows.
					if (playlist != null) {

						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
					sm = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(sm, msg);
				} else {
					sm = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(sm, msg);
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode rm = getSavedRepeatMode();
				switch (rm) {
					case OFF: {
						rm = Playlist.RepeatMode.ONE_TRACK;
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(rm, msg);
						break;
					}
					case ONE_TRACK: {
						rm = Playlist.RepeatMode.ALL_TRACKS;
						String msg = getString(R.string.repeating_all_songs);
						setRepeatMode(rm, msg);
						break;
					}
					case ALL_TRACKS: {
						rm = Playlist.RepeatMode.OFF;
						String msg = getString(R.string.repeat_is_off);
						setRepeatMode(rm, msg);
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Called when a context menu item is clicked.
	 *
	 * @param menuItem The context menu item that was just clicked.
	 * @return true if the item was consumed here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item ID carries the track position and the group ID picks the action. Both must
		// match the values added in onCreateItemContextMenu.
		int position = menuItem.getItemId();
		if (position != -1) {
			boolean trackAnalytics = false;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1: {
					if (ringtoneAllowed) {
						// Write-settings access is needed first. The storage permission step
						// follows in saveTrackToStorage.
						if (canWriteSettings()) {
							saveTrackToStorage(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveTrackToStorage(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveTrackToStorage(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (shareAllowed) {
						String nowPlayingText;
						Intent msgIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								nowPlayingText = buildNowPlayingText(item);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId));
								}
								msgIntent = new Intent(Intent.ACTION_SEND);
								msgIntent.setType("text/plain");
								msgIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (msgIntent != null) {
							startActivity(msgIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							gettingTrackInfo = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						// Cache actions skip live streams and items that are not cacheable.
						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								// Add the item to the queue
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
								// Group 11 queues with autoplay on. Group 12 queues the same way
								// with autoplay off.
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								startService(intent);
							}
							trackAnalytics = true;
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {

								// Add the item to the queue
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(position);
					trackAnalytics = true;
					break;
				}
				case 16: {
					if ((audioService != null) && (playlist != null)) {
						boolean audioServicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
						// Pause and stop act only when this row is the current track of the
						// service's list.
						boolean positionIsSame = (audioServicePlaylistIsSame) && (playlist.isCurrentIndex(position));
						if (positionIsSame) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, Audio320299.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)) {
						boolean audioServicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
						boolean positionIsSame = (audioServicePlaylistIsSame) && (playlist.isCurrentIndex(position));
						if (positionIsSame) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, Audio320299.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean progressReset = false;

						boolean audioServicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
						boolean positionIsSame = (audioServicePlaylistIsSame) && (playlist.isCurrentIndex(position));
						if (positionIsSame) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// The current track seeks to 0 as well. For any other row, only its
							// cached progress is reset.
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}

							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);

							progressReset = true;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							} else {

								// Delete the item from the cache
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			if (trackAnalytics) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Build the context menu for a long-clicked track.
	 *
	 * @param menu The context menu that is being built.
	 * @param position the position of the item that is clicked.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is added only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneAllowed) &&
					(hasTelephony())) {
				// The ringtone entry is offered only with telephony, matching the refusal in
				// startSetRingtone.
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
			if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && cacheBound && (cacheService != null)) {
				CacheItem cacheItem = cacheService.getItem(item.uri);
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
}
