/*
 * Runnable bound to one Audio320380 and one AudioItem that, when run, replaces dialog 3 with
 * dialog 2. All six track-info fields and showingTrackInfo are written before showDialog(2), so
 * the dialog is built from this item's values and keeps nothing from an earlier lookup.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320380ShowTrackInfoTask
    implements Runnable
{

    /**
     * Shows only the item's own title and description, with every other field blank.
     */
    @Override
    public final void run()
    {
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

    Audio320380ShowTrackInfoTask(Audio320380 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    private final Audio320380 owner;
    private final AudioItem item;
}
