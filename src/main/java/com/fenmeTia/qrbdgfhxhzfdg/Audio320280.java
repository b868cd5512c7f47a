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

public class Audio320280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate replaces it with the app-name resource id, which the
     * share paths use as fallback text when a track yields nothing to share.
     */
    int shareTextResId = -1;

    /**
     * Managed dialog ids for showDialog and onCreateDialog. The GET dialog is an indeterminate
     * progress spinner shown while a track-info task runs; the other shows the finished result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sFirstRun = true;

    /**
     * Lowercases the fixed word before appending, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request codes that tag which sound slot a storage-permission request was for. The same
     * values travel as typeSet through setAsWithStoragePermission and
     * requestWriteSettingsPermission, and onRequestPermissionsResult maps each back to a
     * RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    private int toolbarColor;
    /**
     * Both hold -1 when no ringtone request is in flight. pendingRequestCode stores one of the
     * PERMISSIONS_REQUEST_ values; pendingRequestType stores the playlist index of the chosen row,
     * because every caller passes the track index through the parameter named ringtoneType. They
     * must survive the dialogs, the settings screen and the permission prompt, and every exit path
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Last text written to the title view. It is saved and restored across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Only the three RingtoneManager constants are accepted; any other value throws
     * IllegalArgumentException, so callers must pass the RingtoneManager type here and never the
     * track index.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for onSaveInstanceState
     * even when the title view is not in the layout. The view reference is cached until playTrack
     * or onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds the "listening to" share text for one item. With title "Song", artist "A", no album
     * and year "1999", the inner text is "Song (A, 1999)"; with title only it is "Song". A
     * shareable item then gets a space and its uri appended. An item with no title falls back to
     * its uri alone, and a null item leaves the inner text empty. The result is always passed
     * through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String theTitle = item.title;
            if (theTitle != null && theTitle.length() > 0) {
                String theArtist = item.artist;
                String theAlbum = item.album;
                String theYear = item.year;
                boolean haveArtist = (theArtist != null && theArtist.length() > 0);
                boolean haveAlbum = (theAlbum != null && theAlbum.length() > 0);
                boolean haveYear = (theYear != null && theYear.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is present.
                // For example, album "Best" and year "2001" with no artist give "Song (Best,
                // 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    itemText += theTitle + " (";
                    if (haveArtist) {
                        itemText += theArtist;
                        if (haveAlbum) {
                            itemText += ", " + theAlbum;
                        }
                        if (haveYear) {
                            itemText += ", " + theYear;
                        }
                    } else {
                        if (haveAlbum) {
                            itemText += theAlbum;
                            if (haveYear) {
                                itemText += ", " + theYear;
                            }
                        } else if (haveYear) {
                            itemText += theYear;
                        }
                    }
                    itemText += ")";
                } else {
                    itemText += theTitle;
                }
                // The uri follows the title text after one space, so a shareable item reads like
                // "Song (A) http...".
                if (item.isShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                String status = item.uri;	//No title: fall back to the item's URI.
                // An empty or null uri leaves itemText as "", so the format string receives an
                // empty argument.
                if (status != null && status.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Second permission gate for setting a sound: WRITE_EXTERNAL_STORAGE. The request is recorded
     * first so that the dialog callbacks and onRequestPermissionsResult can find it. If permission
     * is missing and a rationale is due, a confirm dialog comes first; otherwise the system prompt
     * is shown at once. If permission is already held, the sound is set right away and the pending
     * pair is cleared.
     */
    private void setAsWithStoragePermission(final int typeSet, final int ringtoneType) {
        pendingRequestCode = typeSet;
        pendingRequestType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode as the request code so the result comes
                                // back to the matching case in onRequestPermissionsResult, which
                                // reads pendingRequestType for the row index.
                                ActivityCompat.requestPermissions(Audio320280.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, any other button, or dismissing the dialog clears the
                            // pending pair so a later result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE: //Cancel
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeSet);
            }
        } else {
            // Maps the request code to the RingtoneManager type. ringtoneType here carries the row
            // index and becomes the index argument of setAsRingtone. A typeSet outside the three
            // codes sets nothing but still clears the pending pair.
            switch(typeSet) {
                case PERMISSIONS_REQUEST_RINGTONE: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or an outside tap reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), onClickListener)
                .setNegativeButton(getString(android.R.string.cancel), onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * a maximum age in milliseconds. Callers pass 86,400,000 (one day) or 0. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.LOAD",
                null, this, Audio320280_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320280_playlist.json");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * First permission gate for setting a sound, used when canWriteSettings is false. It records
     * the pending pair, asks the user, and on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks up from there, so the pending pair must
     * stay set until then.
     */
    private void requestWriteSettingsPermission(final int typeRequest, final int ringtoneType) {
        pendingRequestCode = typeRequest;
        pendingRequestType = ringtoneType;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                        startActivityForResult(grantIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: //Cancel
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for the ringtone slot only, that the
     * device has a phone. Each failure shows a toast and stops. On success the work goes to
     * SetRingtoneService with the item, the playlist's folder and the type; its RINGTONE_SET or
     * ERROR broadcasts arrive at SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mediaAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist != null) {
            // An invalid index leaves selectedItem null, which falls to the could-not-get-item
            // toast rather than throwing.
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runtime write-settings approval exists only from API 23 (M); older versions report true so
     * the flow goes straight to the storage gate.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
     * false, which hides the ringtone menu entry and blocks the ringtone slot.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. resultCode is not
        // consulted; the permission is re-read with canWriteSettings instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    // Write-settings is now granted, so the request moves on to the storage gate
                    // with the same code and row index. If either value was already cleared,
                    // nothing continues.
                    setAsWithStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Looks up the view once and caches it; a layout without the view makes this a no-op.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file at the path
     * the cache service assigns to that uri exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles each playlist row's cache record with the player and disk on a worker thread. The
     * activity field must be set before execute, because doInBackground reads the playlist, cache
     * service and audio service through it without null-guarding the reference. The Boolean result
     * says whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320280 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean listChanged = false;
            // With no playlist or no connected cache there is nothing to reconcile, and the result
            // stays false.
            if (playlist != null && cache != null) {
                // isWifi gates clearing the saved flag of missing files, and isNetwork gates
                // resuming queued downloads.
                boolean isWifi = NetworkUtils.isCacheAvailable();
                boolean isNetwork = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    // When the service plays a different playlist, current becomes
                    // AudioItem.empty(). Every PLAYING or STREAMING row below is then reset to
                    // STOPPED, whatever matches() returns.
                    final boolean isActivePlaylist = playlist.matches(player.getPlaylist());
                    AudioItem current = isActivePlaylist ? player.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String song = item.uri;
                            // Computed once per row and used twice: to spare the current row from
                            // the stale-state reset, and to give it the player's live state.
                            final boolean SongIsCurrent = item.matches(current);
                            // Only rows the cache already tracks are reconciled here; rows without
                            // a record still reach the current-row update below.
                            if (cache.containsItem(song)) {
                                //Clear the cached flag when the file is missing and Wi-Fi is on.
                                CacheItem cacheItem = cache.getItem(song);
                                if (cacheItem.saved) {
                                    if (isWifi && !activity.hasCachedFile(song)) {
                                        cache.setSaved(song, false);
                                        listChanged = true;
                                    }
                                }

                                //Resume queued downloads when connected; stop stale playing or streaming states.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record resumes only when downloads are allowed and the
                                // item is cacheable and not a live stream. Other states on a
                                // non-playing row are left as they are.
                                if (isNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING that is not the player's
                                    // current track is reset to STOPPED, so at most the current
                                    // row keeps a playing mark.
                                    if (!(isActivePlaylist && SongIsCurrent)) {
                                        cache.setStatus(song, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // Runs after the reset above, so the current row ends in the player's
                            // live state. For example, if the third row is current and the player
                            // is streaming, it becomes STREAMING; if paused, PAUSED; if neither,
                            // the row keeps whatever the earlier steps left.
                            if (isActivePlaylist) {
                                if (SongIsCurrent) {
                                    if (player.isPlaying()) {
                                        if (player.isStreaming()) {
                                            cache.setStatus(song, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cache.setStatus(song, CacheItem.CacheState.PLAYING);
                                        }
                                        listChanged = true;
                                    } else if (player.isPaused()) {
                                        cache.setStatus(song, CacheItem.CacheState.PAUSED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {	//AudioService is null.
                    // Without a bound player only the missing-file check runs; play states are
                    // left unchanged.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String URI = item.uri;
                            if (cache.containsItem(URI)) {
                                //Clear the cached flag when the file is missing and Wi-Fi is on.
                                CacheItem cacheItem = cache.getItem(URI);
                                if (cacheItem.saved) {
                                    if (isWifi && !activity.hasCachedFile(URI)) {
                                        cache.setSaved(URI, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the task uses the raw AsyncTask type, so the result travels as an
            // Object.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object returnObject) {
            Boolean changed = (Boolean) returnObject;
            // A cancelled task skips the redraw even when records changed; the unboxing comparison
            // requires a non-null result, which doInBackground supplies.
            if (!isCancelled() && changed == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter rowAdapter = activity.recyclerView.getAdapter();
                    if (rowAdapter != null) {
                        rowAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array and are used by the base activity's parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sActivityHelper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate then fills: the music-controls stub, recycler, seek
        // bar and ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Starting colors for the player controls and indicators, used until applyColors resolves
     * theme colors; the indicators read them when shuffle or repeat is redrawn.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 asks for the toolbar theme's primary color; if the theme attribute cannot be resolved,
     * activeColor keeps its previous value. inactiveColor is then derived from activeColor through
     * the theme, or equals it when there is no theme. Play, pause, prev, next and the time and
     * title texts take activeColor, while shuffle and repeat start at inactiveColor until their
     * indicator methods recolor them by mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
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
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // -1 means no toolbar color is known, and the controls bar keeps its background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The title text color drives the controls; -1 here falls back to the theme inside
        // applyColors.
        applyColors(titleTextColor);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. It is replaced by the service's instance when the tracks match
     * on connect, and by the manager's list on load or expand, so after adoption both sides may
     * hold the same object.
     */
    private Playlist playlist;
    private int lastRotation = -1;

    /**
     * Each flag gates one context-menu entry and the matching branch of onContextItemSelected;
     * shareMenuShown decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private Toast toast = null;

    /**
     * Set when the player binds and cleared in onDestroy. serviceStarting marks a bindService call
     * whose connection has not arrived yet, so onStart and playTrack do not bind twice and onStop
     * still unbinds.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType podcastPlayerType = PlayerType.STREAM;

    /**
     * cacheBound takes the return value of bindService, so true means the bind was accepted, not
     * that cacheService is already set; code that uses the service also checks it for null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * The item whose info is being fetched. It is saved in the bundle so a recreated screen knows
     * a fetch was under way. CacheLoadTask holds the running info task so a cancel, or onDestroy,
     * can stop it.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    TrackInfoTask CacheLoadTask;
    private CacheSyncTask pendingLoader;

    private CacheSyncTask cacheSyncTask;

    /**
     * Compared against a uri by isNewBadHtml to skip metadata fetches for a stream already known
     * to fail. volatile makes a write from any thread visible to later reads, and the value
     * survives recreation through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for a background-loaded, expandable list; it drives
     * reloads in onRestart and saves in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist; it is
     * consumed by whichever of onServiceConnected or refreshList sees both first.
     */
    private boolean startPlaybackPending;

    /**
     * Receives the player service. On connect it refreshes the progress UI, resumes blinking if
     * paused, reconciles the two playlists, runs any pending playback start and redraws the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateProgressUI();
            // A paused player makes the current-time label blink; this restarts that blinking
            // after a rebind.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (BlinkController != null) {
                    BlinkController.start();
                }
            }

            //Give the service this playlist if it has none, or adopt the service's copy when the tracks match.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance makes this screen and the service share
                        // one Playlist object, so index moves on either side are seen by both, and
                        // syncServicePlaylist later sees them as the same list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this screen's list with
                    // autoplay off, so binding alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Plays the first track only now that both list and service exist; the flag is
                // cleared so the start happens once.
                if (startPlaybackPending) {
                    int index = 0;
                    playTrack(index);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, asks it to queue this screen's cache data file, then starts a
     * fresh CacheSyncTask. The activity field is assigned before execute because doInBackground
     * reads through it at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio320280_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320280.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect cacheBound is cleared, so the next onStart binds again.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; blinkOn holds the
     * phase, so consecutive runs alternate. Callers stop it and force the label visible when
     * playback resumes or stops.
     */
    private Blinker BlinkController	= new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    private final Handler uiHandler = new Handler();

    /**
     * Polls the service once per second while it is playing, rescheduling itself through the seek
     * bar's postDelayed; once isPlaying is false the chain ends. A position of -1 means the player
     * is not ready and the label shows "0:00". Nothing happens without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {	//Media player not ready yet.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    //Check if the playing state is still true.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls, restores saved state, then picks one of three start paths for the
     * playlist. The playlist is built here only in the fixed-list path; the others wait for a
     * manager broadcast. applyColors(-1) runs last so that the inflated controls exist before they
     * are colored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320280_activity_title);

        // The controls stub is inflated here rather than in the layout. With View.NO_ID as the
        // inflated id, the inflated root keeps its own id from the music_controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and given this activity as click listener; onClick then routes
        // by view id. A control missing from the layout is simply skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change; rows are
        // redrawn through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 sentinel stays only if this runs before any lookup.
        if (shareTextResId == -1) {
            shareTextResId = ResourceUtils.getAppNameResId(this);
        }

        boolean orientationChanged = false;
        // Restores what onSaveInstanceState wrote, using the same keys. Restoring statusText also
        // rewrites the title view, so the title survives rotation before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            //If the get track info task was running, re-start it.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                // A restored in-flight fetch marks this start as a recreation, which makes the
                // playlist load below use a maximum age of 0.
                orientationChanged = true;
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
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; nothing in this method asks for an automatic start.
        startPlaybackPending = false;

        // There are three start paths. If Audio320280_PlaylistManager is not loading, a fixed
        // playlist is built synchronously from the resource arrays. An expandable one is instead
        // loaded in the background, and refreshEnabled shows the refresh action. If the manager
        // is already loading, expandability is recomputed only on a fresh start, since
        // restored state already holds it, and a running expansion resumes its animation.
        if (!Audio320280_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320280_track_types, R.array.Audio320280_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio320280/playlist_800052_703316_320280";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio320280_track_files, R.array.Audio320280_track_titles, R.array.Audio320280_track_descriptions, R.array.Audio320280_track_types);
                // The fixed list takes the stored shuffle and repeat modes before build, so it
                // starts with the user's last choice.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            } else {
                refreshEnabled = true;
                // A fresh start accepts a saved playlist up to 86,400,000 ms (1000 × 60 × 60 × 24,
                // one day) old; a recreation or an open track-info dialog passes 0.
                long playlistLoadMaxAge = (!showingTrackInfo && !orientationChanged ? 1000L * 60 * 60 * 24 : 0L);	//Reload at once while track info is being restored.
                startPlaylistLoad(playlistLoadMaxAge);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320280_track_types, R.array.Audio320280_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio320280_PlaylistManager.isExpanding(this)) {
                // An expansion already running in the manager gets its refresh animation back; if
                // the menu item does not exist yet, the request is remembered until
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display's rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content-ad container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only for a non-null html that differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri returns true, and null always returns false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Routes the control buttons by view id. Play hands this playlist to the service and starts it
     * at the playlist's current index, or 0 without a playlist. Pause and stop only send intents
     * when a service is bound. Prev and next go to the service only when it is playing this list;
     * otherwise they move the local cursor and redraw the rows. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Replaces the service's list before the play intent, so the TRACK_INDEX extra
                // refers to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // With another list in the service, prev only moves this screen's selection and does
            // not disturb what is playing.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True when a service is bound and its list matches this screen's list; it does not check
     * whether anything is actually playing. Receivers, buttons and the progress UI all use it to
     * ignore a player serving another list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible), plus the playlist's
     * playback state and current index, into this activity's private preferences. commit writes
     * synchronously. refreshList reads listIndex back, so calling this before a refresh keeps the
     * scroll position.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        String key = "listIndex";
        prefsEditor.putInt(key, listIndex);

        if (playlist != null) {
            String keyForTrack = "playerState";
            prefsEditor.putString(keyForTrack, playlist.playbackState.name());
            int track = playlist.getCurrentIndex();
            String keyForTrackSetting = "currentTrack";
            prefsEditor.putInt(keyForTrackSetting, track);
        }

        prefsEditor.commit();
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first, then looks the item up through the adapter; if the adapter has
     * no item at that position, the method stops after moving the cursor. With a service, it hands
     * over this list with autoplay off and sends the play action with the position. Without a
     * service, nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playLaunchIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playLaunchIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
            startService(playLaunchIntent);
            // updateProgressUI writes the now-playing text only when this cache is null, so
            // clearing it makes the next progress refresh show the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind; the
            // connection then runs updateProgressUI. Otherwise the progress UI is refreshed at
            // once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playLaunchIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUI();
            }
        }
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. The cache entry appears only for cacheable, non-live items
     * with a connected cache: an active download offers cancel, a saved file offers delete, and
     * anything else offers download.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                int itemTextId;
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    itemTextId = R.string.audio_context_menu_track_info;
                    menu.add(MENU_GROUP_TRACK_INFO, index, 0, itemTextId);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check setAsRingtone
                // repeats before acting.
                if (ringtoneEnabled && hasPhone()) {
                    itemTextId = R.string.audio_context_menu_ringtone;
                    menu.add(MENU_GROUP_RINGTONE, index, 0, itemTextId);
                }

                if (notificationEnabled) {
                    itemTextId = R.string.audio_context_menu_notification_sound;
                    menu.add(MENU_GROUP_NOTIFICATION, index, 0, itemTextId);
                }

                if (alarmEnabled) {
                    itemTextId = R.string.audio_context_menu_alarm_sound;
                    menu.add(MENU_GROUP_ALARM, index, 0, itemTextId);
                }

                if (shareEnabled) {
                    itemTextId = R.string.audio_context_menu_share;
                    menu.add(MENU_GROUP_SHARE, index, 0, itemTextId);
                }

                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() && cacheBound && cacheService != null) {
                    CacheItem cacheItem = cacheService.getItem(selectedItem.uri);
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_REMOVE_CACHED_TRACK, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheItem.saved) {
                        menu.add(MENU_GROUP_DELETE_CACHED_TRACK, index, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(MENU_GROUP_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Group ids that tell onContextItemSelected which action a context item stands for; the item
     * id carries the row index.
     */
    private static final int MENU_GROUP_RINGTONE = 1, MENU_GROUP_NOTIFICATION = 2,
            MENU_GROUP_ALARM = 3, MENU_GROUP_SHARE = 4,
            MENU_GROUP_TRACK_INFO = 6, MENU_GROUP_GET_CACHED_TRACK = 11,
            MENU_GROUP_DOWNLOAD_TRACK = 12, MENU_GROUP_REMOVE_CACHED_TRACK = 13,
            MENU_GROUP_PLAY_TRACK = 14, MENU_GROUP_PLAY_TRACK_ALT = 15,
            MENU_GROUP_PAUSE_TRACK = 16, MENU_GROUP_STOP_TRACK = 17,
            MENU_GROUP_RESTART_TRACK = 18, MENU_GROUP_DELETE_CACHED_TRACK = 19;


    /**
     * An item id of -1 did not come from this screen's context menu and goes to super. Branches
     * that break reach the final return true, so those are reported as handled; only unknown
     * groups go to super through default.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_GET_CACHED_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // With the cache connected the download is asked for directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the uri and the autoplay flag, so the request works without
                            // a binding.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        final boolean isPlaying = false;
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, isPlaying);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", isPlaying);
                                startService(cacheDownloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case MENU_GROUP_REMOVE_CACHED_TRACK: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_TRACK_ALT:
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE_TRACK: {
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    Intent serviceIntent;
                    // Pause and stop act only on the row that is current in the service's own
                    // list; any other row does nothing and falls through as handled.
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_STOP_TRACK: {
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    Intent serviceIntent;
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                }
                // On the current track of the service's list, playback seeks to 0 and the cached
                // progress is reset. On any other row only the cached progress is reset, and only
                // with a connected cache. Rows are redrawn when something changed and an adapter
                // exists.
                case MENU_GROUP_RESTART_TRACK: {
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean notify = false;
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        notify = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_CACHED_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheDeleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                                startService(cacheDeleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Write-settings approval comes first, then storage permission; the row index
                // rides in the second argument through both gates.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(PERMISSIONS_REQUEST_RINGTONE, track);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, track);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, track);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, track);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(PERMISSIONS_REQUEST_ALARM, track);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, track);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    Intent it = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String title = buildListeningText(audioItem);
                                // buildListeningText passes its text through the listening_to
                                // format, so the app-name fallback applies only if that result is
                                // empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ResourceUtils.getAppName(Audio320280.this, shareTextResId));
                                }
                                it = new Intent(Intent.ACTION_SEND);
                                it.setType("text/plain");
                                it.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio320280.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio320280.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (it != null) {
                            startActivity(it);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stored before the dialog opens, because onPrepareDialog reads this
                            // field to start the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The share action stays only when shareMenuShown and is forced onto the toolbar with its
     * icon. The refresh item is kept only when refreshEnabled and is remembered for the animation
     * methods. A refresh animation asked for before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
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
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry that matches the stored modes each time the menu opens, so the menu
     * follows changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int ageMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem ageItem = subMenu.findItem(ageMenuId);
                if (ageItem != null) {
                    ageItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int ageMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        ageMenuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        ageMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        ageMenuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem ageItem = subMenu.findItem(ageMenuId);
                if (ageItem != null) {
                    ageItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true; items that leave it false are passed to super, whose result becomes the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if ( audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a prepared player the service's now-playing text is shared, unless it is
                // the no_track placeholder, followed by the uri of a shareable current item.
                // Otherwise the local current item is used when the playlist has one. If both give
                // nothing, the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText +=  audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(Audio320280.this, shareTextResId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                break;
            }
            // The shuffle entries apply the mode but still leave handled false, so super also sees
            // the selection.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat entries change nothing and are passed to super.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList can return to it once the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the manager an empty shell playlist carrying this screen's id, modes and class name
     * through setCurrentPlaylist, then sends EXPAND with the resource-array ids and the JSON file
     * name, asking it to save afterwards. The shell must be set before startService so the manager
     * finds it. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which
     * stop the animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320280_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio320280/playlist_800052_703316_320280";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio320280_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320280_track_files);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320280_track_titles);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320280_track_descriptions);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320280_track_types);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320280_playlist.json");
        final boolean AutoSaveAfterExpanding = true;
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                AutoSaveAfterExpanding);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * refreshEnabled keeps the refresh item in the menu. refreshAnimating records an animation
     * request made before that item existed; onCreateOptionsMenu replays it and the flag is saved
     * across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshEnabled;

    /**
     * With the menu item present the action view is expanded and the request flag cleared; without
     * it, only the flag is set.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Ignores every broadcast while the service is playing another list. For STATE_CHANGED, each
     * of the four states resets or updates the seek bar, time label, blinking and play/pause
     * buttons, and the rows are redrawn afterwards so their state marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be an exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (BlinkController != null && currentTimeView != null) {
                            BlinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (BlinkController != null) {
                            BlinkController.start();
                        }
                        break;
                    case Playing:
                        updateProgressUI();
                        updatePlayPauseButtons(true);
                        if (BlinkController != null && currentTimeView != null) {
                            BlinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (BlinkController != null && currentTimeView != null) {
                            BlinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track placeholder. A non-empty text that
                // arrives after a stop is blanked, unless the title already shows the placeholder,
                // so a stopped player does not show a stale title.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(intentAction)) {
                String trackTitle = intent.getStringExtra(
                        "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Do nothing.
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its position. Playlist.prepare must
     * run before matches. If the service's list is not identical to this screen's list and
     * has different tracks, the service keeps its own list and nothing changes. Otherwise the
     * service's current index is carried over, and the player state is copied. A service with no
     * list simply receives newList.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Each call below runs inside one service list reconciliation, after the prepare
                // step.
                Playlist.prepare();
                // When the service already holds this screen's object, index recovery is skipped
                // and only the playback state is copied.
                if (serviceList != playlist) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's index is trusted only if its row is the same item as the
                    // service's current item. Otherwise the current item is searched in newList,
                    // first by item and then by uri. For example, service index 4 whose row no
                    // longer matches gives a search, and a miss gives -1, which leaves newList's
                    // index untouched.
                    int index = serviceList.getCurrentIndex();
                    //If the current index doesn't exist or the two objects aren't the same:
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);
                            if (index == -1) {
                                index = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, so newList's rows show the real player
                // state.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Every path that reaches this point installs newList in the service.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both take the manager's list, override its
     * modes with the stored ones, sync it into the service and redraw. LOADED also saves it back
     * and refreshes progress and blinking. NOT_LOADED starts an expansion, and ERROR stops the
     * animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced. It is true when a service exists and
                // either has no list or its list matches the old one, so a player busy with
                // another list is left alone.
                boolean selectCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // Stored modes win over whatever the loaded list carried.
                Playlist.RepeatMode repeatFloor = getRepeatMode();
                Playlist.ShuffleMode shuffleFloor = getShuffleMode();
                Playlist remoteList = Audio320280_PlaylistManager.getCurrentPlaylist();
                if (remoteList != null) {
                    playlist = remoteList;
                    playlist.repeatMode = repeatFloor;
                    playlist.shuffleMode = shuffleFloor;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back through the manager, which hands it
                    // over with setCurrentPlaylist first.
                    savePlaylist();

                    if (selectCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio320280.this.updateProgressUI();

                    if (audioService != null && Audio320280.this.isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (BlinkController != null) {
                                BlinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list was usable, so the list is built by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean selectCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatFloor = getRepeatMode();
                Playlist.ShuffleMode shuffleFloor = getShuffleMode();
                Playlist remoteList = Audio320280_PlaylistManager.getCurrentPlaylist();
                if (remoteList != null) {
                    playlist = remoteList;
                    playlist.repeatMode = repeatFloor;
                    playlist.shuffleMode = shuffleFloor;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (selectCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager had no list, so the spinner stops after every
                // expansion broadcast.
                stopRefreshAnimation();
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the STATUS extra to be an exact PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match those read in onCreate. The scroll position is captured only while the info
     * dialog is open and its scroll view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and its OK or cancel clears showingTrackInfo. The progress dialog's
     * cancel stops the running fetch, drops the pending item and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Audio320280.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (CacheLoadTask != null) {
                            CacheLoadTask.cancel(true);
                            CacheLoadTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For managed dialogs this runs on each showDialog, so the GET dialog starts a new fetch every
     * time it is shown. Each info row shows its heading, divider line and text only when the
     * matching field is non-empty; otherwise all three are gone.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            final String textValue = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                            titleTextView.setText(textValue);
                        }
                        boolean labelVisible;
                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View lineLabel = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        labelVisible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                        if (labelVisible) {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        lineLabel = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        labelVisible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                        if (labelVisible) {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        lineLabel = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        labelVisible = (trackInfoYear != null && trackInfoYear.length() > 0);
                        if (labelVisible) {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.GONE);
                            }
                            if (yearTextView!= null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineLabel = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        labelVisible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                        if (labelVisible) {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView!= null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        lineLabel = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        labelVisible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                        if (labelVisible) {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (trackInfoScrollView != null) {
                                    // Posted so the scroll runs after the text is laid out; an
                                    // earlier scrollTo would be limited by the old content height.
                                    trackInfoScrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if (lineLabel != null) {
                                lineLabel.setVisibility(View.GONE);
                            }
                            if (descriptionTextView!= null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // A live stream fetches metadata only when its uri differs from lastBadHtml; a
                    // known-bad stream goes straight to a dialog with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            StreamMetadataTask task = new StreamMetadataTask(new Audio320280MetadataListener(this, item));
                            CacheLoadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoListener infoListener = new Audio320280TrackInfoListener(this, item);
                        // Bundled assets are read through a file descriptor. A non-empty playlist
                        // folder is prefixed, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        boolean isOnDisk = item.isAsset();
                        if (isOnDisk) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            CacheLoadTask = task;
                            try {
                                String uri = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                CacheLoadTask = null;
                                gettingTrackInfo = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio320280ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            CacheLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        break;
                    }
                } else {	//gettingTrackInfo is null.
                    // With no item to fetch, an error task is posted instead of leaving the
                    // spinner up.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio320280TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Text of the last track-info result, filled by fillTrackInfo and saved and restored so the
     * dialog can be redrawn after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * With real metadata, the title becomes the item title, two line breaks, then the stream's
     * song title when it is non-empty, and the status block lists online state, listeners, peak,
     * maximum and bitrate on separate lines. metadata is compared by reference with
     * TrackMetadata.empty(). Artist, album and year are cleared in both cases, so those rows stay
     * hidden; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineBreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the UI handler so it runs on
     * the main thread in order: remove the spinner, fill the fields, reset the scroll, set the
     * flag, then show the result dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        CacheLoadTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pause button shows only when playing is reported and this screen's list is the
     * service's; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean visible = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop drops it. The bar is enabled only when
     * the service holds this list; it then gets the track duration as its maximum, the current
     * position, the total-time text and a new drag listener, and the one-second updater starts if
     * playback is running. A drag seeks only while this list is still the service's, but always
     * updates the time label.
     */
    private void updateProgressUI() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    // Writes the title only when the cached title view was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTimeDuration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    String totalTimeText = (totalTimeDuration != -1 ? TimeFormatter.format(totalTimeDuration) : "0:00");
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The stored name wins and defaults to OFF; valueOf needs the stored string to be a valid
     * RepeatMode name. The fallbacks to the playlist, the service, then OFF apply only when prefs
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * Pushes the mode to the service and the local list, redraws the indicator, stores the name
     * with a synchronous commit, and toasts only for a non-empty message. The menu path passes
     * null, so it changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                prefsEditor.putString(key, value);
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in activeColor through the final SRC_IN filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(Audio320280.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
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
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled too, but only
     * when there is no local list or hasSameOrder reports a different order, so a list shared by
     * both is not shuffled twice. The mode is then stored and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode , String toastMessage) {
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
                    boolean isNewPlaylist = (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist));
                    if (isNewPlaylist) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String key = "PLAYLIST_MODE";
                String value = shuffleMode.name();
                prefsEditor.putString(key, value);
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current icon and tints it with
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default:  {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Modes live in this named preferences file, separate from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    protected RecyclerView recyclerView;
    private boolean retainedForConfigChange;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * list position. A pending playback start fires when the service is stopped, or paused on a
     * different list; the flag is cleared either way once list and service both exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter rowAdapter = null;
        final int rowLayoutResId = R.layout.audio_list_row_audio320280;

        if (recyclerView.getAdapter() == null) {
            rowAdapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutResId);
            recyclerView.setAdapter(rowAdapter);
        } else {
            rowAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (rowAdapter != null) {
                rowAdapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (startPlaybackPending && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean putThisPlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !putThisPlaylist)) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Reuses one Toast, so rapid mode taps replace the text instead of queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Binds the player and cache services and registers the three receivers, pairing with onStop,
     * which undoes each step. The null checks keep registration to once per start, and
     * serviceStarting prevents a second bind before the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores whether the bind was accepted; a refused bind leaves it false so the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateProgressUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on return: an EXPANDED status triggers a new expansion,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio320280_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent, so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320280.PlaylistManager.action.SAVE",
                null, this, Audio320280_PlaylistManager.class);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320280_playlist.json");

        Audio320280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback index whenever the screen leaves the foreground.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager does not report a save running.
        if (playlistExpandable && !Audio320280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so its result cannot redraw a stopped screen; onPostExecute
        // checks isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is unbound too, since bindService was already
        // called.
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

        // Dropping these view references makes updateProgressUI and the title path look them up
        // again after a restart; stopping the animation also clears any pending request flag.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blinking, cancels any track-info fetch and drops the service reference, so no
        // callback acts on a destroyed screen.
        BlinkController.stop();
        if (CacheLoadTask != null) {
            CacheLoadTask.cancel(true);
            CacheLoadTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }
}
