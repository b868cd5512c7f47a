package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320370MetadataListener
    implements TrackInfoListener
{

    final Audio320370 this$0;
    final AudioItem val$a;

    Audio320370MetadataListener(Audio320370 audio320370, AudioItem audioitem)
    {
        this$0 = audio320370;
        val$a = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only statuses -3 and -1 store the text s in lastHtml; all others are ignored.
        if(i == -3 || i == -1)
            this$0.lastHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult)
    {
        this$0.showTrackInfo(val$a, trackresult);
    }
}
