/*
 * TrackInfoListener bound to one owner and one item. On a result it removes dialog 3, writes the
 * item's title and description and the result's artist, album and year into the owner's fields,
 * sets showingTrackInfo and shows dialog 2. A null result takes the same path with blanks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Track info callback tied to one AudioItem.
 */
final class Audio320359TrackInfoListener
        implements TrackInfoListener
{
    final Audio320359 owner;
    final AudioItem item;

    Audio320359TrackInfoListener(Audio320359 activity, AudioItem audioitem)
    {
        this.owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null)
        {
            // The result's strings are copied as they are, so a null artist, album or year inside
            // a non-null result stays null.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before showDialog(2) so the dialog reads the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
