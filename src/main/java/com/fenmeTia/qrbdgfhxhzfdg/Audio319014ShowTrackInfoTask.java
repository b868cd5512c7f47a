/*
 * Runnable that shows the Audio319014 track info dialog for an item when there is no metadata,
 * using only the item's title and description.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the track info dialog for an item with no meta-data.
 */
final class Audio319014ShowTrackInfoTask implements Runnable
{
    final Audio319014 activity;
    final AudioItem item;

    Audio319014ShowTrackInfoTask(Audio319014 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as the track info
        // listener.
        activity.removeDialog(3);
        

        // Fields are set explicitly so nothing from an earlier item carries over, and before
        // onPrepareDialog reads them.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
