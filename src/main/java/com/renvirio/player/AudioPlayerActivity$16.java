package com.renvirio.player;

/**
 * Forwards download results for one captured item to the activity.
 */
final class AudioPlayerActivity$16
    implements Downloader.ResultListener
{

    @Override
    public final void onResult(TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 keep the message
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Kept on the activity for later use. Other codes leave the previous value untouched.
        owner.lastBadHtml = errorMessage;
    }

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
