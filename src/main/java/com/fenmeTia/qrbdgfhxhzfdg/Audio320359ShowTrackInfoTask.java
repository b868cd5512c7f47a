/*
 * Runnable that removes the owner's dialog 3, writes the item's values into the owner's track info
 * fields and sets showingTrackInfo before calling showDialog(2), so the flag and the values are in
 * place when dialog 2 opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for one AudioItem with no lookup result.
 */
final class Audio320359ShowTrackInfoTask
        implements Runnable
{
    final Audio320359 owner;
    final AudioItem item;

    Audio320359ShowTrackInfoTask(Audio320359 activity, AudioItem audioitem)
    {
        this.owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Artist, album and year stay blank; only title and description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // trackInfoShoutcast is blanked too, so text from an earlier result does not remain.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
