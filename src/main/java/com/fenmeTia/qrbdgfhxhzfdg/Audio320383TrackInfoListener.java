/*
 * Track-info callback for one Audio320383 and one AudioItem. It removes dialog 3, takes the title
 * and description from the item and the artist, album and year from the result, and uses empty
 * strings for those three when the result is null. It then sets showingTrackInfo and shows dialog
 * 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one item and then opens dialog 2.
 */
final class Audio320383TrackInfoListener implements TrackInfoListener
{
    final Audio320383 owner;
    final AudioItem audioItem;

    Audio320383TrackInfoListener(Audio320383 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        // The title always comes from the item, never from the result.
        owner.trackInfoTitle = audioItem.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result leaves all three fields empty, so nothing from an earlier track
            // remains.
            String s = "";
            owner.trackInfoAlbum = s;
            owner.trackInfoArtist = s;
            s = "";
            owner.trackInfoYear = s;
        }
        // The shoutcast line is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showingTrackInfo = true;
        // The fields are set before the dialog is shown so that it reads the new values.
        owner.showDialog(2);
    }
}
