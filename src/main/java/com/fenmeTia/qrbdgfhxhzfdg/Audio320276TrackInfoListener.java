/*
 * Shows the result of a track info lookup for one item in Audio320276's dialog 2. The item's title
 * and description are always used; artist, album and year come from the result or are blanked when
 * it is null. showingTrackInfo is set to true only after every field is written, and showDialog(2)
 * runs last.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320276TrackInfoListener implements TrackInfoListener
{
    final Audio320276 owner;
    final AudioItem item;

    Audio320276TrackInfoListener(Audio320276 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty, so only the title and
        // description remain.
        if(null != trackInfo)
        {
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
        // Always cleared, whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
