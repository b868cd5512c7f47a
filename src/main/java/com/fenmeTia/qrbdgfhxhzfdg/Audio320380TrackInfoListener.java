/*
 * Track-info callback bound to one Audio320380 and one AudioItem. On a result, it writes the
 * item's title and description, plus the result's artist, album and year, or blanks when the
 * result is null, into the owner's fields. It then sets showingTrackInfo and shows dialog 2, so
 * the dialog reads values that are already complete.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320380TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // With no track info, fields are blanked so values from an earlier track are not
        // displayed.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from trackInfo.
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio320380TrackInfoListener(Audio320380 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    private final Audio320380 owner;
    private final AudioItem item;
}
