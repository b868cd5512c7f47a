/*
 * Turns a lookup result for one captured AudioItem into the info dialog of its Audio320294 owner.
 * All of the owner's trackInfo fields are overwritten, with artist, album and year taken from the
 * TrackMetadata when one is given, and dialog 2 then replaces progress dialog 3. Owner and item
 * are fixed at construction, so the dialog always describes the item the lookup was started for.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for the captured item and shows dialog 2.
 */
final class Audio320294TrackInfoListener implements TrackInfoListener {
    private final Audio320294 owner;
    private final AudioItem item;

    Audio320294TrackInfoListener(Audio320294 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The stream section is blanked in both branches, so details left from an earlier stream
        // lookup never appear in this dialog.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // showingTrackInfo is set before dialog 2 is shown, so onPrepareDialog fills its views.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
