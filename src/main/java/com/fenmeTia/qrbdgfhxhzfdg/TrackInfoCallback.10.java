package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio320418 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null info leaves artist, album and year
     * empty, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3); // waiting for track info

        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;

        if (info != null) {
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

        // Fields are set before the views and dialog are refreshed, so dialog 2 shows the new
        // values.
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();

        audio.showDialog(2); // track info
    }

    final Audio320418 audio;

    final AudioItem item;
}
