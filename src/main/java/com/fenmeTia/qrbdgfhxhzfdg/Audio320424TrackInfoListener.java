/*
 * Listener that turns one item's lookup result into the owner's track-info fields and opens dialog
 * 2 in place of dialog 3. Only artist, album and year are taken from the result; title and
 * description always come from the captured item.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320424TrackInfoListener
implements TrackInfoListener
{
    final Audio320424 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank.
        activity.removeDialog(3);

        activity.trackInfoTitle = this.item.title;
        if ( trackInfo != null )
        {
            // The result's fields are copied as they are, so a null artist, album or year stays
            // null.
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

        // The shoutcast field is always cleared, even when track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio320424TrackInfoListener(Audio320424 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
