/*
 * Receives a track info result for one item and shows it in Audio320274's dialog 2. The item
 * supplies title and description, the result supplies artist, album and year, and the shoutcast
 * field is cleared in every case. showingTrackInfo is set only after all fields are written, just
 * before showDialog(2).
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320274TrackInfoListener implements TrackInfoListener {
    final  Audio320274 audio;
    final AudioItem item;

    Audio320274TrackInfoListener(Audio320274 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // values from an earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
