/*
 * Routes a finished track-info lookup back to one Audio320383. Results go to showTrackInfo with
 * the item captured at construction. Errors with code -3 or -1 overwrite the owner's lastBadHtml
 * with their text, and every other code is dropped.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download listener bound to one AudioItem. A result is passed to the activity together with that
 * item.
 */
final class Audio320383MetadataListener implements TrackInfoListener
{
    final Audio320383 owner;
    final AudioItem audioItem;

    Audio320383MetadataListener(Audio320383 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult)
    {
        owner.showTrackInfo(audioItem, trackresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only the responses for codes -3 and -1 are kept
        switch(code)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            // Any earlier lastBadHtml value is replaced, not appended to.
            break;
        }
    }
}
