/*
 * Turns the result of a track-info lookup for one Audio320370 item into the owner's dialog state.
 * The item supplies title and description, the result supplies artist, album and year, and the
 * shoutcast text is always cleared. Dialog 3 is removed before any field is written, and
 * showingTrackInfo is set just before dialog 2 is opened. Only the success callback is handled
 * here.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320370TrackInfoListener
    implements TrackInfoListener
{

    final Audio320370 owner;
    final AudioItem item;

    Audio320370TrackInfoListener(Audio320370 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from a previously shown track
        // never carry over.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // All fields are set before showDialog(2), so the dialog shows this item's data.
        owner.showDialog(2);
    }
}
