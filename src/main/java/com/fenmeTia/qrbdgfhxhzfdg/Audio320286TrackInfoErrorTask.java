/*
 * Removes dialog 3 on the owner, which also serves as the Context for a long toast saying track
 * info could not be fetched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320286TrackInfoErrorTask implements Runnable {
  final Audio320286 owner;
  
  Audio320286TrackInfoErrorTask(final Audio320286 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
