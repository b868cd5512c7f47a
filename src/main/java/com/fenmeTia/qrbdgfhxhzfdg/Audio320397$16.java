package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackResultListener implements Downloader.ResultListener {

    final Audio320397 audio;

    final AudioItem item;
 
    TrackResultListener(Audio320397 audio, AudioItem item)
    {
    	
        this.audio = audio;
        
        this.item = item;
        
    }

    @Override
    public final void onResult(TrackResult result)
    {
    
        // Forwards the result with the item that was requested.
        Audio320397.access$3100(audio, item, result);
        
    }

    @Override
    public final void onResponse(String s, int i)
    {
    
        // Only response codes -3 and -1 keep the body in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
        {
        
            audio.lastBadHtml = s;
            
        }
        
        
    }

}
