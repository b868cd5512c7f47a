/*
 * Turns one track info result into the display fields of an Audio319014 instance: title and
 * description always come from the item, artist, album and year come from the result when it is
 * present, and shoutcast is always blanked.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * TrackInfoListener that fills in and shows the track info dialog for an item.
 */
final class Audio319014TrackInfoListener implements TrackInfoListener
{
    final Audio319014 activity;
    final AudioItem item;

    Audio319014TrackInfoListener(Audio319014 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed and progress hidden before dialog 2 is shown.
        activity.removeDialog(3);
        
        // The title comes from the item, not the result, so it is set even when trackInfo is null.
        activity.trackInfoTitle = item.title;
        
        // A null trackInfo blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            // A present result's values are copied unchanged, including any nulls.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Shoutcast is blanked on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // The fields must be set before this call, and showingTrackInfo before the views are
        // updated.
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
