/*
 * Listener that connects one track lookup to an Audio320359. Success passes the metadata
 * unchanged, with the item given at construction, to the owner's showTrackInfo, while failure can
 * only touch the owner's lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Metadata callback tied to one AudioItem.
 */
final class Audio320359MetadataListener
        implements TrackInfoListener
{
    final Audio320359 owner;
    final AudioItem item;

    Audio320359MetadataListener(Audio320359 activity, AudioItem audioitem)
    {
        this.owner = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only failure codes -3 and -1 keep the string in lastBadHtml; any other code is ignored.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            // A later -3 or -1 error overwrites the string stored here.
            owner.lastBadHtml = html;
            return;
        }
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // Hands over the item this listener was created for together with the metadata.
        owner.showTrackInfo(item, trackmetadata);
    }
}
