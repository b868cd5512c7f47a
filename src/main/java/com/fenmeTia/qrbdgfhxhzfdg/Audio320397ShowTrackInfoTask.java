/*
 * Fills the Audio320397 track info fields from one AudioItem when run, then opens dialog 2, so the
 * display shows that item's title and description with every other field blank.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320397ShowTrackInfoTask implements Runnable {

    final Audio320397 audio;

    final AudioItem item;

    Audio320397ShowTrackInfoTask(Audio320397 audio, AudioItem item)
    {
    	
        this.audio = audio;
        
        this.item = item;
        
    }

    @Override
    public final void run()
    {
    
        // This is the same display as Audio320397TrackInfoListener but without lookup data. Only title and
        // description come from the item.
        audio.removeDialog(3);
        
        audio.trackInfoTitle = item.title;
        
        // Artist, album, year and shoutcast are set to empty strings so no values from an earlier
        // item remain.
        audio.trackInfoArtist = "";
        
        audio.trackInfoAlbum = "";
        
        audio.trackInfoYear = "";
        
        audio.trackInfoShoutcast = "";
        
        audio.trackInfoDescription = item.description;
        
        // Set before showDialog(2), so the flag is already true when that call runs.
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
        
        
    }

}
