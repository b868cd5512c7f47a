/*
 * Runnable bound to one Audio320383 and one AudioItem that, when run, removes dialog 3, rewrites
 * all six track-info fields and showingTrackInfo, and then shows dialog 2 for that item.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio320383ShowTrackInfoTask
    implements Runnable
{
    final Audio320383 owner;
    final AudioItem audioItem;

    Audio320383ShowTrackInfoTask(Audio320383 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = audioItem.title;
        // s holds an empty string on both assignments, so artist, album and year all end up empty.
        String s = "";
        owner.trackInfoArtist = s;
        owner.trackInfoAlbum = s;
        s = "";
        owner.trackInfoYear = s;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
