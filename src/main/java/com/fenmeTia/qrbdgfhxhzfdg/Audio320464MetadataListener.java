/*
 * Forwards one track lookup's outcome to an Audio320464 activity. A result goes to showTrackInfo
 * along with the stored item, and some error codes store the returned text in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320464MetadataListener implements TrackInfoListener {
    
    final Audio320464 owner;
    final AudioItem item;
    
    Audio320464MetadataListener(Audio320464 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackresult) {
        owner.showTrackInfo(item, trackresult);
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only error codes -1 and -3 store the text in lastBadHtml; every other code is ignored.
        switch(code) {
            // Returning in default means only the listed cases reach the assignment after the
            // switch.
            default:
                return;
            
            case -1:
            case -3:
                break;
        }
        owner.lastBadHtml = html;
    }
}
