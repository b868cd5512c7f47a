/*
 * Forwards metadata results for one fixed AudioItem to the owning Audio319030 through
 * showTrackInfo. On failure it records the error text in the owner's lastBadHtml field, but only
 * for codes -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319030MetadataListener implements TrackInfoListener {

    Audio319030MetadataListener(Audio319030 activity, AudioItem audioitem)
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
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
        if(code != -3 && code != -1)
            return;
        else
            owner.lastBadHtml = html;
        return;
    }

    /**
     * Both fields are set once in the constructor, and every callback writes into this owner.
     */
    final Audio319030 owner;
    final AudioItem item;
}
