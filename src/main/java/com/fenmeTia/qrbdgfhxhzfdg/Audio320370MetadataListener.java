/*
 * Forwards each lookup result to owner.showTrackInfo together with the item captured at
 * construction, so the result stays paired with the item it was requested for. onError only
 * records text and opens or closes no dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320370MetadataListener
    implements TrackInfoListener
{

    final Audio320370 owner;
    final AudioItem item;

    Audio320370MetadataListener(Audio320370 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only statuses -3 and -1 store the text in lastHtml; all others are ignored.
        if(code == -3 || code == -1)
            owner.lastHtml = html;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }
}
