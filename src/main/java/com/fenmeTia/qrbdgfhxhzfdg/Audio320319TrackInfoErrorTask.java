/*
 * Runnable for the failure path of a track-info lookup on Audio320319. The toast uses the activity
 * as its context, so this must run on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320319TrackInfoErrorTask implements Runnable {
    final Audio320319 audio;
    
    Audio320319TrackInfoErrorTask(Audio320319 audio) { this.audio = audio; }
    
    @Override
    public final void run() {
      // Dismisses dialog 3 before reporting that track info could not be fetched.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
