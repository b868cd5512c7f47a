package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio320397 audio;

    final AudioItem item;

    TrackInfoCallback(Audio320397 audio, AudioItem item)
    {
    	
        this.audio = audio;
        
        this.item = item;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        
        Audio320397.access$5100(audio);
        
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
        
        audio.trackInfoShoutcast = "";
        
        audio.trackInfoDescription = item.description;
        
        // All trackInfo fields must be set before this call and before showDialog(2).
        Audio320397.access$4900(audio);
        
        audio.showingTrackInfo = true;
        
        Audio320397.access$5300(audio);
        
        audio.showDialog(2);
        
        
    }

}
