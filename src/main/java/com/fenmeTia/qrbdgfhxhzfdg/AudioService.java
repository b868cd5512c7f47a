package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer and reports its state by broadcast.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
