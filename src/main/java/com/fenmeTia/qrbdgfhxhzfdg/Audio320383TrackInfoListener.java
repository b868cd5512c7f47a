package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one item and then opens dialog 2.
 */
final class Audio320383TrackInfoListener implements TrackInfoListener
{
    final Audio320383 this$0;
    final AudioItem val$item;

    Audio320383TrackInfoListener(Audio320383 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            String s = "";
            this$0.trackInfoAlbum = s;
            this$0.trackInfoArtist = s;
            s = "";
            this$0.trackInfoYear = s;
        }
        // The shoutcast line is always blank on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        // The fields are set before the dialog is shown so that it reads the new values.
        this$0.showDialog(2);
    }
}
