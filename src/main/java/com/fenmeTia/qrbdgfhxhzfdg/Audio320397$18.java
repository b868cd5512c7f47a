package com.fenmeTia.qrbdgfhxhzfdg;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio320397 audio;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio320397 audio, AudioItem item)
    {
    	
        this.audio = audio;
        
        this.item = item;
        
    }

    @Override
    public final void run()
    {
    
        // This is the same display as TrackInfoCallback but without lookup data. Only title and
        // description come from the item.
        audio.removeDialog(3);
        
        Audio320397.access$5100(audio);
        
        // Called here before the fields are set, whereas TrackInfoCallback calls it after.
        Audio320397.access$5300(audio);
        
        audio.trackInfoTitle = item.title;
        
        audio.trackInfoArtist = "";
        
        audio.trackInfoAlbum = "";
        
        audio.trackInfoYear = "";
        
        audio.trackInfoShoutcast = "";
        
        audio.trackInfoDescription = item.description;
        
        Audio320397.access$4900(audio);
        
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
        
        
    }

}
