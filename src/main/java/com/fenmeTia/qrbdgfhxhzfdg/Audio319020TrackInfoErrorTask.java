/*
 * Runnable for a failed lookup on an Audio319020 instance: removes dialog 3 and shows a long
 * toast, changing no track info field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319020TrackInfoErrorTask implements Runnable {

   final Audio319020 owner;

   Audio319020TrackInfoErrorTask(Audio319020 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
