/*
 * Runnable bound to one Audio320378 that ends a failed track-info lookup. It holds only the owner
 * reference and can be posted and run at any later point.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320378TrackInfoErrorTask implements Runnable  {
    final Audio320378 owner;
    
    Audio320378TrackInfoErrorTask(Audio320378 activity) {
    	owner=activity;
    }

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	// Dismisses dialog 3 and shows a long toast in place of dialog 2.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
