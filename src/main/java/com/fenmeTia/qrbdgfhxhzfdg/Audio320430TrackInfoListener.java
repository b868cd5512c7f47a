package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320430TrackInfoListener implements TrackInfoListener {

    final Audio320430 this$0;
    final AudioItem val$item;

    Audio320430TrackInfoListener(final Audio320430 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public void onTrackInfo(TrackMetadata requestedInfo) {
        // The progress dialog 3 is removed before the info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year so nothing from a previous track remains.
        if (requestedInfo != null) {
            this$0.trackInfoArtist = requestedInfo.artist;
            this$0.trackInfoAlbum = requestedInfo.album;
            this$0.trackInfoYear = requestedInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
