/*
 * Runnable that writes the Audio320442 activity's shared trackInfo fields from one AudioItem and
 * then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the same track info dialog as Audio320442TrackInfoListener, but with artist, album, year and
 * shoutcast left empty.
 */
final class Audio320442ShowTrackInfoTask implements Runnable {
    
    Audio320442ShowTrackInfoTask(Audio320442 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }
    
    
    /**
     * Shows the track info dialog with only the item's title and
     * description filled in.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the listener and the error task, before dialog 2 opens.
        activity.removeDialog(3);
        activity.trackInfoTitle = this.item.title;
        
        // These blanks overwrite values left in the shared fields by an earlier item, which would
        // otherwise show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = this.item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
     
    private final Audio320442 activity;
    private final AudioItem item;
}
