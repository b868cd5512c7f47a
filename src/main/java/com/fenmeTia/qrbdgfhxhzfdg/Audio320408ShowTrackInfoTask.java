/*
 * A Runnable that replaces dialog 3 with dialog 2, first loading all six of the owner's track-info
 * fields from the captured item alone so that no value from an earlier lookup carries over.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320408ShowTrackInfoTask implements Runnable
{
    final Audio320408 owner;
    final AudioItem item;
    
    Audio320408ShowTrackInfoTask(Audio320408 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    /**
     * Fallback that shows dialog 2 with only the item's title and description. All other fields
     * are blank.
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
        // The flag is raised before showDialog(2), in the same order Audio320408TrackInfoListener
        // uses.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
