/*
 * Shows one fixed audio playlist in a RecyclerView above a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar and times), and sends playback, download and playlist work to
 * three collaborators: a bound AudioService, a bound AudioCacheService and the started
 * Audio320376_PlaylistManager service. Commands go out as startService intents or as direct calls
 * on the bound services. Results come back as broadcasts, which the inner receivers turn into list
 * redraws, button swaps and status text. The playlist field is shared state: the player may adopt
 * it, or hand back its own matching copy that this screen then uses, and the shuffle and repeat
 * modes kept in shared preferences are stamped onto every list that arrives. Bindings and
 * receivers are set up in onStart and released in onStop, and track info, ringtone setting and
 * permissions each run as multi-step flows whose state is parked in fields between steps.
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
 * Implements the adapter's item-click and context-menu callbacks, so row taps land in onItemClick
 * and long-presses build their menu in onCreateContextMenu here, with the row position passed
 * straight through.
 */
public class Audio320376 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /////////////////////////////////////////////////////////////////////////////
    ///// public Activity overrides
    /////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320376_activity_title);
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
        // The parent activity class names come from a string-array resource rather than being
        // written in code.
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
        // Delegates to the single static ParentChecker shared by all instances, passing "material"
        // as the second argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen, so this branch runs when the user comes back from that screen.
        // The user may have returned without granting anything, which is why canWriteSettings is
        // asked again instead of trusting resultCode.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The type and index were parked before the settings screen opened; both must
                // still be set, because the confirm dialog's cancel path resets them to -1.
                // Continuing moves the same menu choice on to the storage-permission step.
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    handleStoragePermission(pendingPermissionType, pendingPermissionIndex);
            }
            else
            {
                // Permission is still missing, so the parked choice is dropped and a later result
                // cannot act on a stale track index.
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        // Every result is forwarded, so the base activity also sees request codes it started
        // itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        // All transport buttons and both indicators share this one listener, wired up in onCreate,
        // so the view id alone picks the action.
        final int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is handed this playlist and a start index of 0 before the play
                // intent goes out. The TRACK_INDEX extra is the playlist's cursor, or 0 when there
                // is no playlist, and PLAYER_TYPE 0 is the same value sent when binding in
                // onStart.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // No playlist travels with pause; only the service's own pause action string is
                // sent, and nothing happens while the service is not yet bound.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, the service moves tracks itself. Otherwise
            // only the local cursor moves back one step and the adapter is told its data changed,
            // so the rows are rebound to the new cursor without starting playback.
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // With no playlist loaded yet there is no cursor to move, so the user gets the
                    // no-playlist toast instead.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Mirror of previous: the service skips when it owns this list, otherwise the local
            // cursor advances with MANUAL as the reason and the rows are rebound.
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The current mode is read through getShuffleMode, which prefers the persisted
            // preference, so the toggle works from the saved value even before any playlist
            // exists.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // shuffle is off - turn it on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // shuffle is on - turn it off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press moves one step through the cycle, and the string passed along becomes a
            // toast in setRepeatMode. Example: a stored ONE_TRACK becomes ALL_TRACKS and shows the
            // repeating_all_songs message.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // repeat mode cycles from OFF to ONE_TRACK to ALL_TRACKS to OFF...

            switch (repeatMode)
            {
                case OFF:
                {
                    // turn on repeat for the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    // turn on repeat for all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    // turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // onCreateContextMenu adds every entry with the row position as the item id and the action
        // as the group id, so the id recovered here is the track index and the group chooses what
        // to do with it.
        final int position = item.getItemId();

        if (position != -1)
        {
            final int group = item.getGroupId();

            // Known groups that break out of this switch still reach the trailing return true, so
            // they count as handled even when their condition failed; only unknown groups reach
            // the superclass through the default label.
            switch (group)
            {
                case 1:
                    // ringtone
                {
                    // Ringtone, notification and alarm all need WRITE_SETTINGS first. With it, the
                    // storage-permission step runs now; without it, the type and position are
                    // parked and the system settings screen is offered, and the flow resumes in
                    // onActivityResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }
                }
                break;

                case 2:
                    // notification sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }
                }
                break;

                case 3:
                    // alarm sound
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }
                }
                break;

                case 4:
                    // share
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        // Share text comes from describeItem; when that yields an empty string, a
                        // listening_to message naming the app through loggingId is used instead.
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String trackInfo = describeItem(audioItem);

                                if (trackInfo.length() == 0)
                                {
                                    trackInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, loggingId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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

                        // The share intent is started only when an item was found; every failure
                        // path above has already shown a toast.
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                break;

                case 6:
                    // track info
                {
                    // Track info is fetched asynchronously: the item is parked in pendingItem and
                    // the progress dialog (id 3) is shown, and onPrepareDialog for that id starts
                    // the lookup task. showTrackInfo is the method that later closes that dialog
                    // and opens the details dialog (id 2).
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11:
                    // download and play
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        // Only cacheable items that are not live streams can be downloaded, the
                        // same test onCreateContextMenu applies before offering the download
                        // entries.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // With the cache service bound the download is requested by a direct
                            // call; otherwise an intent carrying the URI and AUTOPLAY true starts
                            // AudioCacheService, so the request does not depend on the binding
                            // having completed.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

                case 12:
                    // download
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Same two paths as download-and-play, with autoplay false both in
                                // the direct call and in the intent extra.
                                cacheService.download(audioItem.uri, false, false);
                                return true;
                            }
                            else
                            {
                                final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

                case 13:
                    // cancel the download
                {
                    // Cancelling works only through the bound cache service; without it nothing is
                    // cancelled and the switch still ends in return true.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

                case 14:
                // play
                case 15:
                    // skip and play
                {
                    // Play and skip-and-play share one handler: playTrack moves the cursor to the
                    // row, hands the list to the service and sends the play action for that index.
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                    // pause
                {
                    // Pause applies only when the service is playing this playlist and the chosen
                    // row is its current track, so the command cannot reach a track the user did
                    // not long-press.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

                case 17:
                    // stop
                {
                    // Stop uses the same guard as pause: this playlist must be in the service and
                    // the row must be its current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

                case 18:
                // restart
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        // Two cases: for the track the service is on, playback is rewound to 0 and
                        // the cached progress reset; for any other row only the progress recorded
                        // by the cache service is set to 0.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // rewind to the start
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // The adapter is notified so rows are rebound after the reset; true is
                        // returned here, and a missing adapter still ends in the trailing return
                        // true.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                case 19:
                    // delete
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // A bound cache service deletes the cached file directly; otherwise a
                            // DELETE intent with the URI starts AudioCacheService to do it.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Every step below looks up views, so all of it must follow the base onCreate.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320376_activity_title);

        // set the layout of the music controls ViewStub
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            // The controls layout is chosen at run time; NO_ID keeps the inflated root's own id
            // instead of replacing it with one from the stub, and if inflation yields nothing the
            // stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility on each state change; the null checks let the same lazy lookup happen there
        // too.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two indicators are not kept in fields; they are looked up here
        // only to attach the shared click listener, and later code finds them again by id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The RecyclerView lookup is used without a null check, so the layout must contain
        // R.id.recycler; setHasFixedSize tells RecyclerView that adapter changes never resize the
        // view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // loggingId stays -1 until set here; it is the app-name resource used by share text when
        // nothing better is available.
        if (loggingId == -1)
        {
            loggingId = ResourceUtils.getAppNameResId(this);
        }

        // Becomes true when a track-info lookup was running before recreation; together with
        // showingTrackInfo it picks the cache age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // restore the saved state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState; its value is the URL for
            // which hasNewHtml returns false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // pendingItem is only saved while a lookup is running, so null here means none was in
            // progress.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restored status text is pushed back into the title view so the transport bar shows
            // what it showed before recreation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and its
            // deferred spinner in the same state as before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; onServiceConnected and refreshList start track 0 only while
        // this is true.
        startPlaybackPending = false;

        // A load already running in the manager gets no second request; its result arrives later
        // through PlaylistManagerReceiver.
        if (Audio320376_PlaylistManager.isLoading(this))
        {
            // Expandability is recomputed only on a fresh create; after recreation the restored
            // flags are kept as they were.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320376_track_types, R.array.Audio320376_track_files);
                needsRefresh = playlistExpandable;
            }

            // While the manager is expanding, the spinner is requested; with no menu built yet,
            // startRefreshAnimation only records the request for onCreateOptionsMenu.
            if (Audio320376_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // An expandable playlist is obtained from the manager, which can load a saved JSON
            // copy; otherwise the list is built synchronously from the resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320376_track_types, R.array.Audio320376_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // The age limit is one day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000,
                // which fits in an int before widening to the long parameter. When the details
                // dialog was open or being fetched, 0 is passed instead.
                loadPlaylist((showingTrackInfo || gettingTrackInfo)? 0: 1000* 60* 60* 24);
            }
            else
            {
                // The playlist id matches the one expandPlaylist uses, and source, both modes and
                // the class name are set before build so the list carries the persisted shuffle
                // and repeat modes from the start.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio320376/playlist_800052_703316_320376";
                final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio320376_track_files, R.array.Audio320376_track_titles, R.array.Audio320376_track_descriptions, R.array.Audio320376_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call for the
        // same layout.
        AdManager.loadContentAd(this, layout);

        // display rotation

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // displayRotation keeps its default of -1 when no display is available.
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take colors from the toolbar theme; an actual swatch may arrive
        // later through onToolbarSwatchReady.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Two managed dialog ids are built here: 2 is the track-details dialog and 3 the
        // indeterminate progress dialog shown while a lookup runs.
        switch (id)
        {
            case 2:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both ways of closing the dialog clear showingTrackInfo, so a later save
                        // no longer records it as open.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }

            case 3:
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops the lookup task with interruption, drops the parked item and
                // removes the dialog, so the next showDialog(3) builds a new one; with no task
                // running the listener does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        // cancel the metadata task and dismiss the dialog

                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        // Ids other than 2 and 3 belong to the base activity.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareVisible set, the share item is forced onto the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareVisible)
        {
            final MenuItem item = menu.findItem(R.id.share);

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

        // The refresh item exists only when needsRefresh is set; its reference is kept so the
        // spinner methods can expand or collapse its action view, and a start requested before the
        // menu existed is carried out now.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing refreshItem makes later spinner requests fall back to the deferred
            // refreshAnimating flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base class runs its own delayed-ad work before the content ad is loaded into this
        // layout.
        super.onDelayedAdLoad();

        // add the ads

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The blinker that toggles the current-time view is stopped with the activity.
        blinker.stop();

        // A running lookup is cancelled and its item dropped, since the task's listener was
        // created with this activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handled items set consumed and return true; the rest go to the superclass and its answer
        // is returned.
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only reports that there is no current track; it does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Repeat choices from the menu need a playlist, and pass a null message so no
                // toast appears, unlike the repeat indicator button.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle choices change the mode but leave consumed false, so the item is then
                // offered to the superclass and its answer becomes the result.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before expansion so refreshList can scroll back to it
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Stop counts as handled even when no service is bound and nothing was sent.
                consumed = true;
            }
            break;

            case R.id.share:
            {
                final String text;
                String trackInfo = "";

                // Share text prefers what the prepared service reports as now playing, skipping
                // the no_track placeholder, and appends the URI of a shareable current item.
                // Example: now playing "Song A" with a shareable URI u gives listening_to("Song
                // A"), a space, then u.
                if (audioService != null && audioService.isPrepared())
                {
                    final String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }

                        trackInfo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackInfo = describeItem(playlist.getCurrentItem());
                }

                // If neither source gave any text, the message names the app through loggingId.
                if (trackInfo.length() > 0)
                {
                    text = trackInfo;
                }
                else
                {
                    text = this.getString(R.string.listening_to, ResourceUtils.getAppName(this, loggingId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                consumed = true;
            }
            break;
        }

        if (!consumed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and playback cursor are saved on every pause, so they survive both
        // leaving the screen and recreation.
        savePlaybackState();

        // onRetainCustomNonConfigurationInstance sets configChanging; clearing it here limits it
        // to the span from that call to the next pause.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Activity.showDialog calls onPrepareDialog each time, so the details view is refilled
        // from the trackInfo fields on every showing, not only when it is created.
        if (id == 2)
        {
            // With showingTrackInfo false the view keeps whatever it showed before.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together; a null or empty value hides all three and leaves the
                // old text in place.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The shoutcast section holds the listener and bitrate lines that showTrackInfo
                // builds from non-empty metadata.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The saved scroll offset is applied only when a description is shown; with it
                // hidden the view keeps its current scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // scroll down in a delayed operation, because the content must be updated before scrolling will work
                            //noinspection Convert2Lambda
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item parked by onContextItemSelected, or restored in onCreate, decides which
            // lookup runs: live streams query stream metadata, assets read the bundled file, and
            // anything else reads the stream at its URI.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A URL equal to lastBadHtml is not queried again; the dialog goes straight to
                    // showTrackInfo with empty metadata.
                    if (hasNewHtml(item.uri))
                    {
                        // request the streaming metadata

                        pendingItem = item;

                        final Audio320376MetadataListener callback = new Audio320376MetadataListener(this, item);
                        final StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
                        // infoTask is set before execute so the progress dialog's cancel listener
                        // or onDestroy can reach the task.
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // a previous connection attempt failed and has not been retried
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // get the track info

                    pendingItem = item;

                    final Audio320376TrackInfoListener callback = new Audio320376TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;

                        try
                        {
                            // Asset items are addressed relative to the playlist folder when it is
                            // non-empty. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd only works for assets stored uncompressed; if opening fails,
                            // the request is cleared and Audio320376ShowTrackInfoTask is posted
                            // through the handler instead.
                            final AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e)
                        {
                            //noinspection CallToPrintStackTrace
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio320376ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no parked item, an error task is posted through the handler rather than run
                // inline, so it runs after this dialog preparation has returned.
                if (handler != null)
                {
                    handler.post(new Audio320376TrackInfoErrorTask(this));
                }
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // The submenu entry matching the stored mode is checked each time the menu opens, since
        // the indicator buttons can change the mode without the menu.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            final SubMenu sub = item.getSubMenu();

            if (sub != null)
            {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem menuItem = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            final SubMenu repeatSub = repeatItem.getSubMenu();

            if (repeatSub != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;

                switch (repeatMode)
                {
                    // OFF shares its label with default, so any other value also checks the off
                    // entry.
                    case OFF:
                    default:
                    {
                        repeatModeId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK:
                    {
                        repeatModeId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        repeatModeId = R.id.repeat_mode_all;
                    }
                    break;
                }

                final MenuItem repeatMenuItem = repeatSub.findItem(repeatModeId);

                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The request codes are the pending permission types that handleStoragePermission passes
        // (1 ringtone, 2 notification, 3 alarm). Type 3 maps to sound type 4, matching
        // soundTypeName: an alarm grant calls setAsSound(index, 4).
        switch (requestCode)
        {
            case 1:
            {
                // A denied or empty result does nothing here beyond the reset below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionIndex, 1);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionIndex, 2);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionIndex, 4);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The parked choice is cleared for every request code, including those handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to a stopped activity re-syncs an expandable playlist with the manager: an
        // EXPANDED status is expanded again, a SAVED one reloaded with the one-day age limit, and
        // any other status leaves the list alone.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio320376_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000* 60* 60* 24);
            }
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for a configuration change; onPause clears it
        // again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is only written while a lookup is running, which is how onCreate detects an
        // interrupted lookup.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken live from the dialog only while it is shown; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            //save scroll position

            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        // refreshAnimating is the deferred-start flag, not whether a spinner is visible at the
        // moment.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bindService from being issued while the first is still
        // pending; onServiceConnected then sets serviceBound.
        if (!serviceBound && !serviceBinding)
        {
            // bind to the AudioService

            serviceBinding = true;

            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService returns whether the bind was accepted; onServiceConnected also sets
            // cacheBound when the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so registering and unregistering stay paired.
        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Bound now as well as on connect, so the seek bar shows the disabled state until the
        // service is available.
        bindSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back through the manager unless the manager is already
        // saving.
        if (playlistExpandable && !Audio320376_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task reads activity fields on a background thread, so it is cancelled before
        // the services it reads are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound when bound or still binding. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind still in progress, and both flags are cleared together.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start finds them again; setTrackTitle and
        // bindSeekBar look them up lazily.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int bodyTextColor)
    {
        // -1 means no swatch color: the controls keep their background, and applyTheme(-1) falls
        // back to the toolbar theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Layout holding the RecyclerView, the music-controls stub and the content ad area that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        // Entries use the action as group id and the position as item id, which is how
        // onContextItemSelected decodes them.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, as reported by isPhoneSupported.
            if (ringtoneAllowed && isPhoneSupported())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The download entry depends on the cache state: a running download can be cancelled,
            // a saved file deleted, and anything else downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null)
            {
                final CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved)
                {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /////////////////////// static methods /////////////////////

    private static boolean sInitialized = true;

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position and cursor.
     */
    private static final String PREFS_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";

    /**
     * A single ParentChecker is shared by all instances of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static String getAnalyticsEventName()
    {
        // Example: "Audio" lower-cased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    ////////////////////////////////////////////////
    //////////////        inner classes
    ///////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) { }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart; as an inner class it updates
     * this activity's views and fields directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts while the service plays a different list are ignored, so this screen
            // keeps its own idle display.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");

                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

                // STATE must be the name of a PlaybackState constant; valueOf throws for any other
                // string.
                switch ((AudioService.PlaybackState.valueOf(state)))
                {
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                    {
                        // show the play button
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;

                    case Playing:
                    {
                        // Playing rebinds the seek bar, which also restarts the one-second
                        // progress updates.
                        bindSeekBar();

                        // show the pause button
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Stopped:
                    {
                        // The seek bar may have been nulled in onStop and not yet bound again, so
                        // it is looked up before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // show the play button
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // leave "no track" in the status text, but clear any other text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress to zero for the new track.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // show the pause button
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                }

                // Every state change rebinds the rows, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position serves both as seek bar progress and as displayed time, so it
                    // is in the same units as the duration bindSeekBar sets as max.
                    int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // don't display track info while stopped
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
            {
                final String errorText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

                // A null error message leaves the current status text unchanged.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests this activity sends to the
     * playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous local one: true when the service has no list or was playing this
                // one.
                boolean restartWithNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences first and stamped onto the loaded list, so the
                // user's current choices override whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio320376_PlaylistManager.getPlaylist();

                if (playlist != null)
                {
                    Audio320376.this.playlist = playlist;
                    Audio320376.this.playlist.repeatMode = repeatMode;
                    Audio320376.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(Audio320376.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (restartWithNewPlaylist)
                    {
                        audioService.setPlaylist(Audio320376.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is rebound for the new list, and a paused service restarts the
                    // blinking time display.
                    bindSeekBar();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        // if we are paused then blink the time display

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as a load, without saving here, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean restartWithNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio320376_PlaylistManager.getPlaylist();

                if (playlist != null)
                {
                    Audio320376.this.playlist = playlist;
                    Audio320376.this.playlist.repeatMode = repeatMode;
                    Audio320376.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(Audio320376.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartWithNewPlaylist)
                    {
                        audioService.setPlaylist(Audio320376.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws on a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect here: it stops the spinner started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_SAVING:
                            break;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's per-item state with the playlist and the player on a
     * background thread, then rebinds the list rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; all activity state read in doInBackground goes
         * through this reference.
         */
        Audio320376 activity;

        @Override
        protected Boolean doInBackground(final Object[] params)
        {
            // The three references are copied into locals once, so the loop works on one
            // consistent set even if the activity replaces its fields meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (playlist != null && cache != null)
            {
                AudioItem currentItem;

                // isCacheAvailable gates the missing-file check below, and isDownloadAllowed gates
                // starting queued downloads.
                boolean onWiFi = NetworkUtils.isCacheAvailable();
                boolean wifiAvailable = NetworkUtils.isDownloadAllowed();

                if (player != null)
                {
                    // True when the player holds this playlist; only then is the player's current
                    // item used for comparison, otherwise AudioItem.empty() is compared.
                    boolean isPlaylistActive = playlist.matches(player.getPlaylist());

                    currentItem = isPlaylistActive ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean itemIsCurrent = audioItem.matches(currentItem);

                            // Items the cache does not know skip these checks but can still be
                            // given a playing state below.
                            if (cache.containsItem(fileName))
                            {
                                CacheItem cacheItem = cache.getItem(fileName);

                                // remove downloaded entries whose cached file is missing from an available cache
                                if (cacheItem.saved && onWiFi && (cache == null || fileName == null || fileName.length() <= 0 || !(new File(cache.getPath(fileName))).exists()))
                                {
                                    cache.setSaved(fileName, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued item starts downloading once downloads are allowed,
                                // using the same cacheable, non-live test as the context menu.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything but the active
                                    // current item is reset to STOPPED, so at most one item keeps
                                    // a live mark after the loop.
                                    if (!isPlaylistActive || !itemIsCurrent)
                                    {
                                        cache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING to match the player,
                            // or PAUSED; a stopped player leaves its mark as it was.
                            if (isPlaylistActive && itemIsCurrent)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        cache.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cache.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the missing-file check runs.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;

                            if (cache.containsItem(fileName))
                            {
                                CacheItem cacheItem = cache.getItem(fileName);

                                if (cacheItem.saved && onWiFi && (cache == null || fileName == null || fileName.length() <= 0 || !(new File(cache.getPath(fileName))).exists()))
                                {
                                    // remove the cache entry
                                    cache.setSaved(fileName, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // changed is true only when some setter above ran, and the list is rebound only in
            // that case.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(final Boolean changed)
        {
            // Skipped after cancellation, since the activity may already be stopping.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /////////////////////// private members ///////////////////

    int loggingId = -1;
    /**
     * Last swatch background applied to the music controls.
     */
    private int toolbarColor;

    /**
     * True while the details dialog is open; saved so recreation keeps its data and so onCreate
     * passes a zero cache age to loadPlaylist.
     */
    boolean showingTrackInfo;
    private boolean configChanging;
    /**
     * Per-action switches for the context menu's share, ringtone, notification and alarm entries;
     * all start false, which keeps those entries out of the menu.
     */
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Vertical scroll of the details dialog, saved in onSaveInstanceState and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * True when the track resources describe a list the manager must expand; chooses between
     * loading through the manager and building directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Deferred request to start the refresh spinner once the menu item exists.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu.
     */
    private boolean needsRefresh;
    /**
     * Request to start track 0 once the service and list are ready; consumed by onServiceConnected
     * or refreshList.
     */
    private boolean startPlaybackPending;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows; after onServiceConnected adopts the service's matching copy, it
     * is the same object the service holds.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated body of the details dialog, kept for refilling and for reading its scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh menu item, or null while the menu is not built or has no refresh entry.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is non-null exactly while it is registered, which onStart and onStop
     * rely on.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Direct reference to the bound player, set in onServiceConnected and cleared in onDestroy;
     * transport commands are sent as intents built from its action strings.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTrackTitle, saved across recreation and compared with no_track by the
     * receiver.
     */
    private String statusText;

    /**
     * Item whose track info is being fetched; null when no lookup is running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Permission flow state: the menu type (1 ringtone, 2 notification, 3 alarm) and the track
     * index waiting for permission, with -1 meaning none is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * True from a successful bindService until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;

    /**
     * Declared volatile, so a value written on another thread is seen by the next read here.
     */
    volatile String lastBadHtml;
    /**
     * A single Toast reused by showToast for every mode message.
     */
    private Toast toast = null;

    /**
     * Text for each details section, filled by showTrackInfo, read by onPrepareDialog and saved
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSyncTask playlistTask;

    /**
     * Tint for the transport buttons and time texts; textColor is the inactive tint given to idle
     * indicators. applyTheme sets both.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    /**
     * Binding flags: bound after the connection arrives, binding from the bind request until
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so posted work runs there; used to run dialog
     * work requested from lookup paths.
     */
    private final Handler handler = new Handler();

    ////////////////////////////////////////////////
    //////////////        handlers
    ///////////////////////////////////////////////

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current-time view between visible and invisible; how often it
            // runs is left to Blinker.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink.
     */
    private boolean blinkVisible = false;
    /**
     * Connection to the player service; on connect it reconciles the service's playlist with this
     * screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder exposes the service through serviceRef, and the cast requires the service
            // to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();

            // if we are paused then blink the time display

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist without autoplay. A service already holding
                // a matching list keeps its own copy, and this screen adopts that object and gives
                // it to the adapter, so both sides share one cursor and state; a non-matching list
                // is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending start request plays track 0 now that the service is available, and is
                // then cleared.
                if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are redrawn for the stored modes now that the service is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connect starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            // use this activity's cache data file
            cacheService.queueFile("Audio320376_cache.dat");
            // onStop cancels this task, and a reconnect creates a new one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320376.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };
    /**
     * Refreshes the seek bar and time once a second; it reposts itself only while the service
     * reports playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;

                if (seekBar != null)
                {
                    // update the seekbar progress and current time text
                    position = audioService.getPosition();

                    // -1 from getPosition means no position is known; the text then falls back to
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /////////////////////// private methods ////////////////////

    private void applyTheme(final int color)
    {
        // -1 means no explicit color: the primary color of the toolbar theme attribute is used
        // when it resolves, and otherwise the previous toolbarThemeColor stays.
        if (color == -1)
        {
            // get the color from the toolbar theme

            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            // use the passed-in color
            toolbarThemeColor = color;
        }

        // textColor starts as the same color and becomes the theme's inactive variant of it when
        // the theme resolves, so idle indicators differ from the active transport controls.
        textColor = toolbarThemeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            textColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), toolbarThemeColor);
        }

        // Transport buttons and time texts take toolbarThemeColor; the shuffle and repeat
        // indicators take textColor until updateShuffleIcon or updateRepeatIcon retints them.
        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }

        button = (ImageView) findViewById(R.id.prev);

        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);

        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }
    }

    private SharedPreferences getPrefs()
    {
        // The mode preferences live in a named private file rather than in this activity's default
        // preferences.
        return this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    private void bindSeekBar()
    {
        // Looked up afresh on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Enabled only while the service holds this playlist; otherwise disabled, so dragging
            // cannot seek a track from another list.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // Max equals the service's duration, so progress values and positions share
                    // units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled here only when no title view has been cached since the
                    // last stop or track change.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;

                    int position = audioService.getPosition();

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

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the one-second progress chain only when already playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                //noinspection Convert2Lambda
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekbar, final int position, final boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from the updater and the
                        // receiver arrive with fromUser false and are ignored here.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(position);
                                }

                                // The time text follows the drag even when the service is on
                                // another list and no seek happens.
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekbar)
                    {
                    }
                });

                // audioService is non-null here because of the enclosing check.
                final boolean isPlaying = audioService.isPlaying();

                // show play or pause for the current state
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Takes a lookup result: clears the pending lookup at once, then, on the handler's thread,
     * replaces the progress dialog with the details dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // clear the pending request
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Posted so the dialog work runs on the handler's thread even when the caller runs
            // elsewhere.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String title;
                    String album;
                    String artist;
                    String year;
                    String shoutcast = "";
                    String description;

                    // metadata is compared by identity with TrackMetadata.empty(); that or null
                    // leaves only the item title. Example with metadata: item "Station" and song
                    // "Tune" give "Station", two line separators, then "Tune".
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        title = item.title;
                    }
                    else
                    {
                        String crlf = System.getProperty("line.separator");

                        title = metadata.getSongTitle().length() > 0 ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;

                        // online != 0 picks the online string, the listener, peak, max and bitrate
                        // lines follow each on its own line, and the whole block fills the
                        // shoutcast section.
                        String listeners = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        listeners += crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        listeners += crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        listeners += crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        listeners += crlf + getString(R.string.metadata_bitrate, metadata.bitrate);

                        shoutcast = listeners;
                    }

                    // Album, artist and year are set to empty, so a dialog filled from this method
                    // hides those three sections.
                    album = "";
                    artist = "";
                    year = "";
                    description = item.description;

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;

                    // show track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives the service a new list object while keeping its playback position: the service's
     * current track is found in the new list and selected there, and the service's playback state
     * is copied across before the hand-over.
     */
    private void attachPlaylistToService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // This only runs when the service's list is not the new list object itself. If the
                // service list is a different playlist altogether, it is left alone and the service
                // is not given the new one.
                if (servicePlaylist != newPlaylist)
                {
                    // A service list that does not match is left alone and the service is not
                    // given the new list.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // keep the service's current track selected in the new playlist
                    int selectedIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only if its list still has the service's current
                    // item there; otherwise the item is searched in the new list with indexOf and
                    // then indexOfUri. Example: index -1 and a current item whose URI is found at
                    // position 5 selects 5.
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            selectedIndex = newPlaylist.indexOf(item);

                            if (selectedIndex == -1)
                            {
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            selectedIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex))
                    {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached for a matching list, for the same object, or for a service that had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasNewHtml(final String url)
    {
        // False for null or for the URL stored in lastBadHtml, so a stream that failed is not
        // queried again while that field holds it.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even when no title view exists, so the text can be saved and
        // restored later.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String text)
    {
        // The view is cached after its first lookup; onStop does not clear this one.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void showToast(final String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void playTrack(final int index)
    {
        // set the current track index
        if (playlist != null)
        {
            // The cursor moves first, then the item is read from the adapter at the same index; an
            // index the adapter cannot resolve leaves the service untouched.
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;

        if (audioItem != null)
        {
            // play the new selection
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The play action carries the row index in TRACK_INDEX.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the title view makes the next bindSeekBar fill the title from the
                // service.
                trackTitleView = null;

                // If the binding had dropped, the same play intent is used to bind again;
                // otherwise the seek bar is rebound right away.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    bindSeekBar();
                }
            }
        }
    }

    private void refreshList()
    {
        // Does nothing before the RecyclerView exists.
        if (this.recyclerView == null)
        {
            return;
        }

        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

        // The adapter is created on the first call and later given each new playlist, so the same
        // adapter instance is kept.
        if (adapter == null)
        {
            final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320376);
            this.recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
        }

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            // listIndex was saved by savePlaybackState in this activity's own preferences; 0 when
            // never saved.
            final int listIndex = settings.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (startPlaybackPending && playlist != null && audioService != null)
        {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||: start when the service is stopped, or when it is paused on
            // a different playlist. Example: paused on this list gives false, so a paused track is
            // not restarted.
            boolean shouldStart = audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying;

            if (shouldStart)
            {
                playTrack(0);
            }

            // The request is consumed whether or not playback started.
            startPlaybackPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            // The mode is stored as the enum name, defaulting to OFF's name, and valueOf throws on
            // a name that is not a constant.
            final String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // the preference may not have been set, or may not have a value
        if (repeatMode == null)
        {
            // Fallback order: the local playlist, then the service, then OFF.
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            // Stored under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback order
            // as getRepeatMode.
            final String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            playlistMode = Playlist.ShuffleMode.valueOf(name);
        }

        // the preference may not have been set, or may not have a value
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists.
        if (this.layoutManager != null)
        {
            // get the index of the first completely visible item

            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, for example an empty list, so 0 is saved
            // instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // persist the index
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                final SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The playback state name and cursor are written next to the list index in
                        // the per-activity preferences.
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

    private boolean isPlayingThisPlaylist()
    {
        // The shared test for the service being on this list, used by the buttons, the receiver
        // and the seek bar.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        final boolean result;

        // WRITE_SETTINGS needs user approval at run time only from API 23; on earlier versions it
        // is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    private boolean isPhoneSupported()
    {
        final TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as supported; only PHONE_TYPE_NONE returns false.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }

        return false;
    }

    private void expandPlaylist()
    {
        // The manager is first given a playlist built from the id, source, modes and class name
        // alone, then sent the resource ids of the track arrays; SAVE_AFTER_EXPANDING asks it to
        // write the JSON file afterwards, and PlaylistManagerReceiver handles the outcome.
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320376_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320376/playlist_800052_703316_320376";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio320376_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320376_track_files);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320376_track_titles);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320376_track_descriptions);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320376_track_types);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320376_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void loadPlaylist(final long maxAgeInMilliseconds)
    {
        // Asks the manager for the JSON copy no older than maxAgeInMilliseconds; on
        // PLAYLIST_NOT_LOADED the receiver expands instead.
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.LOAD", null, this, Audio320376_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320376_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320376.PlaylistManager.action.SAVE", null, this, Audio320376_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320376_playlist.json");
        // The playlist is handed over through a static setter on the manager, not through the
        // intent, so it is set before the service starts.
        Audio320376_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // With the menu item present the action view is expanded now; without it the request is
        // remembered for onCreateOptionsMenu.
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        // The deferred flag is cleared in both cases, so a finished refresh is not started again
        // when the menu is built.
        refreshAnimating = false;
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int iconColor;

            // SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL resets to
            // the shuffle drawable with the inactive tint.
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    iconColor = toolbarThemeColor;
                }
                break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = textColor;
                    break;

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String message)
    {
        if (playlist != null)
        {
            // The local list is reshuffled each time shuffle is turned on.
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports an order different from the local one.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        final SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                // Persisted so getShuffleMode returns it on the next start, and
                // PlaylistManagerReceiver stamps it onto newly arrived lists.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int iconTint;

            // OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one
            // drawable; the tint applied after the switch decides the final color, which is the
            // inactive one only for OFF.
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconTint = textColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconTint = toolbarThemeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconTint = toolbarThemeColor;
                    break;

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }

            indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // The service gets the repeat mode through a direct call, whereas shuffle is written onto
        // the service's playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private String soundTypeName(final int type)
    {
        int resId;

        // Sound types are 1, 2 and 4, not 1 to 3: the alarm menu choice 3 is translated to 4
        // before reaching here, and any other value throws.
        switch (type)
        {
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

        return this.getString(resId);
    }

    private void setAsSound(final int index, final int type)
    {
        AudioItem audioItem = null;
        boolean ok = true;

        // Mounted external storage is required; otherwise a toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index or a null item shows the same error toast and stops.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);

                    if (audioItem == null)
                    {
                        ok = false;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    ok = false;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

                if (ok)
                {
                    // ok implies audioItem is non-null at this point.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneSupported() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // numeric type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String describeItem(final AudioItem audioItem)
    {
        String trackInfo = "";

        // Builds "title (album, artist, year)" from the parts that are present. Example: title
        // "Intro", empty album, artist "Trio", empty year gives "Intro (Trio)". A shareable item
        // gets its URI after a space, and the result is always wrapped in listening_to, even for a
        // null item.
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String albumInfo = audioItem.album;
                String artistInfo = audioItem.artist;
                String yearInfo = audioItem.year;

                boolean isAlbumInfo = albumInfo != null && albumInfo.length() > 0;
                boolean isArtistInfo = artistInfo != null && artistInfo.length() > 0;
                boolean isYearInfo = yearInfo != null && yearInfo.length() > 0;

                if (isAlbumInfo || isArtistInfo || isYearInfo)
                {
                    if (isAlbumInfo)
                    {
                        trackInfo = audioItem.title + " (" + albumInfo;

                        if (isArtistInfo)
                        {
                            trackInfo += ", " + artistInfo;
                        }

                        if (isYearInfo)
                        {
                            trackInfo = trackInfo + ", " + yearInfo;
                        }
                    }
                    else if (isArtistInfo)
                    {
                        trackInfo = audioItem.title + " (" + artistInfo;

                        if (isYearInfo)
                        {
                            trackInfo = trackInfo + ", " + yearInfo;
                        }
                    }
                    else if (isYearInfo)
                    {
                        trackInfo = audioItem.title + " (" + yearInfo;
                    }

                    trackInfo += ")";
                }
                else
                {
                    trackInfo = audioItem.title;
                }

                if (audioItem.isShareable())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                trackInfo = audioItem.uri;
            }
        }

        String listeningToMessage = getString(R.string.listening_to, trackInfo);

        return listeningToMessage;
    }

    ////////////////////////////////////
    /////// permission handling
    ////////////////////////////////////

    private void requestWriteSettingsPermission(final int keyToUse, final int index)
    {
        // The choice is parked before the dialog so onActivityResult can resume it after the
        // settings screen returns.
        pendingPermissionType = keyToUse;
        pendingPermissionIndex = index;

        String messageText = getString(R.string.write_settings_permission_request);

        showConfirmDialog(messageText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // start settings activity to let the user set the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app directly, with 50
                        // as the request code onActivityResult checks.
                        intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling drops the parked choice.
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private void handleStoragePermission(final int keyToUse, final int index)
    {
        // Parks the choice again, since the permission request uses pendingPermissionType as its
        // request code and onRequestPermissionsResult reads the index.
        pendingPermissionType = keyToUse;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // permission to write file has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain the reason

                String messageText = getString(R.string.file_save_permission_request);

                showConfirmDialog(messageText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType (1 to 3) becomes the request code,
                                // matching the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio320376.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else
            {
                // request the permission directly

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, keyToUse);
            }
        }
        else
        {
            // write permission has already been granted

            switch (keyToUse)
            {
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

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    ////////////////////////////////////
    /////// dialog boxes
    ////////////////////////////////////

    private void showConfirmDialog(final String messageText, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // Pause is shown only when playing and the service is on this list; when both buttons are
        // found, exactly one is visible.
        final boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
