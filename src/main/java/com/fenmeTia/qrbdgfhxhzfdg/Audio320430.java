/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a strip of playback controls, a
 * context menu for each track and a track-info dialog. The screen drives two bound services.
 * AudioService plays the tracks and AudioCacheService downloads and tracks cached copies, while
 * Audio320430_PlaylistManager is started with intents to load, expand and save the playlist as a
 * JSON file. Results come back as broadcasts to three receivers registered in onStart and removed
 * in onStop. The playlist field is shared state: the adapter, the services and the broadcast
 * handlers all read or replace it, and combineAndReplacePlaylist keeps the service's current track
 * when a new list arrives.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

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
 * The activity is its own click listener for the control buttons and its own row and context-menu
 * listener for PlaylistAdapter, so onCreate and setupList pass this for each of those roles.
 */
public class Audio320430 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstRun;
	/**
	 * Shared across instances and used only by isParentReachable, which asks it about this
	 * activity with the fixed "material" argument.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper;
	/**
	 * Holds the last swatch colour that was not -1; onToolbarSwatchReady paints the music_controls
	 * layout with it.
	 */
	private int toolbarColor;

	static {
		sFirstRun = true;
		sActivityHelper = new AndromoActivity.ParentChecker();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Lowercases the analytics type and adds a suffix, so it returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return Audio320430.sActivityHelper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * True only when the service is bound, a playlist is loaded and the service's playlist matches
	 * this one. Seeking, prev/next routing, the pause button and every AudioServiceReceiver branch
	 * depend on it.
	 */
	private boolean isPlayingPlaylist() {
		if ((audioService != null) && (playlist != null)  &&
				playlist.matches(audioService.getPlaylist())) {
			return true;
		}

		return false;
	}
	/**
	 * Below API 23 the answer is always true. From API 23 it asks Settings.System.canWrite. The
	 * result picks between the write-settings dialog and going straight to the storage-permission
	 * step.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}
	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE gives false, which
	 * hides the ringtone menu entry and rejects ringtone requests in setAsSound.
	 */
	private boolean hasPhone() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * refreshAnimating means "animation still to start". If the menu item exists the action view
	 * is expanded now and the flag is cleared. Otherwise the flag stays true so
	 * onCreateOptionsMenu starts the animation once the menu is built.
	 */
	private void startRefreshAnimation() {
		boolean status = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			status = false;
		}

		refreshAnimating = status;
	}
	/**
	 * Collapses the action view if the menu exists and always clears the pending flag, so a later
	 * menu rebuild won't restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}
	/**
	 * Looks up the seek bar again on each call because onStop nulls it. Controls are enabled only
	 * for the playlist the service is playing. When the track is prepared, it copies duration,
	 * position and the two time labels from the service and starts the once-a-second progress loop
	 * if audio is playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// trackTitleView is nulled in onStop and playTrack, so this title refresh runs
					// only after one of those or on first use.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String text = "0:00";
					// A position of -1 means the service reports none. For example, -1 gives
					// progress 0 and "0:00", and 65000 gives progress 65000 and the TimeFormatter
					// text for it.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(text);
					text = "0:00";
					// The duration is read again for the total label, and -1 keeps "0:00".
					max = audioService.getDuration();
					if (max != -1) {
						text = TimeFormatter.format(max);
					}
					setTotalTime(text);
					if (audioService.isPlaying()) {
						// This begins the self-rescheduling progressUpdater chain, which stops by
						// itself once playback ends.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags reach the service. Programmatic setProgress calls from
						// the updater and receivers have fromUser false, so they never loop back
						// into seekTo. When another playlist is playing, only the label moves.
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * The intent carries only the file name, so the playlist object is handed to the manager
	 * through its static slot first. That slot must be set before startService, or the service
	 * could save a stale list.
	 */
	private void savePlaylist() {
		// Start a background service to save the playlist.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.SAVE", null,
				this, Audio320430_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio320430_playlist.json");

		Audio320430_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored so no track index
		// below zero reaches playTrack.
		if (position < 0) {
			return;
		}

		// Start a playback service with the current track.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The menu group id picks the action and the item id is the playlist index, both set by
	 * onCreateContextMenu. Groups 1 to 3 start the permission chain for ringtone, notification and
	 * alarm, groups 11, 12, 13 and 19 act on the cache, and 14 to 18 control playback. Any group
	 * not listed goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;
		int itemId = item.getItemId();

		// An item id of -1 carries no playlist index, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// With write-settings access the storage check follows at once. Without it the
				// settings dialog comes first, and onActivityResult continues to the storage step
				// when the user returns with access granted.
				if (ringtoneEnabled) {
					// Check for permissions and initiate the dialog to make the sound a ringtone.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					// Check for permissions and initiate the dialog to make the sound a notification.
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					// Check for permissions and initiate the dialog to make the sound an alarm.
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// The intent stays null unless the track is found. A missing playlist or item shows a
			// toast instead, and nothing is launched.
			case 4:
				if (shareEnabled) {
					// Form a message and share it via one of the share providers.
					Intent intent = null;
					String text = "";

					// Format the message for a shared track.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							text = describeTrack(track);
							// If the description comes out empty, the app name from shareTextResId
							// fills the listening_to text.
							if (text.length() == 0) {
								text = getResources().getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
							}

							// Start the activity using one of the share providers.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						track.type.isLiveStream();
						// The track is stored before showDialog because onPrepareDialog for the
						// progress dialog reads pendingItem to start the lookup.
						pendingItem = track;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			// Download and then play. Live streams and tracks that cannot be cached are skipped.
			// With the cache service bound it is called directly; otherwise AudioCacheService is
			// started with the URI and AUTOPLAY true. This differs from group 12 only in that last
			// flag and the matching download argument.
			case 11:
				// Cache the item if it is streamed, then play it.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if ((track != null) && track.isCacheable()) {
						boolean isLiveStream = track.type.isLiveStream();
						if (!isLiveStream) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							}
							else {
								// Start a background service to get the cache data.
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);

								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				// Cache the item if it is streamed.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if ((track != null) && track.isCacheable()) {
						boolean isLiveStream = track.type.isLiveStream();
						if (!isLiveStream) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, false);
							}
							else {
								// Start a background service to get the cache data.
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service and has no intent fallback, so the entry
			// does nothing while it is unbound.
			case 13:
				// Stop the transfer of the item.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Deletes the cached copy through the bound service, or through a DELETE intent to
			// AudioCacheService when it is unbound.
			case 19:
				// Delete the cached copy of the item.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						}
						else {
							// Start a background service to delete the cache data.
							Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);

							startService(intent);
						}
					}
				}
				break;
			// Both groups just play the chosen index. onCreateContextMenu adds neither of them.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when the service is playing this playlist and the chosen index is its
			// current one. startIndex and auto-play are reset before the pause action is sent.
			case 16:
				// Pause the item if it is the current item for the audio service.
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop the item if it is the current item for the audio service.
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track of the playing playlist, it seeks to zero and clears the
			// stored cache progress. For any other track, only the stored progress is cleared, and
			// that needs the cache service. The list is redrawn only when one of these ran.
			case 18:
				// Restart the item from the beginning.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						isHandled = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);

						isHandled = true;
					}
					if (isHandled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every group listed above returns true, even when its conditions skipped all work.
		return true;
	}
	/**
	 * Each entry is added with its action as the group id and the playlist index as the item id,
	 * which is how onContextItemSelected gets both back. Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId) {
		String FORMAT_TEXT = "";
		String text = FORMAT_TEXT;

		if ((playlist != null) && playlist.isValidIndex(itemId)) {
			// Set the context menu header text to the name of the selected track.
			AudioItem track = playlist.getItem(itemId);
			if (track != null) {
				text = track.title;
				menu.setHeaderTitle(text);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				text = getResources().getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(text);
			}
			// The ringtone entry needs both the feature flag and a phone, matching the check
			// setAsSound makes later.
			if (ringtoneEnabled && hasPhone()) {
				text = getResources().getString(R.string.audio_context_menu_ringtone);
				menu.add(1, itemId, 0, text);
			}
			if (notificationEnabled) {
				text = getResources().getString(R.string.audio_context_menu_notification_sound);
				menu.add(2, itemId, 0, text);
			}
			if (alarmEnabled) {
				text = getResources().getString(R.string.audio_context_menu_alarm_sound);
				menu.add(3, itemId, 0, text);
			}
			if (shareEnabled) {
				text = getResources().getString(R.string.audio_context_menu_share);
				menu.add(4, itemId, 0, text);
			}
			// At most one cache entry appears, chosen by the cache state: DOWNLOADING gives cancel
			// (13), a saved copy gives delete (19), and anything else gives download (12).
			if (track != null && track.isCacheable() && !track.type.isLiveStream() && cacheBound && cacheService != null) {
				CacheItem cacheItem = cacheService.getItem(track.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.saved) {
					menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
				}
				else {
					menu.add(12, itemId, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	/**
	 * Builds "title (artist, album, year)" from the parts that are present. For example, title
	 * "Song", artist "A", no album and year "2001" give "Song (A, 2001)", and a shareable item
	 * then gets " " plus its URI. With no title it uses the URI alone. The result is always
	 * wrapped in the listening_to format, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else {
						details += year;
					}
					title = details + ")";
				}
				if (item.isShareable()) {
					message = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else {
					message = title;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				message = item.uri;
			}
		}

		message = getResources().getString(R.string.listening_to, message);

		return message;
	}
	/**
	 * Share stays only when shareMenuShown is set. The refresh item is kept in refreshMenuItem
	 * only when refreshing is enabled, and a pending refresh animation is started here because the
	 * menu item did not exist earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * The two managed dialogs are created once each. The track-info view is inflated here and kept
	 * in trackInfoView so onPrepareDialog can fill it every time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case TRACK_INFO_DIALOG:
				Dialog trackInfoDialog = null;
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated layout outlives this call and is also read in onSaveInstanceState
				// for its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing showingTrackInfo on OK or cancel stops
								// onSaveInstanceState from asking for the dialog again after
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				trackInfoDialog = builder.create();
				return trackInfoDialog;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getResources().getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, drops the pending
				// track and removes the dialog, so the next showDialog builds a new one. Nothing
				// happens when no task is running.
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});

				return gettingInfoDialog;
		}

		return super.onCreateDialog(id);
	}
	/**
	 * Runs on every show of a managed dialog, including the re-show after recreation. For track
	 * info it copies the saved trackInfo fields into the views. For the progress dialog it starts
	 * the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The fields are filled only while the dialog is meant to be visible. Each
				// optional section below is hidden when its text is null or empty.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// A null or empty title shows the "no title" string instead.
						String title = getResources().getString(R.string.track_has_no_title);
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						}
						text.setText(title);
					}

					// Format the artist info line, showing or hiding it depending on whether there is info.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Format the album info line, showing or hiding it depending on whether there is info.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Format the year info line, showing or hiding it depending on whether there is info.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Format the shoutcast info line, showing or hiding it depending on whether there is info.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Format the description info line, showing or hiding it depending on whether there is info.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Scrolling is posted so it runs after the view is laid out.
							// trackInfoScrollY comes from onSaveInstanceState and is reset to 0 by
							// showTrackInfo for a new track.
							if (scrollView != null) {
								// Move the scroll to the previous scroll position.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams use StreamMetadataTask, unless the URL equals lastBadHtml, in which
			// case empty metadata is shown at once. Other tracks use AssetInfoTask on a file
			// descriptor for assets or StreamInfoTask on the URI. A null pendingItem posts the
			// error task.
			case TRACK_INFO_PROGRESS_DIALOG:
				final AudioItem track = pendingItem;
				if (track != null) {
					boolean isLiveStream = track.type.isLiveStream();
					if (isLiveStream) {
						// isNewUrl returns false for a null URI as well, so that case also takes
						// the empty-metadata path.
						boolean isNewUrl = isNewUrl(track.uri);
						if (isNewUrl) {
							pendingItem = track;
							StreamMetadataTask loaderTask = new StreamMetadataTask(new Audio320430MetadataListener(this, track));
							infoTask = loaderTask;
							loaderTask.execute(new String[]{track.uri});
						}
						else {
							showTrackInfo(track, TrackMetadata.empty());
						}
					}
					else {
						pendingItem = track;
						TrackInfoListener callback = new Audio320430TrackInfoListener(this, track);

						if (track.isAsset()) {
							AssetInfoTask loaderTask = new AssetInfoTask(callback);

							infoTask = loaderTask;
							try {
								// If the asset has a folder, modify the URI to use it.
								String uri = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									// The asset path is prefixed with the playlist folder when one
									// is set. For example, folder "sounds" and URI "a.mp3" give
									// "sounds/a.mp3".
									uri = folder + "/" + uri;
								}

								AssetFileDescriptor afd = getAssets().openFd(uri);
								loaderTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// If the asset cannot be opened, the task and pending track are
								// cleared and the error runnable is posted to the UI thread.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio320430TrackInfoErrorTask(this));
								}
							}
						}
						else {
							StreamInfoTask loaderTask = new StreamInfoTask(callback);
							infoTask = loaderTask;
							loaderTask.execute(new String[]{track.uri});
						}
					}
				}
				else {
					if (uiHandler != null) {
						uiHandler.post(new Audio320430TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}
	/**
	 * status marks a case as fully handled. The shuffle cases leave it false, so after changing
	 * the mode the item still goes to the superclass, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Expand the playlist again.
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				status = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					status = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					status = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					status = true;
				}
				break;
			// Always shows the "no current track" toast and moves nothing.
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				status = true;
				break;
			// When the service has a prepared track, the text is its now-playing title, unless
			// that equals the no_track string, followed by the URI for shareable items. Otherwise
			// the playlist's current item is described. An empty result falls back to the app
			// name.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getResources().getString(R.string.no_track))) {
						message = getResources().getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && track.isShareable()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += track.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem track = playlist.getCurrentItem();
					message = describeTrack(track);
				}
				if (message.length() == 0) {
					message = getResources().getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
				}

				// Start the activity using one of the share providers.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				status = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop playback.
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				status = true;
				break;
		}

		if (!status) {
			boolean handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	/**
	 * Ticks the shuffle and repeat submenu items that match the stored modes. Any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleMenuItem = subMenu.findItem((getShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatMenuItem = subMenu.findItem(resId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The request code is the context-menu group (1 to 3) given to requestPermissions, and
	 * pendingRequestType holds the playlist index, not a sound type. Both pending fields are reset
	 * after every result, whether granted, denied or passed on.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4. getSoundName
					// accepts only 1, 2 and 4 and throws for anything else, so group 3 must never
					// be passed through unchanged.
					setAsSound(pendingRequestType, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestType, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the pending request.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The track is stored only while a lookup is running, so on restore its presence means the
		// progress dialog is coming back.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_EXTRA, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML_EXTRA, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is shown; otherwise
		// the last known value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);

		// A pending or running refresh animation is saved so onCreate can set refreshAnimating
		// again and onCreateOptionsMenu can restart it.
		outState.putBoolean(START_REFRESH_WHEN_READY_EXTRA, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION_EXTRA, refreshEnabled);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);

		outState.putString(STATUS_TEXT_EXTRA, statusText);
	}
	/**
	 * Sets the flag while the instance is being retained for a configuration change; onPause
	 * clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the return from the write-settings screen is handled here. With access granted the
		// saved group and index go on to the storage step; otherwise the pending request is
		// dropped. The superclass always gets the result too.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Now handle the save file permission.
				if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Stores the menu group in pendingRequestCode and the playlist index in pendingRequestType so
	 * the asynchronous permission result can resume the work.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingRequestCode = type;
		pendingRequestType = index;
		// Without the grant, the rationale dialog or a direct request follows, and the result
		// arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is sent only after the user taps OK. Any other
			// button or a cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Show an explanation first, and request the permission if the user agrees.
				String viewText = getResources().getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener, told apart by which, and the request
						// code is read from pendingRequestCode when the button is tapped.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320430.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Reset the pending request.
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							default:
								// Reset the pending request.
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset the pending request.
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showConfirmDialog(viewText, positiveListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		}
		else {
			// With the permission already held, the work runs at once, mapping group 3 to sound
			// type 4 as in onRequestPermissionsResult.
			switch (type) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
			}
			// Reset the pending request.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	/**
	 * Both buttons share one listener that tells them apart by which. The cancel listener covers a
	 * dismissal by back press or an outside tap, so each way out can reset the pending state.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder;
		builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt);
		builder.setPositiveButton(getString(android.R.string.ok), buttonListener);
		builder.setNegativeButton(getString(android.R.string.cancel), buttonListener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}
	/**
	 * Stores the pending group and index, then asks the user to open the system write-settings
	 * page for this package. The result comes back in onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingRequestType = index;

		// Request the WRITE_SETTINGS permission.
		String viewText = getResources().getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system settings screen where the user can grant the permission.
						Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI opens this app's own entry instead of the full list of
						// apps.
						i.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Reset the pending request.
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					default:
						// Reset the pending request.
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset the pending request.
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showConfirmDialog(viewText, positiveListener, cancelListener);
	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: if the manager last expanded, it
		// expands again, and if it last saved, the saved file is loaded. Any other status leaves
		// the list alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Audio320430_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				// Load the saved playlist, accepting one up to a day old.
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the music service.
		if (!serviceBound && !serviceStarting) {
			// serviceStarting guards the time between bindService and onServiceConnected, so a
			// second onStart cannot bind twice.
			serviceStarting = true;
			Intent audioIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound holds the result of bindService, so a failed bind leaves it false and the
			// bind is tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Watch for audio service actions.
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// nulls the field, so start and stop stay paired.
			IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, playlistFilter);
			}
		}

		// Watch for ringtone service actions.
		if (ringtoneReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, playlistFilter);
			}
		}
		// Watch for Playlist Manager actions.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The player service may not be connected yet. In that case this call only disables the
		// seek bar, and onServiceConnected refreshes again.
		refreshPlaybackUi();
	}
	@Override
	protected void onStop() {
		super.onStop();

		// Save the dynamic playlist in a file, if one is in use.
		if (playlistExpandable && !Audio320430_PlaylistManager.isSaving(this)) {
			// The expandable playlist is written to its file unless the manager is already saving
			// it.
			savePlaylist();
		}

		// Kill the cache sync task, if one exists.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the current audio service.
		if (serviceBound || serviceStarting) {
			// Unbinding is needed while still starting as well, because the binding exists from
			// the bindService call even before the connection arrives.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop watching for broadcasts.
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

		// The cached views are dropped so the next start looks them up again; refreshPlaybackUi
		// then also refreshes the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	/**
	 * A private preference file shared by the shuffle and repeat mode getters and setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf either returns a mode or throws for an unknown stored name, so the fallbacks
			// below apply only when no preference object is returned. With nothing stored the
			// default is SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As with shuffle, the stored name defaults to OFF, and the playlist or service
			// fallbacks apply only without a preference object.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position for setupList, whether the activity resumes or is
		// recreated.
		savePosition();

		retainedForConfigChange = false;
	}
	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, and NO_POSITION becomes row 0. The playback
			// state and current track are stored only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Look for and enable an ad layout in the content view.
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinker is stopped and any running track-info task is cancelled. The pending track
		// and service reference are dropped so nothing here keeps them after destruction.
		blinker.stop();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}
	void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
		// The task and pending track are cleared at once; the dialog text is built in a runnable
		// posted to the UI thread.
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			// Nothing is shown when uiHandler is null. It is final and set when the object is
			// created, so this check always passes.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// Form the current song text.
					String metadataText = "";
					String newLine = System.getProperty("line.separator");
					// Metadata is compared by reference with the shared empty instance. With real
					// metadata the title becomes the track title, two line breaks and the stream's
					// song title, and the stream section lists status, listeners, peak, maximum
					// and bitrate on separate lines.
					if ((metaData != null) && (metaData != TrackMetadata.empty())) {
						metadataText = item.title;
						if (metaData.getSongTitle().length() > 0) {
							metadataText += newLine + newLine + metaData.getSongTitle();
						}
						trackInfoTitle = metadataText;

						int resId = R.string.metadata_status_offline;
						// Any non-zero online value picks the "online" status string.
						if (metaData.online != 0) {
							resId = R.string.metadata_status_online;
						}
						metadataText = Audio320430.this.getResources().getString(resId);
						metadataText += newLine;

						metadataText += Audio320430.this.getResources().getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
						metadataText += newLine;
						metadataText += Audio320430.this.getResources().getString(R.string.metadata_peak_listeners, metaData.peakListeners);
						metadataText += newLine;
						metadataText += Audio320430.this.getResources().getString(R.string.metadata_max_listeners, metaData.maxListeners);
						metadataText += newLine;
						metadataText += Audio320430.this.getResources().getString(R.string.metadata_bitrate, metaData.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadataText;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Artist, album and year were just set empty so onPrepareDialog hides those
					// sections, and showDialog then shows the track-info dialog with these fields.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewUrl(item.uri);
				}
			});
		}
	}
	/**
	 * Gives false for a null URL or one equal to lastBadHtml, and true for any other non-null URL.
	 */
	private boolean isNewUrl(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}
	private void expandPlaylist() {
		// Create an intent to be a background service.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio320430_PlaylistManager.class);

		// The expander builds an empty playlist with this screen's id, modes and class name. It
		// goes to the manager through its static slot before the intent starts, and the manager
		// fills it from the four resource arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio320430_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320430_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320430_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320430_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320430_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320430_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start a background service to expand the playlist.
		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}
	private void loadPlaylist(long maxAgeMillis) {
		// Create an intent to be a background service.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.LOAD", null,
				this, Audio320430_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320430_playlist.json");
		// The manager rejects a saved file older than this age. A PLAYLIST_NOT_LOADED reply makes
		// the receiver expand the playlist instead.
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Start a background service to load the playlist.
		startService(intent);
	}
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 means no swatch colour, so the controls background is left as it was, but
		// the text colours are still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	private void applyToolbarColor(int textColor) {
		// A text colour of -1 is replaced by the primary colour of the toolbar theme. If the theme
		// attribute does not resolve, activeColor keeps its current value.
		if (textColor == -1) {
			// Derive the text color from the toolbar theme.
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				activeColor = textColor;
			}
		}
		else {
			activeColor = textColor;
		}
		// The inactive colour starts equal to the active one and is derived from it only when the
		// toolbar theme resolves. The shuffle and repeat indicators use it; every other control
		// gets the active colour.
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(R.string.Audio320430_activity_title);
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Acts only on broadcasts about this playlist, so another playlist playing in the same service
	 * leaves the controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Check if the intent applies to the current playlist.
			boolean inject = isPlayingPlaylist();
			if (inject) {
				if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
					intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for anything else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayButtons(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// When playback stops, the title is cleared unless it already shows
							// the no_track text.
							if ((statusText != null) && !statusText.equals(getResources().getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							refreshPlaybackUi();

							updatePlayButtons(true);

							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							// While paused, the blinker toggles the current-time label; Stopped,
							// Playing and Preparing stop it and leave the label visible.
							updatePlayButtons(false);

							if (blinker != null) {
								blinker.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);

							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
					}
					// Every state change redraws the list so row state follows the service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track. While stopped with a real title
					// showing, the title is cleared instead.
					if ((text == null) || (text.length() == 0)) {
						text = getResources().getString(R.string.no_track);
					}
					else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getResources().getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title; a missing message changes nothing.
					String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
	 * one, keeping the stored shuffle and repeat modes, and is given to the service when that
	 * service has no playlist or the old one. NOT_LOADED makes it expand again; from the ERROR
	 * broadcast only ERROR_EXPANDING acts, by stopping the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// inject is worked out before the playlist field is replaced, so matches compares the
			// service's list with the old one.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the audio service has no playlist or is using the current one.
				boolean inject = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Capture the current shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result from the manager leaves the current playlist and list untouched.
				Playlist newPlaylist = Audio320430_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					combineAndReplacePlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves here; the expand intent already asks the manager
					// to save after expanding.
					savePlaylist();

					// startIndex is reset every time the service gets the playlist, as at each
					// other place where setPlaylist is called.
					if (inject) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if ((audioService != null) && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so expand the playlist again.
				expandPlaylist();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the audio service has no playlist or is using the current one.
				boolean inject = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Capture the current shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Same steps as the loaded case, without saving; the refresh animation stops even
				// when no playlist was returned.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio320430_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					combineAndReplacePlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (inject) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect.
				String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, which is dereferenced here. The UI
			// refresh comes first so controls match the service before the playlist is reconciled.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this one with auto-play off.
				if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service holds a matching list, its instance replaces the local one,
					// so the activity, adapter and service share one object.
					boolean playlistChanged = playlist.matches(newPlaylist);
					if (playlistChanged) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(newPlaylist);
						}
					}
				}
				// A playback request waiting for the connection starts at track 0 and is cleared.
				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private CacheSyncTask pendingLoader;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A background pass that brings the cache entries in line with the playlist and player. It
	 * returns TRUE when it changed any entry, and onPostExecute then redraws the list. It reads
	 * the activity's fields directly and stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio320430 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean channelCacheReleased = false;
			if ((currentPlaylist != null) && (cache != null)) {
				boolean isCellConnected = NetworkUtils.isCacheAvailable();
				// Two network checks from NetworkUtils: the first gates clearing the saved flag
				// below, the second gates starting queued downloads.
				boolean isWifiConnected = NetworkUtils.isDownloadAllowed();
				if (player != null) {
					boolean clear = currentPlaylist.matches(player.getPlaylist());
					AudioItem track;
					String filePath;
					// When this playlist is the one playing, the player's current item is compared
					// with each row. Otherwise AudioItem.empty() is used for the comparison.
					if (clear) {
						track = player.getCurrentItem();
					}
					else {
						track = AudioItem.empty();
					}

					int count = currentPlaylist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							filePath = audioItem.uri;

							// Check if the item is current.
							boolean currentItem = audioItem.matches(track);

							// Check if the item is cached.
							if (cache.containsItem(filePath)) {
								CacheItem ci = cache.getItem(filePath);

								// Mark the item as not cached if the cache is available and its cached file is gone.
								boolean cachedWithMobileData = isCellConnected &&
										(cache != null) &&
										(filePath != null) &&
										(filePath.length() > 0) &&
										(new File(cache.getPath(filePath)).exists());
								// A saved entry is marked not saved when the first network check
								// is true and no file exists at its cache path. For example, a
								// saved item whose cached file was deleted while that check is
								// true loses its saved flag.
								if (ci.saved && isCellConnected && !cachedWithMobileData) {
									cache.setSaved(filePath, false);

									channelCacheReleased = true;
								}

								// QUEUED entries are downloaded when the second check allows it,
								// for cacheable tracks that are not live streams. PLAYING or
								// STREAMING entries that are not the current track of this
								// playlist are set to STOPPED.
								CacheItem.CacheState state = ci.state;
								if (isWifiConnected && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										cache.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// Stop the item if it is no longer the track being played.
									if (!clear || !currentItem) {
										cache.setStatus(filePath, CacheItem.CacheState.STOPPED);

										channelCacheReleased = true;
									}
								}
							}
							// The current track's entry copies the player: STREAMING or PLAYING
							// while playing, and PAUSED while paused. In any other player state
							// the entry is left as it is.
							if (clear && currentItem) {
								CacheItem.CacheState cacheState;

								// Mirror the playback state of the current track in the cache.
								if (player.isPlaying()) {
									cacheState = player.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (player.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								cache.setStatus(filePath, cacheState);
								channelCacheReleased = true;
							}
						}
					}
				}
				else {
					// Without a player, only the saved-file check runs for each entry.
					int count = currentPlaylist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String filePath = audioItem.uri;

							// Mark the item as not cached if the cache is available and its cached file is gone.
							if (cache.containsItem(filePath) && cache.getItem(filePath).saved) {
								boolean cachedWithMobileData = isCellConnected &&
										(cache != null) &&
										(filePath != null) &&
										(filePath.length() > 0) &&
										(new File(cache.getPath(filePath)).exists());
								if (isCellConnected && !cachedWithMobileData) {
									cache.setSaved(filePath, false);

									channelCacheReleased = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(channelCacheReleased);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean channelCacheReleased = ((Boolean)result).booleanValue();
			// A cancelled task, an unchanged cache or a missing list skips the redraw.
			if (!isCancelled() && channelCacheReleased && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * One task per cache connection; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 until onCreate resolves the app name resource used in share text.
	 */
	int shareTextResId = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These texts fill the track-info dialog and are saved and restored with the instance state so
	 * the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingRequestCode holds the context-menu group (1 to 3) and pendingRequestType the playlist
	 * index, while a permission step is in progress. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * The track whose info is being looked up. A non-null value saved in the instance state means
	 * the progress dialog was open.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * The URL isNewUrl rejects, saved with the instance state. volatile makes a write from any
	 * thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Each connection queues the precache file and starts a new sync task, kept in cacheSyncTask
	 * so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.queueFile(PRECACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320430.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	private boolean playlistExpandable;
	private static final String PRECACHE_FILENAME = "Audio320430_cache.dat";
	/**
	 * Replaced in onStart with the stored player type preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Marks playback that should start once both the playlist and the service exist. setupList and
	 * onServiceConnected consume it; onCreate clears it.
	 */
	private boolean startPlaybackPending;
	private boolean retainedForConfigChange;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true once connected and serviceStarting is true between bindService and
	 * connection. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	static final String LAST_BAD7_HTML_EXTRA = "LastBad7Html";
	static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";
	static final String GETTING_TRACK_INFO_EXTRA = "GettingTrackInfo";
	static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
	static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
	static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
	static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
	static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
	static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";
	static final String STATUS_TEXT_EXTRA = "StatusText";
	static final String START_REFRESH_WHEN_READY_EXTRA = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
	private static final String PLAYLIST_KEY = "Audio320430/playlist_800052_703316_320430";
	/**
	 * Managed dialog ids: this one is the "getting info" progress dialog, and TRACK_INFO_DIALOG is
	 * the info dialog shown after it.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * The request code that routes the result of the write-settings screen to onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private Playlist playlist;
	boolean showingTrackInfo;
    private static final int TRACK_INFO_DIALOG = 2;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while a refresh animation is wanted but not yet running because the menu item was
	 * missing.
	 */
	private boolean refreshAnimating;
	private boolean refreshEnabled;
	private MenuItem refreshMenuItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * SHUFFLE keeps the current drawable and uses the active colour. Every other mode resets the
	 * shuffle drawable and uses the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The local playlist is reshuffled when shuffle is chosen. The service's list is shuffled only
	 * if its order differs from the local one, so a shared instance is not shuffled twice. The
	 * mode is stored so getShuffleMode returns it later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// With no local playlist the service's list is always shuffled.
					boolean changePlaylist = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
					if (changePlaylist) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes at once, so onPrepareOptionsMenu and later getters see the new
				// mode.
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if ((displayText != null) && (displayText.length() > 0)) {
			showToast(displayText);
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colour filter is replaced at once by the next call, so ALL_TRACKS ends
					// up with the active colour in SRC_IN mode.
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The mode goes to the service, the local playlist, the indicator and the preferences; a toast
	 * appears only when display text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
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
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if ((displayText != null) && (displayText.length() > 0)) {
			showToast(displayText);
		}
	}
	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only while playing this screen's playlist; in every other case the play
		// button is shown.
		boolean isShowing = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isShowing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isShowing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String text = "0:00";
					int index = audioService.getPosition();
					// The updater stops rescheduling once the service is no longer playing, and
					// refreshPlaybackUi starts it again on the next Playing state.
					if (index != -1) {
						seekBar.setProgress(index);
						text = TimeFormatter.format(index);
					}
					else {
						seekBar.setProgress(index);
					}
					setCurrentTime(text);
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	// Toggles the current time display on each blink while playback is paused.
	private Runnable blinkDot = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	/**
	 * Started when playback pauses and stopped on the other playback states and in onDestroy; it
	 * runs blinkDot on each tick.
	 */
	private Blinker blinker = new Blinker(blinkDot);
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * statusText mirrors the shown title; it is saved with the instance state and compared with
	 * no_track by the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setAsSound(int index, int type) {
		// Needs mounted external storage, a playlist and a valid index. Live streams are refused,
		// and ringtones need a phone. The item, the playlist folder and the sound type then go to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getResources().getString(R.string.unable_to_set_live_stream, getSoundName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else if (!hasPhone() && (type == 1)) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						// The type here is 1, 2 or 4, the values getSoundName accepts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, getResources().getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getResources().getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundName(int type) {
		String name = "";
		switch (type) {
			case 1:
				name = getResources().getString(R.string.ringtone);
				break;
			case 2:
				name = getResources().getString(R.string.notification_sound);
				break;
			case 4:
				name = getResources().getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	/**
	 * One Toast is reused, so quick changes to shuffle or repeat replace the text instead of
	 * queueing messages.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play hands the whole playlist to the service and asks it to play the playlist's current
		// index, or 0 when no playlist is loaded.
		if (id == R.id.play) {
			// Start a playback service with the current track.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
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
		}
		else if (id == R.id.pause) {
			// Pause playback.
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop) {
			// Stop playback.
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev) {
			// Prev and Next go through the service only while it plays this playlist. Otherwise
			// the local cursor moves and the list is redrawn, and with no playlist a toast is
			// shown.
			if (isPlayingPlaylist()) {
				Intent i = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			int stringId;
			// The stored mode toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
			// state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				stringId = R.string.audio_shuffle_is_on;
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				stringId = R.string.audio_shuffle_is_off;
			}
			setShuffleMode(shuffleMode, getResources().getString(stringId));
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, getResources().getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, getResources().getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, getResources().getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			// The cursor is set before the adapter lookup so the list can show the chosen row even
			// when no service is connected.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		// Playback starts only when the adapter has an item at that index and the service is
		// connected; otherwise only the cursor moved.
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start a playback service with the selected track.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulling the title view lets refreshPlaybackUi set the new title.
			trackTitleView = null;
			// If the connection dropped, binding again with the play intent lets
			// onServiceConnected refresh the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only receives the new playlist, so row views are
		// reused.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio320430);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Show the list in a position matching the last known position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePosition, or row 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending start plays track 0 only when the service is stopped, or paused on a different
		// playlist; the request is cleared either way.
		if (startPlaybackPending && (playlist != null) && (audioService != null)) {
			boolean servicePlaylistCurrent = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !servicePlaylistCurrent)) {
				playTrack(0);
			}
			startPlaybackPending = false;
		}
	}
	private void combineAndReplacePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			// If the service holds a different but matching playlist, its current track is carried
			// over: first by index when the item there is the same, then by item, then by URI. For
			// example, a current index of 3 whose item moved to row 5 in the new list ends at
			// index 5. A playlist that does not match makes the method return without changes.
			Playlist filePlaylist = audioService.getPlaylist();
			if (filePlaylist != null) {
				Playlist.prepare();
				if (filePlaylist != newPlaylist) {
					if (!filePlaylist.matches(newPlaylist)) {
						return;
					}
					// Carry the audio service's current track over to the new playlist.
					int currentTrackIndex = filePlaylist.getCurrentIndex();
					// Check for a current item that doesn't match its audio service counterpart.
					boolean match = (currentTrackIndex != -1) ?
							AudioItem.areSame(filePlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem()) : false;
					if (!match) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							currentTrackIndex = newPlaylist.indexOf(track);
							if (currentTrackIndex == -1) {
								// Look for a match using just the URI.
								currentTrackIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, including when
				// it is the same instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service had no playlist, so the new one is always installed
			// there.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio320430_activity_title);

		// The controls layout is inflated into the stub and keeps the stub's id; if nothing was
		// inflated, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			// Inflate the music controls, hiding the stub if nothing was inflated.
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevTrack = (ImageButton) findViewById(R.id.prev);
		if (prevTrack != null) {
			prevTrack.setOnClickListener(this);
		}
		final ImageButton nextTrack = (ImageButton) findViewById(R.id.next);
		if (nextTrack != null) {
			nextTrack.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler must be in the layout; setupList and the receivers use it without further
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the value is kept for the share fallback text.
		if (shareTextResId == -1) {
			shareTextResId = ResourceUtils.getAppNameResId(this);
		}

		// justInstalled is set when the track-info dialog or a pending lookup is being restored,
		// and then the saved playlist is loaded with a maximum age of 0.
		boolean justInstalled = false;
		if (savedInstanceState != null) {
			// Restore the track info state.
			justInstalled = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_EXTRA);
			showingTrackInfo = justInstalled;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_EXTRA);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_EXTRA);
			if (pendingItem != null) {
				justInstalled = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(START_REFRESH_WHEN_READY_EXTRA);
			refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
		}

		startPlaybackPending = false;

		// While the manager is busy loading, no new load is started here; its broadcast will
		// deliver the playlist.
		if (!Audio320430_PlaylistManager.isLoading(this)) {
			// Check if the playlist is one that should be loaded by the playlist manager service.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio320430_track_types,
					R.array.Audio320430_track_files);

			// Expandable playlists come from the manager, while fixed ones are built here from the
			// four resource arrays and shown at once.
			if (playlistExpandable) {
				refreshEnabled = true;

				// Load the saved playlist, accepting one up to a day old unless track info is being restored.
				long duration = (!showingTrackInfo && !justInstalled) ? 86400000L : 0L;
				loadPlaylist(duration);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_KEY;

				expander = expander.fromResources(this,
						R.array.Audio320430_track_files,
						R.array.Audio320430_track_titles,
						R.array.Audio320430_track_descriptions,
						R.array.Audio320430_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				// Use the playlist from the expander for the initial list.
				playlist = expander.build();

				// The fixed playlist exists now, so the list can be filled without waiting for a
				// broadcast.
				setupList();
			}
		}
		else {
			// On a fresh start the flags are worked out again; after recreation the restored
			// values are kept.
			if (savedInstanceState == null) {
				refreshEnabled = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio320430_track_types,
								R.array.Audio320430_track_files);
			}

			// Show the refresh animation while the playlist manager is expanding the playlist.
			if (Audio320430_PlaylistManager.isExpanding(this)) {
				// The refresh animation runs only while the manager is expanding;
				// PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Look for and enable an ad layout in the content view.
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme-derived colours apply until onToolbarSwatchReady supplies swatch colours.
		applyToolbarColor(-1);
	}
}
