/*
 * Runnable that shows the track-info dialog for an item without looked-up data: it closes dialog
 * 3, writes the owner's six track-info fields from the item or as empty strings, raises
 * showingTrackInfo and requests dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320424ShowTrackInfoTask
implements Runnable
{
    final Audio320424 activity;
    final AudioItem item;

    @Override
    public final void 
    run()
    {
        // Same result as the empty track info case.
        activity.removeDialog(3);

        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio320424ShowTrackInfoTask(Audio320424 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
