/*
 * Turns a lookup result into the Audio320414 owner's track-info fields and shows them: dialog 3 is
 * removed, the title is taken from the captured item, artist, album and year come from the result,
 * and dialog 2 is opened last with showingTrackInfo already true.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * A listener that shows the track info dialog once the track information
 * has been fetched.
 */
final class Audio320414TrackInfoListener implements TrackInfoListener {
    final Audio320414 audio;
    final AudioItem item;

    Audio320414TrackInfoListener(Audio320414 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before any field is touched.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so these fields never
        // hold null.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
