package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the info fields from the fetched track info and shows dialog 2. A null result leaves
 * artist, album and genre blank. Title and description always come from the item.
 */
final class AudioTrackInfoListener implements TrackInfoListener {
    final Audio320433 outer;
    final AudioItem item;

    AudioTrackInfoListener(Audio320433 audio320433, AudioItem audioItem) {
        outer = audio320433;

        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearFetchState();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoLoaded = true;
        outer.setDownloadBtnText();
        outer.showDialog(2);
    }
}
