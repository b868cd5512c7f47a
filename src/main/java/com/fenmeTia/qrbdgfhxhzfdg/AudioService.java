/*
 * Plays one Playlist at a time. Commands arrive as intents in onStartCommand, which picks the
 * track and calls play. play builds a new MediaPlayer for each track, chooses its data source and
 * prepares it asynchronously; the MediaPlayer callbacks then start it, advance on completion or
 * fail. Every state change goes through setState, which mirrors it into the playlist, moves the
 * service in or out of the foreground and broadcasts STATE_CHANGED. Callbacks from a player that
 * has since been replaced are ignored by comparing with the player field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer and reports its state by broadcast.
 * <p>
 * Activities bind to it (ServiceBinder) for the playlist and the player's state, and send it the
 * play, pause, stop, previous and next actions with startService. Asset tracks are opened from the
 * playlist's folder, a remote file is played from its cached copy when AudioCacheService holds one,
 * otherwise it is streamed like a live stream. While a track plays the service runs in the
 * foreground with a notification.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener {
	/**
	 * Preparing covers the gap between prepareAsync and onPrepared, when position and duration are
	 * not yet known.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	static final String ACTION_START = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START";
	static final String ACTION_PLAY = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.PAUSE";
	static final String ACTION_STOP = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.fenmeTia.qrbdgfhxhzfdg.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE";
	/**
	 * Used for both the notification channel and the builder, so the two must stay equal.
	 */
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The track index the START action plays from when auto play is on. Callers reset it to 0
	 * with each list they hand over.
	 */
	public int startIndex;
	/**
	 * Set by setAutoPlay and read only by the START action.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * True only when a non-asset track is played from its URL because no cached copy was found.
	 */
	private boolean streaming;
	/**
	 * Taken from each intent that carries EXTRA_PLAYER_TYPE, otherwise kept, and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * Null until the cache service is bound and again after it disconnects; while it is null every
	 * remote track is streamed.
	 */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder type leaves cacheService as it was.
			if (binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound for the whole life of this service and unbound in onDestroy.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is made for each bind.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without an action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// Read before any action, so the broadcasts this command causes carry the new player type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			// -1 means no index was given, and then the current track is meant.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// The paused track resumes; a track that is already playing goes on.
			if (state != PlaybackState.Stopped && playlist != null && currentItem != null
					&& (index == -1 || currentItem.matches(playlist.getItem(index)))) {
				if (state == PlaybackState.Paused) {
					resume();
				}
			}
			else {
				// Otherwise play starts the track afresh, releasing any player that is running.
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// At the first track with repeat off the index stays, and that track starts over.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			// With no list, or when advance reports nothing to move to, playback stops.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
			else {
				stop();
			}
		}
		else if (ACTION_START.equals(action)) {
			// START only starts a stopped service with auto play on; it never interrupts a track
			// that is preparing, playing or paused.
			if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
				play(startIndex);
			}
		}
		// With START_NOT_STICKY, Android does not recreate the service just to deliver a null
		// intent after its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player without changing the state, so no STATE_CHANGED is sent on destroy.
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * The list keeps playing its current track when it is the same list under a new object, so
	 * activities may hand over a reloaded copy at any time.
	 */
	public void setPlaylist(Playlist playlist) {
		// A list the service lets go of no longer shows it playing.
		if (this.playlist != null && playlist != this.playlist && !this.playlist.matches(playlist)) {
			this.playlist.playbackState = PlaybackState.Stopped;
		}
		this.playlist = playlist;
		if (playlist != null) {
			// The new list shows the service's current state at once; for example, it shows
			// Playing when a reloaded copy replaces the list in use.
			playlist.playbackState = state;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a list the mode is dropped, not stored for later.
			playlist.repeatMode = repeatMode;
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/**
	 * True while a track is being prepared or played.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when a track is loaded, so its position and duration are known.
	 */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * True when the current track comes over the network rather than from the assets or the cache.
	 */
	public boolean isStreaming() {
		// streaming keeps its last value after a stop, so the state test is needed.
		return streaming && state != PlaybackState.Stopped;
	}

	/**
	 * The track being prepared, played or paused; null while stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		// Falls back to the uri when the title is null or empty.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * Milliseconds into the track, or -1 while no track is loaded.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Length of the track in milliseconds, or -1 while no track is loaded or the length is
	 * unknown (a live stream).
	 */
	public int getDuration() {
		int duration = isPrepared() ? player.getDuration() : -1;
		// Any value not above 0 becomes -1.
		return duration > 0 ? duration : -1;
	}

	/**
	 * POSITION_CHANGED reports the position once the player has moved there.
	 */
	public void seekTo(int millis) {
		if (isPrepared()) {
			// Ignored while stopped or preparing.
			player.seekTo(millis);
		}
	}

	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// A valid index moves the list there. An invalid one keeps the current track, and when
		// none is set the list advances to pick one.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		}
		else if (playlist.getCurrentIndex() == -1) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		// Nothing is released when the list yields no track, so a track already playing goes on.
		if (item == null) {
			return;
		}
		// The old player is released before the new one is made. releasePlayer also clears
		// currentItem, which is set again on the next line.
		releasePlayer();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// An asset path is the folder, "/" and the uri: folder "show" with uri "a.mp3"
				// gives "show/a.mp3". With no folder the uri is used alone.
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// Closed once the player has been given the data source.
				descriptor.close();
			}
			else {
				String cached = getCachedPath(item);
				streaming = cached == null;
				player.setDataSource(cached != null ? cached : item.uri);
			}
			// prepareAsync returns at once; onPrepared starts playback later, or onError ends it.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A failure to open or prepare stops playback and broadcasts ERROR, and no
			// TRACK_CHANGED is sent.
			fail(item);
			return;
		}
		// State, track and text are broadcast only after the source was accepted.
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	private String getCachedPath(AudioItem item) {
		// A cached copy is used only for a cacheable, non-live item that the cache service reports
		// as cached.
		if (cacheService == null || !item.isCacheable() || item.type.isLiveStream() || !cacheService.isCached(item.uri)) {
			return null;
		}
		String path = cacheService.getPath(item.uri);
		// A recorded path whose file is gone falls back to streaming the URL.
		return path != null && new File(path).exists() ? path : null;
	}

	private void resume() {
		// Reached only from PLAY while Paused, so the player is the one that was paused.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		// Pausing while preparing or stopped does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// A second stop sends no further STATE_CHANGED.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
	}

	private void fail(AudioItem item) {
		// stop runs first, so the ERROR broadcast follows a Stopped state. The message names the
		// title, or the uri when the title is empty.
		stop();
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_play, item.title != null && item.title.length() > 0 ? item.title : item.uri)));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// Playing enters the foreground and Preparing leaves it as it was. Paused and Stopped
		// leave the foreground and remove the notification.
		if (newState == PlaybackState.Playing) {
			startForeground();
		}
		else if (newState != PlaybackState.Preparing) {
			stopForeground(true);
		}
		sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private Intent newBroadcast(String action) {
		// setPackage limits delivery to receivers in this app.
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}

	private void startForeground() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26, and creating the same channel again only
		// updates it.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setOngoing(true);
		// A tap opens the screen whose list is playing.
		if (playlist != null && playlist.className != null) {
			Intent open = new Intent().setClassName(this, playlist.className).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_IMMUTABLE is added only from API 23, the first level that has it.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		Notification notification = builder.build();
		// From API 29 the foreground type is given as media playback.
		if (Build.VERSION.SDK_INT >= 29) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		}
		else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * The list decides what follows: the same track under repeat one, the first after the last
	 * under repeat all, nothing at the end with repeat off.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player && currentItem != null) {
			fail(currentItem);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			// The position is read from the player after the seek, not taken from the requested
			// millis.
			sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
		}
	}
}
