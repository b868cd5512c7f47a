/*
 * Turns one track info result into the display fields of an Audio319016 instance and opens dialog
 * 2 after removing dialog 3; the item supplies title and description, and the result supplies
 * artist, album and year when it is not null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319016TrackInfoListener implements TrackInfoListener {
    Audio319016TrackInfoListener(Audio319016 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    } // end Audio319016TrackInfoListener(Audio319016, AudioItem)

    @Override
    public final void onTrackInfo(TrackMetadata trackItem) {
    	// Every field is filled before showDialog(2), so the dialog opens with this track's
    	// values.
    	owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blank, while title and description still
        // come from the item.
        if (trackItem != null) {
        	// A present result's values are copied unchanged, so a null artist, album or year in
        	// it stays null.
        	owner.trackInfoArtist = trackItem.artist;
            owner.trackInfoAlbum = trackItem.album;
            owner.trackInfoYear = trackItem.year;
        } else {
        	owner.trackInfoArtist = EMPTY_STRING;
            owner.trackInfoAlbum = EMPTY_STRING;
            owner.trackInfoYear = EMPTY_STRING;
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = EMPTY_STRING;
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set true on both branches.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    } // end onTrackInfo(TrackMetadata)
    
    /**
     * Shared blank used for every cleared field.
     */
    private static final String EMPTY_STRING = "";
    
    private final Audio319016 owner;
    private final AudioItem item;
} // end class Audio319016TrackInfoListener
