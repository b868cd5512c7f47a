/*
 * Bridges metadata callbacks for one bound AudioItem to Audio319033. A result goes to
 * showTrackInfoDialog with that item, while errors -1 and -3 store the received HTML in
 * lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Receives the track result for an audio item.
final class Audio319033MetadataListener
        implements TrackInfoListener {
    final Audio319033 audio;
    final AudioItem item;

    Audio319033MetadataListener(Audio319033 audio033, AudioItem audioitem) {
        audio = audio033;
        item = audioitem;
    }

    // Keeps the returned HTML for error codes -1 and -3.
    @Override
    public final void onError(String Html, int errorCode) {
        // Any other code leaves lastBadHtml unchanged, so it keeps the HTML of the latest -1 or -3
        // error.
        switch (errorCode) {
            case -1:
            case -3:
                audio.lastBadHtml = Html;
                break;

        }
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult) {
        // There is no null check here, so the result is passed on as delivered.
        audio.showTrackInfoDialog(item, trackresult);
    }

}
