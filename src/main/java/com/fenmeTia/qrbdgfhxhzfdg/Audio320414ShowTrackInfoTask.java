/*
 * A Runnable that closes dialog 3 and opens dialog 2 for the captured item, clearing the shoutcast
 * field as well and raising showingTrackInfo before the dialog is requested.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This shows the track info dialog with only the item's title and description, and artist, album
 * and year left empty.
 */
final class Audio320414ShowTrackInfoTask implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * These are set once in the constructor, which is declared after run but always runs before
     * it.
     */
    final Audio320414 audio;
    final AudioItem item;

    Audio320414ShowTrackInfoTask(Audio320414 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }
}
