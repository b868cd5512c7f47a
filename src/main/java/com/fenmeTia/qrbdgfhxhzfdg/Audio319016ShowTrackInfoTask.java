/*
 * Runnable that, on an Audio319016 instance, removes dialog 3, writes the item's title and
 * description plus blank artist, album, year and shoutcast into the track info fields, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319016ShowTrackInfoTask implements Runnable {
    Audio319016ShowTrackInfoTask(Audio319016 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    } // end Audio319016ShowTrackInfoTask(Audio319016, AudioItem)

    @Override
    public final void run() {
    	// Shows the same track dialog using only the item's title and description. Artist, album,
    	// year and shoutcast stay blank.
    	owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = EMPTY_STRING;
        owner.trackInfoAlbum = EMPTY_STRING;
        owner.trackInfoYear = EMPTY_STRING;
        owner.trackInfoShoutcast = EMPTY_STRING;
        owner.trackInfoDescription = item.description;
        // The flag is set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    } // end run()
    
    /**
     * One shared constant supplies every blanked field.
     */
    private static final String EMPTY_STRING = "";
    
    private final Audio319016 owner;
    private final AudioItem item;
} // end class Audio319016ShowTrackInfoTask
