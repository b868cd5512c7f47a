package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio320383ShowTrackInfoTask
    implements Runnable
{
    final Audio320383 this$0;
    final AudioItem val$item;

    Audio320383ShowTrackInfoTask(Audio320383 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        String s = "";
        this$0.trackInfoArtist = s;
        this$0.trackInfoAlbum = s;
        s = "";
        this$0.trackInfoYear = s;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
