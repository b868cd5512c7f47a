package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320464MetadataListener implements TrackInfoListener {
    
    final Audio320464 this$0;
    final AudioItem val$a;
    
    Audio320464MetadataListener(Audio320464 audio320464, AudioItem audioitem) {
        super();
        this$0 = audio320464;
        val$a = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackresult) {
        this$0.showTrackInfo(val$a, trackresult);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only error codes -1 and -3 store the text in lastBadHtml; every other code is ignored.
        switch(i) {
            default:
                return;
            
            case -1:
            case -3:
                break;
        }
        this$0.lastBadHtml = s;
    }
}
