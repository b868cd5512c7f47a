/*
 * Success callback for one item's track info fetch. It swaps dialog 3 for dialog 2, filled from
 * the item and, when present, from the returned info.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319028TrackInfoListener implements TrackInfoListener {

    final Audio319028 audio;
    final AudioItem item;

    Audio319028TrackInfoListener(Audio319028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Old state is cleared before the fields are filled, so nothing from an earlier track
        // shows through. Dialog 2 is shown only once every field is set.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // Without info, artist, album and year are shown blank. Title and description always come
        // from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text is cleared whatever the result, so that row stays empty on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The flag is raised only after all six fields are written.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
