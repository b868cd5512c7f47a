/*
 * Forwards a metadata lookup for one item to Audio320276. A result of any kind, null included,
 * goes to showTrackInfo with that item; onError changes only lastBadHtml and never shows a dialog
 * or toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320276MetadataListener implements TrackInfoListener
{
    final Audio320276 owner;
    final AudioItem item;

    Audio320276MetadataListener(Audio320276 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int responseCode)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other error code is ignored.
        if((responseCode == -3) || (responseCode == -1))
        {
            owner.lastBadHtml = message;
        }
    }
}
