/*
 * Handles a failed track info lookup: the owner's waiting dialog 3 is removed, then a long toast
 * reports that the track info couldn't be fetched.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319021TrackInfoErrorTask implements Runnable {
  final Audio319021 owner;
  
  Audio319021TrackInfoErrorTask(Audio319021 _owner) {
    this.owner = _owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }    
}
