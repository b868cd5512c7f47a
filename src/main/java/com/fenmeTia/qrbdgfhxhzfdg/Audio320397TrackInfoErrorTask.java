/*
 * Runnable that removes dialog 3 from the Audio320397 it holds and then shows a long toast with
 * the unable-to-get-track-info text. It does nothing else.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.widget.Toast;

final class Audio320397TrackInfoErrorTask implements Runnable {

    final Audio320397 audio;

    Audio320397TrackInfoErrorTask(Audio320397 audio)
    {
    	
        this.audio = audio;
        
    }

    @Override
    public final void run()
    {
    
        audio.removeDialog(3);
        
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
        
    }

}
