/*
 * A Runnable for the Audio320416 owner, whose fields are named trackTitle, trackArtist and so on:
 * it removes dialog 3, writes all six fields either from the captured item or as blanks, then
 * raises showingTrackInfo and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This is the fallback when no track info is fetched. It opens the same dialog 2 with only the
 * item's title and description, and leaves artist, album, year and shoutcast empty.
 */
final class Audio320416ShowTrackInfoTask implements Runnable {
    final Audio320416 owner;
    final AudioItem item;
    
    Audio320416ShowTrackInfoTask(final Audio320416 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The flag is set just before showDialog(2), so it is already true when dialog 2 is
        // requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
