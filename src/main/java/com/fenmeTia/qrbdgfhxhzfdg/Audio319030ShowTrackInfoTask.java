/*
 * Runnable that fills the owner's shared track-info fields from the bound AudioItem alone and then
 * opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319030ShowTrackInfoTask implements Runnable {

    Audio319030ShowTrackInfoTask(Audio319030 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The artist, album, year and
        // shoutcast fields are blank.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag and all text fields are set before showDialog(2), so whatever dialog 2 reads
        // from the owner is already in place.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio319030 owner;
    final AudioItem item;
}
