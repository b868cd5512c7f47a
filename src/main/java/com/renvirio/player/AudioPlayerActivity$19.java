package com.renvirio.player;

import android.widget.Toast;

final class AudioPlayerActivity$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    AudioPlayerActivity$19(AudioPlayerActivity activity)
    {
        owner = activity;
    }

    private final AudioPlayerActivity owner;
}
