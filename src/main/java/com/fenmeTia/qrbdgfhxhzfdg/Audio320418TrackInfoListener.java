/*
 * Listener that receives the track-info result for one captured item, turns it into the fields the
 * track-info dialog shows, and then replaces dialog 3 with dialog 2 on the owner.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320418TrackInfoListener implements TrackInfoListener {
    Audio320418TrackInfoListener(Audio320418 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null info leaves artist, album and year
     * empty, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackMetadata info) {
        audio.removeDialog(3); // waiting for track info

        audio.trackInfoTitle = item.title;

        if (info != null) {
            // The three values are copied as received, so a null field inside info stays null
            // here.
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The flag is raised before dialog 2 is requested.
        audio.showingTrackInfo = true;

        audio.showDialog(2); // track info
    }

    final Audio320418 audio;

    final AudioItem item;
}
