package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Download listener bound to one AudioItem. A result is passed to the activity together with that
 * item.
 */
final class Audio320383$16 implements Downloader.ResultListener
{
    final Audio320383 this$0;
    final AudioItem val$item;

    Audio320383$16(Audio320383 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio320383.access$3100(this$0, val$item, trackresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only the responses for codes -3 and -1 are kept
        switch(i)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
