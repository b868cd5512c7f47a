/*
 * Runnable that shows the owning Audio320282's track info dialog from one AudioItem alone, so it
 * has to run on the thread that owns the activity's dialogs. run removes dialog 3, rewrites every
 * trackInfo field, sets showingTrackInfo, and only then calls showDialog(2).
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320282ShowTrackInfoTask
    implements Runnable
{

    Audio320282ShowTrackInfoTask(Audio320282 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as Audio320282TrackInfoListener, with only title and description. Artist,
        // album, year and shoutcast stay empty.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio320282 owner;
}
