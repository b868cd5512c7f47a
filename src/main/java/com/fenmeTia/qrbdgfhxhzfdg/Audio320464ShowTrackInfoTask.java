package com.fenmeTia.qrbdgfhxhzfdg;

// shows only the playlist entry's own title and description
final class Audio320464ShowTrackInfoTask implements Runnable {
    
    final Audio320464 this$0;
    final AudioItem val$a;
    
    Audio320464ShowTrackInfoTask(Audio320464 audio320464, AudioItem audioitem) {
        super();
        this$0 = audio320464;
        val$a = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Every field is set before showDialog(2), so details from an earlier track don't show.
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
