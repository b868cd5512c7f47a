/*
 * Receives the result of a track-info lookup for one AudioItem and passes it, paired with that
 * item, to the Audio320378 instance given at construction. Errors only record their text in the
 * owner's lastBadHtml, and only for codes -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320378MetadataListener implements TrackInfoListener  {
    final Audio320378 owner;
    final AudioItem item;
    
    Audio320378MetadataListener(Audio320378 activity, AudioItem audioitem) {
    	owner=activity;
    	item=audioitem;
    }

	@Override
	public final void onTrackInfo(TrackMetadata tr) {
        // The item captured at construction goes with the result, so the owner gets the item this
        // lookup was started for, not whichever item it shows later.
        owner.showTrackInfoAndDialog(item, tr);
	}

	@Override
	public final void onError(String html, int code) {
        // Codes -3 and -1 keep the error text in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
            	owner.lastBadHtml = html;
                break;
            default:
                break;
        }
	}
}
