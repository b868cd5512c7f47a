/*
 * Listener for a file or stream info lookup of one AudioItem on the Audio320347 screen. It closes
 * dialog 3 and fills the owner's fields from the item and from the result, which are blank when
 * the result is null. It then stops the refresh spin and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320347TrackInfoListener implements TrackInfoListener {


    final AudioItem item;
    final Audio320347 owner;
    
    Audio320347TrackInfoListener(final Audio320347 activity,
            final AudioItem inAudioItem) {
        owner = activity;
        item = inAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata info) {
        owner.removeDialog(3);
        owner. trackInfoTitle = item. title;
        if (info != null) {
            owner.trackInfoArtist = info. artist;
            owner.trackInfoAlbum = info. album;
            owner.trackInfoYear = info. year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item. description;
        owner.showingTrackInfo = true;
        owner.stopRefreshSpin();
        owner.showDialog(2);
    }
}
