package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the track info fields for the captured item and shows dialog 2.
 */
final class Audio320294TrackInfoListener implements TrackInfoListener {
    private final Audio320294 audio320294;
    private final AudioItem val$item320;

    Audio320294TrackInfoListener(Audio320294 audio320294, AudioItem audioItem) {
        this.audio320294 = audio320294;
        this.val$item320 = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.audio320294.removeDialog(3);
        this.audio320294.trackInfoTitle = this.val$item320.title;
        // With no track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            this.audio320294.trackInfoArtist = trackInfo.artist;
            this.audio320294.trackInfoAlbum = trackInfo.album;
            this.audio320294.trackInfoYear = trackInfo.year;
        } else {
            this.audio320294.trackInfoArtist = "";
            this.audio320294.trackInfoAlbum = "";
            this.audio320294.trackInfoYear = "";
        }
        this.audio320294.trackInfoShoutcast = "";
        this.audio320294.trackInfoDescription = this.val$item320.description;
        // showingTrackInfo is set before dialog 2 is shown, so onPrepareDialog fills its views.
        this.audio320294.showingTrackInfo = true;
        this.audio320294.showDialog(2);
    }
}
