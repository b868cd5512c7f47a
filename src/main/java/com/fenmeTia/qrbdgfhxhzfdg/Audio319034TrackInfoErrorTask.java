/*
 * Runnable for a failed track info lookup: it closes the owner's dialog 3 and shows a long toast,
 * changing no track info field or flag.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio319034TrackInfoErrorTask
  implements Runnable
{
  final Audio319034 owner;

  Audio319034TrackInfoErrorTask(Audio319034 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
