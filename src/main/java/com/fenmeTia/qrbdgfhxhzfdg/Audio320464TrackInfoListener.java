package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320464TrackInfoListener implements TrackInfoListener {
    
    final Audio320464 this$0;
    final AudioItem val$a;
    
    Audio320464TrackInfoListener(Audio320464 audio320464, AudioItem audioitem) {
        super();
        this$0 = audio320464;
        val$a = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
}
