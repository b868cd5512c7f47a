/*
 * Turns one track lookup result into the Audio320464 activity's info dialog. The AudioItem kept
 * here supplies title and description, the result supplies artist, album and year, and every
 * trackInfo field is written before dialog 2 opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320464TrackInfoListener implements TrackInfoListener {
    
    final Audio320464 owner;
    final AudioItem item;
    
    Audio320464TrackInfoListener(Audio320464 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // A null result blanks the three fields, so values from the previous track are not shown.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
