package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320370TrackInfoListener
    implements TrackInfoListener
{

    final Audio320370 this$0;
    final AudioItem val$a;

    Audio320370TrackInfoListener(Audio320370 audio320370, AudioItem audioitem)
    {
        this$0 = audio320370;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$a.title;
        // A null result clears artist, album and year, so values from a previously shown track
        // never carry over.
        if(trackinfo != null)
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        // All fields are set before showDialog(2), so the dialog shows this item's data.
        this$0.showDialog(2);
    }
}
