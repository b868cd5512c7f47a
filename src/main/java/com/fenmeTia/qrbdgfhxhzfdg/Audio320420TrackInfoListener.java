package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320420TrackInfoListener implements TrackInfoListener {

    Audio320420TrackInfoListener(Audio320420 activity, AudioItem item) {
        super();
        this$0 = activity;
        audioItem = item;
    }

    /**
     * Title and description always come from the audio item. A null trackInfo leaves artist, album
     * and year empty rather than null. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio320420 this$0;
    final AudioItem audioItem;
}
