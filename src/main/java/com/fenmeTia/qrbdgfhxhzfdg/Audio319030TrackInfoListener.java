/*
 * Turns a metadata result for one bound AudioItem into the owner's track-info fields and opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result when it is non-null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319030TrackInfoListener implements TrackInfoListener {

    Audio319030TrackInfoListener(Audio319030 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and the shoutcast field is always cleared.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // A null trackinfo leaves empty strings rather than nulls, so these fields are never null.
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
        // Description comes from the item, not the result, even when a result is present.
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio319030 owner;
    final AudioItem item;
}
