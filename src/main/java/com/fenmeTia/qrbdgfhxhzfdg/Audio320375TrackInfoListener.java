/*
 * Copies one track-info result, together with the item's own title and description, into the
 * owning Audio320375's track-info fields, then swaps progress dialog 3 for info dialog 2. The
 * constructor only binds the owner and the item. onTrackInfo does all the work, and showing the
 * dialog is its last step, after every field is set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track-info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Audio320375TrackInfoListener implements TrackInfoListener
{
    final Audio320375 outer;
    final AudioItem audioItem;
    
    Audio320375TrackInfoListener(final Audio320375 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.audioItem.title;

        // With no TrackInfo, the fields are cleared so the dialog does not show the previous
        // track's artist, album or year.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;

        } else {
        	this.outer.trackInfoArtist = "";
        	this.outer.trackInfoAlbum = "";
        	this.outer.trackInfoYear = "";
        }

        // Always cleared. The description always comes from the item, never from the TrackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
