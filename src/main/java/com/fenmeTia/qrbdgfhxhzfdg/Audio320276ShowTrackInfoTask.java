/*
 * Runnable that presents one item in Audio320276's dialog 2 without looked-up data. Dialog 3 goes
 * first, then the trackInfo fields and showingTrackInfo are written, and showDialog(2) comes last
 * so the dialog opens on filled fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320276ShowTrackInfoTask implements Runnable
{
    final Audio320276 owner;
    final AudioItem item;

    Audio320276ShowTrackInfoTask(Audio320276 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description, and clears every other field.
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
}
