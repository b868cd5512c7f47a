/*
 * Fills the Audio320408 owner's track-info fields from a lookup result and the captured item, then
 * replaces dialog 3 with dialog 2. All six fields are written on every call, so nothing from an
 * earlier item carries over.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320408TrackInfoListener implements TrackInfoListener
{
    final Audio320408 owner;
    final AudioItem item;
    
    Audio320408TrackInfoListener(Audio320408 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Title and description always come from the item. Only artist, album and year come from
        // trackInfo, and they are blanked when it is null.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            // The result's values are copied as they are, so a null artist, album or year inside a
            // non-null result reaches the owner unchanged.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, because this listener never fills it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag is set before showDialog(2), so the dialog's setup sees it as true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
