/*
 * Receives the result of a track info lookup for one AudioItem, passing metadata and that item
 * back to Audio320397, or storing the response body there for certain error codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320397MetadataListener implements TrackInfoListener {

    final Audio320397 audio;

    /**
     * Kept so onTrackInfo can hand back the item the listener was built for.
     */
    final AudioItem item;
 
    Audio320397MetadataListener(Audio320397 audio, AudioItem item)
    {
    	
        this.audio = audio;
        
        this.item = item;
        
    }

    @Override
    public final void onTrackInfo(TrackMetadata result)
    {
    
        // Forwards the result with the item that was requested.
        audio.showTrackInfo(item, result);
        
    }

    @Override
    public final void onError(String html, int code)
    {
    
        // Only response codes -3 and -1 keep the body in lastBadHtml. Other codes are ignored.
        if(code == -3 || code == -1)
        {
        
            // Overwrites any body stored earlier.
            audio.lastBadHtml = html;
            
        }
        
        
    }

}
