/*
 * A Runnable that replaces dialog 3 with dialog 2 on an Audio320370 owner, using only the item's
 * own title and description. Every shared trackInfo field is overwritten, the blank ones included,
 * so nothing from an earlier track survives into dialog 2. It also sets showingTrackInfo before
 * the dialog is requested.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320370ShowTrackInfoTask
    implements Runnable
{

    final Audio320370 owner;
    final AudioItem item;

    Audio320370ShowTrackInfoTask(Audio320370 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Same steps as the track-info listener but without a lookup: only title and description
        // come from the item, and the rest are cleared.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
