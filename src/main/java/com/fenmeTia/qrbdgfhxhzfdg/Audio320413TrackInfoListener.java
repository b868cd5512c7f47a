/*
 * Receives a lookup result for the Audio320413 owner, writes it into the six track-info fields
 * together with the captured item, and then swaps dialog 3 for dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320413TrackInfoListener implements TrackInfoListener {
    final Audio320413 owner;
    final AudioItem item;
    
    Audio320413TrackInfoListener(final Audio320413 activity, final AudioItem currentTrackAudioItem) {
        this.owner = activity;
        this.item = currentTrackAudioItem;
    }

    /**
     * Title and description always come from the captured item; only artist, album and year come
     * from the lookup.
     */
    @Override
    public final void onTrackInfo(TrackMetadata info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, while a non-null one is copied field by
        // field, including any null values it holds.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);            
    }
}
