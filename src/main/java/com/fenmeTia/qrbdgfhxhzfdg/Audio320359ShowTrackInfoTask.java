package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one AudioItem with no lookup result.
 */
final class Audio320359ShowTrackInfoTask
        implements Runnable
{
    final Audio320359 this$0;
    final AudioItem val$item;

    Audio320359ShowTrackInfoTask(Audio320359 audio320359, AudioItem audioitem)
    {
        this.this$0 = audio320359;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // Artist, album and year stay blank; only title and description come from the item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
