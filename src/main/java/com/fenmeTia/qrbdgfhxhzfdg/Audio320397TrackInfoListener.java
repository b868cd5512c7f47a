/*
 * TrackInfoListener callback for one AudioItem. When a result arrives, it copies the item's title
 * and description, plus the result's artist, album and year, into the Audio320397 trackInfo
 * fields, sets showingTrackInfo and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320397TrackInfoListener implements TrackInfoListener {

    final Audio320397 audio;

    /**
     * The item whose title and description fill the dialog. It is fixed at construction.
     */
    final AudioItem item;

    Audio320397TrackInfoListener(Audio320397 audio, AudioItem item)
    {
    	
        this.audio = audio;
        
        this.item = item;
        
    }

    @Override
    public final void onTrackInfo(TrackMetadata info)
    {
    
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        
        audio.trackInfoTitle = item.title;
        
        // With no info, the artist, album and year are blanked so values from an earlier track do
        // not show.
        if(info != null)
        {
        
            audio.trackInfoArtist = info.artist;
            
            audio.trackInfoAlbum = info.album;
            
            audio.trackInfoYear = info.year;
            
        }
        
        else
        {
        
            audio.trackInfoArtist = "";
            
            audio.trackInfoAlbum = "";
            
            audio.trackInfoYear = "";
            
        }
        
        // The shoutcast field is blanked on every call, whatever info holds.
        audio.trackInfoShoutcast = "";
        
        audio.trackInfoDescription = item.description;
        
        // All trackInfo fields must be set before showDialog(2).
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
        
        
    }

}
