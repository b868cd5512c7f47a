/*
 * Runnable used on the Audio320438 failure path. It removes dialog 3 first, so that dialog is gone
 * when the toast appears.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

/**
 * Shows a toast instead of dialog 2 when track info cannot be fetched.
 */
final class Audio320438TrackInfoErrorTask implements Runnable {
final Audio320438 owner;

Audio320438TrackInfoErrorTask(Audio320438 _audio) {
this.owner = _audio;
}


						@Override
						public final void run() {
							owner.removeDialog(3);
							Toast.makeText(owner, 
									R.string.unable_to_get_track_info, 
									Toast.LENGTH_LONG).show();
						}
                    }
