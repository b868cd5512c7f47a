/*
 * Forwards track-info callbacks for one Audio320380 and one AudioItem: a result goes to the
 * owner's showTrackInfo together with the item. Errors can only update the owner's lastBadHtml,
 * and only for codes -3 and -1. The instance holds no state beyond the two final references set in
 * its constructor.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards download results for one captured item to the activity.
 */
final class Audio320380MetadataListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackMetadata result)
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

    Audio320380MetadataListener(Audio320380 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    private final Audio320380 owner;
    private final AudioItem item;
}
