/*
 * Forwards one lookup's outcome to the Audio320414 owner. Unlike the TrackInfoListener for the
 * same owner, it sends a result to showShoutcastInfo, paired with the item captured at
 * construction, and it stores the error text in lastBadHtml for two codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A listener that passes a fetched track result on to the activity and keeps
 * the response text of certain failure codes.
 */
final class Audio320414MetadataListener implements TrackInfoListener {
    final Audio320414 audio;
    final AudioItem item;

    Audio320414MetadataListener(Audio320414 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult)
    {
        // The fetched result is handed to the activity together with the item it was requested
        // for.
        audio.showShoutcastInfo(item, trackresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Every other code is ignored.
        switch(code)
        {
        // Codes -2, 0 and 1 are listed only beside default, so they take the same do-nothing path
        // as any unlisted code.
        case -2:
        case 0:
        case 1:
        default:
            break;

        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }
}
