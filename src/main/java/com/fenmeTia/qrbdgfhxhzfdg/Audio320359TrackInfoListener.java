package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Track info callback tied to one AudioItem.
 */
final class Audio320359TrackInfoListener
        implements TrackInfoListener
{
    final Audio320359 this$0;
    final AudioItem val$item;

    Audio320359TrackInfoListener(Audio320359 audio320359, AudioItem audioitem)
    {
        this.this$0 = audio320359;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields are set before showDialog(2) so the dialog reads the new values.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
