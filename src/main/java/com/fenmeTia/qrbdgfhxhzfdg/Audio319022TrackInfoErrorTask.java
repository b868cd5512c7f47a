/*
 * Used by the owning Audio319022 when no track info can be produced. The waiting dialog is removed
 * before the toast, so the user isn't left with a spinner that never ends.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Closes dialog 3 and shows a long error toast in place of the track info.
 */
final class Audio319022TrackInfoErrorTask implements Runnable {
    final Audio319022 owner;
            
    Audio319022TrackInfoErrorTask(final Audio319022 _owner) {
        owner = _owner;
    }
    
    @Override
    public void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, com.fenmeTia.qrbdgfhxhzfdg.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
