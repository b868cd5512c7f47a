/*
 * Handles a track info result for one item of an Audio319015 instance; title and description
 * always come from the item, and only artist, album and year depend on the result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields from the lookup result and then shows dialog 2 in place of dialog 3.
 */
final class Audio319015TrackInfoListener implements TrackInfoListener {
    final Audio319015 activity;
    final AudioItem item;

    Audio319015TrackInfoListener(Audio319015 activity, AudioItem audioitem) {
        this.activity=activity;
        this.item=audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        activity.removeDialog(3);
        activity.trackInfoTitle=item.title;
        // A null result blanks artist, album and year, so no values remain from a previous track.
        if(info!=null) {
            // Fields are copied unchanged from a present result, so nulls inside it are kept.
            activity.trackInfoArtist=info.artist;
            activity.trackInfoAlbum=info.album;
            activity.trackInfoYear=info.year;
        }
        else {
            activity.trackInfoArtist="";
            activity.trackInfoAlbum="";
            activity.trackInfoYear="";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag and fields are all set before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
