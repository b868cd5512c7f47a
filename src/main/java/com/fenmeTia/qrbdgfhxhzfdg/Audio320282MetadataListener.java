/*
 * Forwards the outcome of a metadata fetch for one AudioItem to the owning Audio320282 activity. A
 * result goes to showTrackInfo together with the item. A failure can at most leave its message in
 * the activity's lastBadHtml field, and no dialog is touched here.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320282MetadataListener
    implements TrackInfoListener
{

    Audio320282MetadataListener(Audio320282 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the text in owner.lastBadHtml; every other code is ignored.
        switch(errorCode)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = message;
            break;
        }
    }

    private final AudioItem item;
    private final Audio320282 owner;
}
