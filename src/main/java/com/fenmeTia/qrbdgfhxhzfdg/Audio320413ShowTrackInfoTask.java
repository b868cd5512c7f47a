/*
 * A Runnable that replaces dialog 3 with dialog 2 for the captured item without any lookup result,
 * writing all six track-info fields on the Audio320413 owner first so that dialog 2 reads fresh
 * values.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320413ShowTrackInfoTask implements Runnable {
    final Audio320413 owner;
    final AudioItem item;
    
    Audio320413ShowTrackInfoTask(final Audio320413 activity, final AudioItem currentTrackAudioItem) {
        this.owner = activity;
        this.item = currentTrackAudioItem;
    }

    /**
     * Shows the item's own title and description with every looked-up field blank.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Setting showingTrackInfo before showDialog(2) keeps the same order as
        // Audio320413TrackInfoListener.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }    

}
