package com.fenmeTia.qrbdgfhxhzfdg;

final class DownloadCallback
    implements TrackDownloader.ResultListener
{

    DownloadCallback(Audio320282 audio320282, AudioItem audioitem)
    {
        owner = audio320282;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackResult trackresult)
    {
        owner.handleTrackResult(item, trackresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in owner.lastBadHtml; every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }

    private final AudioItem item;
    private final Audio320282 owner;
}
