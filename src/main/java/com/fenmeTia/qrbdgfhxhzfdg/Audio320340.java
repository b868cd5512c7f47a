/*
 * Lists the tracks of one playlist in a RecyclerView and controls their playback through a bound
 * AudioService, using a toolbar player with play/pause, previous/next, a seek bar and shuffle and
 * repeat indicators. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by the Audio320340_PlaylistManager service,
 * whose broadcasts return the result through PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes all of that and saves the
 * playlist, so most UI updates arrive as service broadcasts between those two calls. Long-pressing
 * a row opens a context menu for track info, cache downloads, sharing, and setting the track as a
 * ringtone, notification or alarm sound. Setting a sound first passes through the write-settings
 * and storage permission steps.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that lists the audio tracks of a playlist and controls their playback.
 */
public class Audio320340 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker =
        new AndromoActivity.ParentChecker();

	private static boolean sFirstRun = true;
	private int toolbarColor;
	/**
	 * -1 means not set yet. onCreate fills it from ResourceUtils.getAppNameResId, and the share
	 * paths pass it to ResourceUtils.getAppName for the fallback text.
	 */
	int defaultColor = -1;
	/**
	 * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
	 * Stopped and now-playing handlers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * Together with pendingTrackIndex, carries a sound request (1 ringtone, 2 notification, 3
	 * alarm) across the permission dialogs and the system settings screen. -1 means nothing is
	 * pending, and every outcome of those flows resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindPending is set as soon as
	 * bindService is requested, so onStart does not bind twice and onStop still unbinds a
	 * connection that has not arrived yet.
	 */
	private boolean serviceBound = false;
    private boolean serviceBindPending = false;

	// Toolbar player's text view.
	private TextView titleText;
	/**
	 * Player views are looked up lazily. titleText and seekBar are set back to null in onStop (and
	 * titleText in playTrackAt), which forces a fresh lookup and a new title on the next update.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * All start false. onCreateContextMenu offers the ringtone, notification, alarm and share
	 * entries only while the matching flag is true, and the handlers check the flag again before
	 * acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;
	/**
	 * True when the track arrays need the playlist manager to expand them. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshList starts track 0 once both a playlist and the
	 * service exist, then clears the flag. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set while the framework asks for a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. While it is null,
	 * startRefreshAnimation can only record refreshAnimationPending.
	 */
	private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheObserver cacheListener;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * File name the playlist manager uses for LOAD and SAVE requests and for saving after
	 * expansion.
	 */
	private static final String PLAYLIST_FILENAME = "Audio320340_playlist.json";
	// One day.
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Distinct from request codes 1 to 3, which go to the storage permission request, so
	 * onActivityResult can tell the write-settings screen apart.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These values become the group id of each context menu item, and the item id carries the row
	 * position. onContextItemSelected switches on the group and reads the position from the item
	 * id. Codes 1 to 3 are also the request codes used for the permission flows.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_SAVE_TO_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_IN_FOREGROUND = 14;
	private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Gets the event name used for analytics of this activity type.
     */
    private static String getEventName() {
        // "Audio".toLowerCase() is "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Builds text to share via Intent.ACTION_SEND.
	 *
	 * The item's title is followed by its artist, album and year in parentheses,
	 * where present. Episodes also get their source appended. Without a title,
	 * the item's source is used.
	 *
	 * @param item
	 * @return text to share.
	 */
	private String buildShareText(AudioItem item) {
		// Worked example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". If the item
		// is shareable, a space and the uri are then appended. The result is always wrapped in the
		// listening_to format string, even when shareText stays empty.
		String shareText = "";

		// A null item skips everything and formats listening_to with an empty string.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				shareText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of artist, album or year is present.
				// The present ones are joined with ", " in that fixed order.
				if (haveArtist || haveAlbum || haveYear) {
					shareText += " (";
					if (haveArtist) {
						shareText += artist;
						if (haveAlbum) {
							shareText += ", " + album;
						}
						if (haveYear) {
							shareText += ", " + year;
						}
					} else if (haveAlbum) {
						shareText += album;
						if (haveYear) {
							shareText += ", " + year;
						}
					} else if (haveYear) {
						shareText += year;
					}
					shareText += ")";
				}
				// shareText already holds the non-empty title here, so the space is always added
				// before the uri.
				if (item.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				// Without a title the bare uri is used, whether or not the item is shareable.
				String source = item.uri;
				if (source != null && source.length() > 0) {
					shareText = item.uri;
				}
			}
		}

        return getString(R.string.listening_to, shareText);
	}

	/**
	 * If WRITE_EXTERNAL_STORAGE is already granted, the sound is applied at once and the pending
	 * state is cleared. Otherwise the request is stored in the pending fields, and
	 * onRequestPermissionsResult finishes it under the same request code. A rationale dialog comes
	 * first when the platform asks for one.
	 */
	private void applyWithStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(Audio320340.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio320340.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The listener reads pendingRequestCode when the button is pressed, not when the
				// dialog is built. Any button other than OK abandons the request.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio320340.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
				};
				// Dismissing with back or an outside touch also drops the request, so a stale
				// track index is never applied later.
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
				};
				showConfirmDialog(getString(
						R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			// No rationale is needed, so the system dialog opens directly. The pending fields stay
			// set until onRequestPermissionsResult clears them.
			ActivityCompat.requestPermissions(Audio320340.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		} else {
			// Maps request codes 1, 2 and 3 to RingtoneManager sound types. Any other code does
			// nothing but still clears the pending state.
			switch(requestCode) {
				case 1:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system screen that grants this app
	 * the write-settings permission. onActivityResult then checks the permission again and
	 * continues into applyWithStoragePermission with the saved code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" data URI limits the settings screen to this app's
								// own entry.
								intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart through which ==
		// BUTTON_POSITIVE. The cancel listener covers dismissal without pressing a button.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
	}

	private void loadPlaylistFile(long maxAgeMilliSecs) {
		// Sends a LOAD request to the playlist manager service. The answer comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
		// PLAYLIST_NOT_LOADED falls through to expandPlaylist.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.LOAD", null,
				Audio320340.this, Audio320340_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * State of the track info dialog. All of these fields are written to the instance state, so a
	 * dialog that was open survives recreation with the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
	 * saved as the "GettingTrackInfo" parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. Cancelling the progress dialog and onDestroy both cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Restored from the "LastBad7Html" key. isNewBadHtml compares a stream uri with it to decide
	 * whether stream metadata is fetched again.
	 */
	volatile String lastBadHtml;

	private boolean isNewBadHtml(String html) {
		// False for null input and for a value equal to lastBadHtml, which onPrepareDialog treats
		// as the case where it shows track info with empty metadata.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Fills the track info fields from the item and, if available, its stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Metadata counts only when it is non-null and not the TrackMetadata.empty() instance
		// itself (an identity check). A non-empty song title is appended after a blank line, so
		// item "R" with song "S" gives "R", newline, newline, "S".
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + newline + newline + metadata.getSongTitle() : item.title;
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, each through its own format string.
			StringBuilder sb = new StringBuilder();
			sb.append(getString(metadata.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections for any info filled by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task and pending item are cleared first, so a later cancel of the progress dialog
		// finds nothing to cancel. The dialog swap is posted to the handler, which was created on
		// the main thread with the activity.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog instead of only hiding it. The
					// next showDialog rebuilds it, and onPrepareDialog then starts a new fetch.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					// A newly shown item starts at the top. A restored scroll value is used only
					// after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
	public void onBackPressed() {
		super.onBackPressed();
    }

    /**
     * Binds to the media service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef, and the UI is brought up
            // to date with whatever is already playing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

			// Update the UI for the playing audio file (if any).
			updateSeekBar();
            // A paused player makes the current time text blink. The Playing and Preparing
            // broadcasts and onStop stop the blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
            }

            if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// When the service holds a non-empty list that matches ours, the activity adopts
				// the service's object so both share one current index and state. When the service
				// has no list or an empty one, it receives ours. In neither case does it start
				// playing by itself.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							// Lists that do not match are left alone. The service keeps its own
							// list, so isPlaylistPlaying stays false and the broadcast receiver
							// ignores its events.
							adapter.setPlaylist(serviceList); // Results in refresh
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A requested auto-play can only start here, once both the service and a playlist
				// exist.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

            // Icons follow the stored preference values, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the old instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

	/**
	 * Display rotation recorded at creation; -1 until onCreate reads it.
	 */
	private int lastRotation = -1;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The music controls stub is inflated here. setInflatedId(View.NO_ID) keeps whatever id
        // the inflated layout's root has, instead of giving it a new one.
        setToolbarTitle(R.string.Audio320340_activity_title);

		// Shuffle and repeat settings
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Every player button routes to onClick. Lookups are null-checked because a layout may
		// omit any of them.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The recycler view is required: refreshList, playTrackAt and the receivers all
		// dereference it.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ResourceUtils.getAppNameResId(this);
		}

		// The local flag is also true when a track info fetch was in progress, while the field
		// reflects only a shown info dialog. When either is true, the playlist load below passes 0
		// instead of the one-day age limit.
		boolean showingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// The key is written only when a fetch was pending, so it is null for an ordinary
			// recreation.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring these lets the options menu, which is built later, show the refresh item
			// and resume its animation.
			this.refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		// If the manager is not already loading, the flags are recomputed. An expandable list is
		// loaded from its file, while a plain list is built straight from the four parallel
		// resource arrays and shown at once.
		if(!Audio320340_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio320340_track_types,
							R.array.Audio320340_track_files);
			if(playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylistFile(!this.showingTrackInfo && !showingTrackInfo
						? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Fixed playlist id and class name, given to every list built for this activity,
				// including in expandPlaylist.
				expander.playlistId = "Audio320340/playlist_800052_703316_320340";
				Playlist.PlaylistExpander arrayExpander = expander.fromResources(this,
						R.array.Audio320340_track_files,
						R.array.Audio320340_track_titles,
						R.array.Audio320340_track_descriptions,
						R.array.Audio320340_track_types);
				arrayExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				arrayExpander.shuffleMode = getShuffleMode();
				arrayExpander.repeatMode = getRepeatMode();
				arrayExpander.className = getClass().getName();
				playlist = arrayExpander.build();
				refreshList();
			}
        }
		else
		{
			// The manager is already busy, for example after rotation, so no new request is sent.
			// The flags are computed only on a fresh start, because after recreation they came
			// from the bundle.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio320340_track_types,
								R.array.Audio320340_track_files);
			}
			// A running expansion shows the refresh animation, or marks it pending until the menu
			// exists.
			if(Audio320340_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take its colors from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is saved with the instance state.
	 */
	private boolean needRefreshAction;

	private void refreshList() {
		// The first call creates the adapter and later calls swap its playlist. Either way, the
		// list then scrolls to the "listIndex" row stored by savePlaybackPosition, which is 0 if
		// nothing was stored.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320340));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist); // Results in refresh
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A requested auto-play starts track 0 only when the service is stopped, or paused on a
		// different list, so a paused track of this same list is not restarted. The flag is
		// cleared either way.
		if (pendingAutoPlay && playlist != null && audioService != null) {
			boolean isSamePlaylist =
					playlist.matches(audioService.getPlaylist());
			if(audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
				playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}

	private void applyToolbarTheme(int color) {
		// With -1, activeColor becomes the primary color of the toolbar theme. If the theme
		// attribute does not resolve, activeColor keeps its previous value. Any other color is
		// used as given.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// Default to active colors
		inactiveColor = activeColor;
		// If the style for this activity supports inactive colors, add them in
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// -1 means no swatch color, and then only the accent color is applied. A real swatch
		// becomes the background of the music controls bar.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the list from the resource arrays and to save it to
		// PLAYLIST_FILENAME afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
		// ERROR_EXPANDING, and both stop the animation started here.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio320340_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320340/playlist_800052_703316_320340";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// A list with only the id, modes and class name is handed over through the static setter
		// before the service starts. The receiver later reads the expanded list back through
		// getCurrentPlaylist.
		Audio320340_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio320340_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio320340_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio320340_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio320340_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320340_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when a media selection is clicked.
	 *
	 * @param position
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if(position < 0) {
			return;
		}

        playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Invalid positions produce an empty menu. Every item uses the action constant as its
		// group and the row position as its item id, which is how onContextItemSelected decodes
		// the choice.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; hasCellularService is false when the
			// phone type is PHONE_TYPE_NONE.
			if (ringtoneAllowed && hasCellularService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Cache actions appear only for cacheable, non-live items while the cache service is
			// bound. Exactly one is offered: cancel while downloading, delete once saved, and
			// download otherwise.
			if (item != null && item.isCacheable() && !item.type.isLiveStream() && audioCacheServiceBound && audioCacheService != null) {
				CacheItem cacheItem = audioCacheService.getItem(item.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.saved) {
					menu.add(CONTEXT_MENU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Handles clicks on the player buttons.
	 *
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play gives the service this activity's playlist, replacing whatever it held, and starts
		// at the playlist's current index, or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local current index moves and the rows are redrawn, and nothing plays.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, and each step shows a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    /**
     * Called to handle a context menu item.
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		int selector = menuItem.getItemId();
		// An item id of -1 did not come from this activity's row menu, so the base class handles
		// it.
		if(selector == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch(menuItem.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				// The fetch is not started here. showDialog triggers onPrepareDialog, which reads
				// pendingTrackInfoItem and starts the matching task.
				if(playlist != null) {
					AudioItem item = playlist.getItem(selector);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case CONTEXT_MENU_RINGTONE:
				if(ringtoneAllowed) {
					// When write-settings access is already granted, the flow goes straight to the
					// storage permission step. Otherwise the settings screen comes first, and
					// onActivityResult resumes the flow with the same code and index.
					if(canWriteSettings()) {
						applyWithStoragePermission(1, selector);
					} else {
						requestWriteSettingsPermission(1, selector);
					}
				}
				return true;
			case CONTEXT_MENU_NOTIFICATION:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						applyWithStoragePermission(2, selector);
					} else {
						requestWriteSettingsPermission(2, selector);
					}
				}
				return true;
			case CONTEXT_MENU_ALARM:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						applyWithStoragePermission(3, selector);
					} else {
						requestWriteSettingsPermission(3, selector);
					}
				}
				return true;
			case CONTEXT_MENU_SHARE:
				// Shares the selected row's text as text/plain through the system chooser. A
				// missing playlist or item only shows an error toast.
				if(shareAllowed) {
					Intent sendIntent = null;
					if(playlist != null) {
						AudioItem item = playlist.getItem(selector);
						if(item != null) {
							String shareText = buildShareText(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ResourceUtils.getAppName(this, defaultColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				return true;
			case CONTEXT_MENU_SAVE_TO_CACHE:
				// Differs from the download action below only in the true flag given to the cache
				// service and the AUTOPLAY extra. When the cache service is not bound, the request
				// goes to AudioCacheService as a DOWNLOAD intent instead.
				if (playlist != null) {
					AudioItem item = playlist.getItem(selector);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(selector);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				return true;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service, because there is no intent path for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(selector);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			case CONTEXT_MENU_PLAY_IN_FOREGROUND:
			case CONTEXT_MENU_PLAY_FROM_CACHE:
				// Both actions simply play the row through playTrackAt.
				playTrackAt(selector);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing. Other rows are ignored silently.
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selector)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selector)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_RESET:
				// If the row is the service's current track, playback seeks to 0. In every case
				// with a bound cache service, the stored progress for the uri is reset to 0, and
				// the rows are redrawn so the reset progress shows.
				if (audioService != null && playlist != null) {
					boolean updateProgress = false;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selector)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(selector), 0);
						}
						updateProgress = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(selector), 0);
						updateProgress = true;
					}
					if (updateProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case CONTEXT_MENU_DELETE_FILE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(selector);
					if (item != null) {
						// Deletion goes through the bound cache service, or otherwise through a
						// DELETE intent carrying the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
    }

    /**
     * Called when the activity is created to initialize the options menu for this activity.
     *
     * @param menu
     * @return Returning true allows the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either forced into the toolbar with its icon or removed entirely.
		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. Keeping its reference lets an
		// animation requested before the menu existed start now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running fetch is cancelled with interruption. pendingTrackInfoItem is cleared here
		// after onSaveInstanceState has already stored it when the activity is being recreated.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles options menu items.
	 * @param item
	 * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// return to the same row afterwards.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is preferred while it is prepared, except for the
				// no_track text. The current item's uri follows if it is shareable. With no
				// prepared service, the local playlist's current item is used. As a last resort
				// the text names the app.
				if (audioService != null && audioService.isPrepared()) {
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 &&
							!audioTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, audioTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ResourceUtils.getAppName(this, defaultColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			// The shuffle items leave handled false, so the base class also receives them after
			// the mode has changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

		return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
		// Saves the scroll row and playback state each time the activity leaves the foreground.
		savePlaybackPosition();
		retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Managed dialogs pass through here on every showDialog. For track info, each of the
		// artist, album, year, shoutcast and description sections has a heading, a divider and a
		// text that are shown or hidden together; null or empty text hides all three.
		super.onPrepareDialog(dialogId, dialog);
		if(dialogId == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					// A missing title is replaced by the track_has_no_title string, so the title
					// row is never empty.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out. Scrolling right away could be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Chooses a fetch by item kind. A live stream gets a StreamMetadataTask unless its uri
			// equals lastBadHtml. An asset gets an AssetInfoTask on a file descriptor opened from
			// the app assets. Anything else gets a StreamInfoTask on the uri. The listener objects
			// receive the results.
			final AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoListener listener = new Audio320340MetadataListener(this, item);
						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// Avoid repeatedly downloading bad HTML
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener callback = new Audio320340TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							String rootPath = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path, so folder "music" and
							// uri "a.mp3" open "music/a.mp3". A null or empty folder leaves the
							// uri as it is.
							if (rootPath != null && !"".equals(rootPath)) {
								assetPath = rootPath + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// Show what is known about the item without asset metadata.
								handler.post(new Audio320340ShowTrackInfoTask(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else if(handler != null) {
				handler.post(new Audio320340TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id and reused until removeDialog. trackInfoView is kept so
		// onPrepareDialog and onSaveInstanceState can reach its child views.
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(Audio320340.this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Both OK and cancel clear showingTrackInfo, so the dialog
										// is not reopened after the next recreation.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Audio320340.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the fetch and removes the
								// dialog, so the next request builds a fresh one.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes. OFF is the
		// default for any repeat mode other than the two handled here.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				int mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeMenuItem = subMenu.findItem(mode);
				if(modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int mode = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						mode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						mode = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeMenuItem = subMenu.findItem(mode);
				if(modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from applyWithStoragePermission. A grant applies the sound to
		// the stored track index. Both pending fields are cleared for every code, including codes
		// passed on to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, the permission is checked again instead of
		// trusting resultCode. The flow continues only if both pending values are still set, that
		// is, if no dialog path has cleared them.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onRestart() {
        super.onRestart();

		// Only expandable lists refresh here. Status EXPANDED triggers a fresh expansion, SAVED
		// reloads the file with the one-day limit, and any other status does nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio320340_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent, and onCreate restores 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
    protected void onStart() {
        super.onStart();

        // Binds with a START intent and BIND_AUTO_CREATE, so the service is created when needed.
        // The pending flag blocks a second bind until onServiceConnected or onStop resolves it.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
					Audio320340.this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
		if (!audioCacheServiceBound) {
			// The bindService result becomes the bound flag. A failed bind leaves it false, so the
			// next onStart tries again.
			audioCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when absent. onStop unregisters them and sets
		// them to null, so each start and stop pair registers exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the seek bar and buttons up to date before any broadcast arrives.
		updateSeekBar();
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Saves the playlist and releases the service and receivers when the activity is no longer visible.
     */
    @Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop unless the manager is already saving it.
		if (playlistExpandable && !Audio320340_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that is still pending, and it leaves the audioService
		// reference set.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioCacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// audioServiceConnection starts the blink again when it connects to a paused player.
		if(blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}

		titleText = null;
		// With seekBar null, a pending progressUpdater run finds no seek bar and does not post
		// itself again, which ends the one-second loop.
		seekBar = null;

		stopRefreshAnimation();
    }

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs every second while the service reports playing, posting itself on the seek bar.
			// It stops once playback stops or seekBar is cleared. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up on first use and caches it. setTotalTimeText below works the same way.
	 */
	private void setCurrentTimeText(String timeText) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	private void startRefreshAnimation() {
		// The refresh item's action view is expanded to show progress. Before the menu exists,
		// only the pending flag is set, and onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	private void stopRefreshAnimation() {
		// The pending flag is always cleared, so a stopped animation is not restarted by the next
		// menu build.
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimationPending = false;
	}

	private boolean refreshAnimationPending;
	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings check, so the permission counts as
		// held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(Audio320340.this)
				: true;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is applied to the service, the local list and the icon, then stored as
		// "REPEAT_MODE" for getRepeatMode. Menu callers pass a null message and get no toast.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local list is reshuffled each time SHUFFLE is chosen. The service's list is shuffled
		// only when there is no local list or hasSameOrder reports a different order.
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ?
							!servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored under "PLAYLIST_MODE", which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// The toast is created once with empty text, and later calls only change its text and
			// show it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Starting tint values, used until applyToolbarTheme assigns theme colors.
	 */
	private int inactiveColor = -536870913;
	private int activeColor = -536870913;

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF uses the repeat drawable with the inactive tint. ONE_TRACK uses the repeat-one
		// drawable and ALL_TRACKS the repeat drawable, both ending with the active tint.
		ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			int colorFilter;
			switch(repeatMode) {
				case OFF:
					iconView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				case ONE_TRACK:
					iconView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				case ALL_TRACKS:
					iconView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = activeColor;
					break;
				default:
					iconView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iconView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only switches to the active tint. SEQUENTIAL
		// resets the drawable and tints it inactive.
		ImageButton iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
            int colorFilter;

			switch (shuffleMode) {
				case SEQUENTIAL:
					iconView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
                case SHUFFLE:
					colorFilter = activeColor;
					break;
				default:
					iconView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iconView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrackAt(int index) {
		// The local current index moves even when nothing plays. Playback needs both an adapter
		// item at that index and a service reference. The index travels in the TRACK_INDEX extra.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio320340.this, audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleText makes updateSeekBar read the new now-playing text.
			titleText = null; // Prompt re-creation

			// Update UI
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void savePlaylist() {
		// The list is handed over through the static setter and SAVE is requested. The
		// PLAYLIST_SAVED broadcast needs no handling.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.SAVE", null,
				this, Audio320340_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio320340_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackPosition() {
		// The first fully visible row is stored as "listIndex"; -1, for example on an empty list,
		// is stored as 0. These values go to the activity's own preferences, while the modes go to
		// the named file returned by getPrefs.
		if(layoutManager != null) {
			int firstCompleteItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompleteItemIndex == -1) {
				firstCompleteItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompleteItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file that holds the shuffle and repeat modes.
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads the stored name with SEQUENTIAL as default. Enum valueOf throws
		// IllegalArgumentException for an unrecognized stored name. The playlist and service
		// fallbacks run only if no preferences object is returned. getRepeatMode follows the same
		// pattern with OFF as default.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private boolean hasCellularService() {
		// Counts as cellular unless the TelephonyManager exists and reports PHONE_TYPE_NONE; a
		// missing manager counts as cellular.
		boolean hasCellularService = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasCellularService = false;
		}

		return hasCellularService;
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service's list matches this one, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns whether the cached file for the given source exists.
	 */
	private boolean isCached(String source) {
		// Checks that the file at the cache service's path for this source exists on disk. Null or
		// empty sources are never cached.
		return audioCacheService != null && source != null && source.length() > 0 &&
				new File(audioCacheService.getPath(source)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Example: the service is on the item at index 3 of its old list, and the new list holds
		// that item at index 5. The new list's current index becomes 5, found by item and then by
		// uri, and the service's playback state is copied before the list is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service holds another list object, the new list is adopted only if
				// matches() treats it as the same playlist. Otherwise the service keeps its own
				// list and this returns before setPlaylist.
				if (serviceList != newPlaylist) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only if its item is the one the service
					// reports as current. Otherwise the current item is searched for in the new
					// list.
					if (trackIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The state is copied only when the service already had a list. With none, the new
				// list goes over unchanged.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current time text between visible and invisible. Callers start it for a
	 * paused player and stop it for every other state.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Toggle visibility of the current time
			if(currentTimeText != null) {
				currentTimeText.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void updateSeekBar() {
		// The seek bar is looked up again on every call. It is enabled only when the service plays
		// this list, its maximum is the track duration, and a title is set only when titleText was
		// cleared.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String timeText;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int totalTime = audioService.getDuration();
					timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(timeText);

					// Continue to update progress of seek bar if playing audio
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call. Only user drags seek the player,
				// and only while this list is the one playing. The time text follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				// Pause shows only while the service plays this list, and play shows otherwise.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With the service on another list or absent, the seek bar stays visible but
				// disabled.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and the
	 * player. The activity field must be set before execute, which the cache service connection
	 * does. It returns whether any record changed, and onPostExecute redraws the rows only in that
	 * case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio320340 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			Playlist playlist = this.activity.playlist;
			AudioCacheService cache = this.activity.audioCacheService;
			AudioService player = this.activity.audioService;
			boolean updatedList = false;
			if (playlist != null && cache != null) {
				boolean cachingAllowed = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (player != null) {
					boolean playlistPlaying = playlist.matches(
							player.getPlaylist());
					// When the service plays a different list, currentItem is AudioItem.empty(),
					// and the status updates for the current item are skipped anyway because
					// playlistPlaying is false.
					AudioItem currentItem = playlistPlaying ?
							player.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();
					// The cancel check runs once per item, so onStop's cancel ends the loop at the
					// next row.
					for (int index = 0; index < length && !this.isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String filePath = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (cache.containsItem(filePath)) {
								CacheItem cacheItem = cache.getItem(filePath);
								// Reset 'saved' flag if the cached file is gone or caching is not allowed.
								if (cacheItem.saved && !(cachingAllowed && this.activity.isCached(filePath))) {
									cache.setSaved(filePath, false);
									updatedList = true;
								}
								// Optionally try to auto download the file.
								CacheItem.CacheState status = cacheItem.state;
								// Queued items download only when downloads are allowed.
								// Otherwise, an item marked PLAYING or STREAMING that is not the
								// service's current track of this list is reset to STOPPED.
								if (autoDownload &&
										status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
									cache.setStatus(filePath, CacheItem.CacheState.STOPPED);
									updatedList = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing, and
							// PAUSED while paused. Other player states leave its record as it is.
							if (playlistPlaying && isCurrent) {
								if (player.isPlaying()) {
									cache.setStatus(filePath,
											player.isStreaming() ?
													CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING);
									updatedList = true;
								} else if (player.isPaused()) {
									cache.setStatus(filePath, CacheItem.CacheState.PAUSED);
									updatedList = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the saved flags are checked.
					int length = playlist.size();
					for (int index = 0; index < length && !this.isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String filePath = item.uri;
							if (cache.containsItem(filePath) &&
									cache.getItem(filePath).saved &&
									!(cachingAllowed && this.activity.isCached(filePath))) {
								cache.setSaved(filePath, false);
								updatedList = true;
							}
						}
					}
				}
			}
			return new Boolean(updatedList);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedList = (Boolean)result;
			// A cancelled task or an unchanged cache leaves the rows as they are.
			if (!this.isCancelled() && updatedList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Both buttons are updated together so exactly one of them is visible.
		isPlaying = isPlaying && isPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ?
					View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ?
					View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Links audio events to the UI. This broadcast receiver listens for broadcasts from the service that indicate
	 * which track is playing or that the status of the audio service has changed, etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the intent from the broadcaster.
		 *
		 * @param context
		 * @param intent
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this activity's list.
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateValue = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The state name in the STATE extra is turned back into the enum with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateValue);

                // Update our scrub bar and current timer
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
						updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;
                    }
                    // Paused shows play and starts the time text blinking.
                    case Paused: {
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updateSeekBar has found the seek bar. A
                // missing extra counts as position 0.
                if (seekBar == null) {
                    // We haven't yet initialized the scrub bar
                    return;
                }

                int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped blanks the title unless the title already shows no_track.
                String playbackText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                if (playbackText == null || playbackText.length() == 0) {
                    playbackText = getString(R.string.no_track);
                } else if (audioService != null &&
                		audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
                    playbackText = "";
                }
				setTrackTitle(playbackText);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the track title.
                String errorText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
            }
        }
    }

	/**
	 * Shows the track title in the view.
	 * @param trackTitle
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText is set even when the view is missing, so the text is still saved and restored
		// with the instance state.
		statusText = trackTitle;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(trackTitle);
		}
	}

	/**
	 * Receives the results of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the intent from the broadcaster.
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void setItemAsSound(int trackIndex, int soundType) {
		// Requires mounted external storage, a valid index and a non-live item. Ringtones also
		// need a phone radio. The item, the playlist folder and the sound type go to
		// SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
		// Each failure shows a toast instead.
		if(Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(Audio320340.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio320340.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio320340.this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio320340.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio320340.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Audio320340.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
    }

    private String getSoundTypeName(int soundType) {
		int soundNameId;

    	// Only the three RingtoneManager types have names; any other value throws
    	// IllegalArgumentException.
    	switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(soundNameId);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded list: it adopts the stored modes, keeps the service's current track, replaces
			// the list in the adapter, is saved back through the manager, and goes to the service
			// if the service held no list or the old matching one.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, because matches must compare
				// against the old list.
				boolean serviceHasPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio320340_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused player of this list restarts the blinking, since the list object
					// just changed.
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as after a load, except nothing is saved here because
				// expandPlaylist already asked the manager to save, and the refresh animation
				// ends.
				boolean serviceHasPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio320340_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
				// effect: it stops the refresh animation.
				String errorStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if(errorStatus != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(errorStatus);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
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

	/**
	 * Binds to the caching service.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			// Once the cache service connects, it is given this activity's cache data file name,
			// and a CacheSyncTask reconciles the cache with the playlist. onStop cancels that
			// task.
			audioCacheService =
					(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.queueFile("Audio320340_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320340.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The service reference is kept and only the flag and the cache listener are cleared.
			audioCacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Holds the bindService result, so it is already true before onServiceConnected arrives.
	 * onStop uses it to decide whether to unbind.
	 */
	private boolean audioCacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Caching service receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
