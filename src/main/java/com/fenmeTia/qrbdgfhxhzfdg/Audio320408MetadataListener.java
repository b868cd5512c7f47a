/*
 * Hands one lookup's outcome to the Audio320408 owner: a result goes to showTrackInfo with the
 * item captured at construction, and certain error texts are stored on the owner.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320408MetadataListener implements TrackInfoListener
{
    final Audio320408 owner;
    final AudioItem item;
    
    Audio320408MetadataListener(Audio320408 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackResult)
    {
        // There is no null check here, so the result is passed on exactly as received.
        owner.showTrackInfo(item, trackResult);
    }

    /**
     * Only codes -3 and -1 record the text into lastBadHtml. Every other error code is ignored.
     */
    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
