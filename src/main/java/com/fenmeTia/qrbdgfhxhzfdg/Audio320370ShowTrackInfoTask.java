package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320370ShowTrackInfoTask
    implements Runnable
{

    final Audio320370 this$0;
    final AudioItem val$a;

    Audio320370ShowTrackInfoTask(Audio320370 audio320370, AudioItem audioitem)
    {
        this$0 = audio320370;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Same steps as the track-info listener but without a lookup: only title and description
        // come from the item, and the rest are cleared.
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
