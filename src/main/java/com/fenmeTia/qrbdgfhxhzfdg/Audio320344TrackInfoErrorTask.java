/*
 * Runnable that ends a failed track-info lookup on the Audio320344 screen; the owner captured at
 * construction is both the dialog host and the toast's context.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320344TrackInfoErrorTask implements Runnable {
  final Audio320344 owner;

  Audio320344TrackInfoErrorTask(final Audio320344 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long error toast; no track info fields change.
    owner.removeDialog(3);
    Toast.makeText(owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
