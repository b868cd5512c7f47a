/*
 * Sends one item's lookup outcome to Audio320424: a result goes with the item to onMetadataLoaded,
 * and an error may keep its response in lastErrorPage. Both fields are final and are set in the
 * constructor.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320424MetadataListener
implements TrackInfoListener
{
    final Audio320424 activity;
    final AudioItem item;

    @Override
    public final void 
    onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.onMetadataLoaded(item, trackmetadata);
    }

    @Override
    public final void 
    onError(String response, int errorCode)
    {
        // Only error codes -3 and -1 store the response; every other failure is ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        activity.lastErrorPage = response;
    }

    Audio320424MetadataListener(Audio320424 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
