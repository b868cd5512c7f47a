/*
 * Completes a track-info lookup for one item on an Audio320303 by writing its track fields, then
 * swapping dialog 3 for dialog 2. A null result still reaches the dialog, with blanks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/* compiled from: Audio320303 */
final class Audio320303TrackInfoListener implements TrackInfoListener {
    final Audio320303 audio;
    final AudioItem item;

    Audio320303TrackInfoListener(Audio320303 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackTitle = this.item.title;
        // Without track info, artist, album and year are set to empty strings, so values from a
        // previous track do not remain. Title and description always come from the audio item.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // Cleared on both branches, so this path never carries a shoutcast value.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // Raised after every field is written, so dialog 2 is requested with a complete set.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
