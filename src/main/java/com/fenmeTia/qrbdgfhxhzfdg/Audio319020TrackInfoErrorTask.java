package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319020TrackInfoErrorTask implements Runnable {

   final Audio319020 this$0;

   Audio319020TrackInfoErrorTask(Audio319020 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
