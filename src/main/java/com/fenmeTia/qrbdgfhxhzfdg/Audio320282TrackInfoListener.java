/*
 * Receives the tag metadata fetched for one AudioItem and copies it into the owning Audio320282's
 * trackInfo fields, then replaces dialog 3 with dialog 2 and marks the track info as showing.
 * Title and description always come from the item. Artist, album and year come from the metadata,
 * and the shoutcast field is always blanked so text from an earlier stream dialog can't remain.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320282TrackInfoListener
    implements TrackInfoListener
{

    Audio320282TrackInfoListener(Audio320282 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed first. A null trackinfo blanks artist, album and year, but dialog 2
        // still shows with the item's title and description.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        if(trackinfo == null)
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio320282 owner;
}
