/*
 * Finishes a track-info lookup for one item on an Audio320305. Dialog 3 is closed, the title and
 * description come from the item, artist, album and year come from the result or are blank, and
 * dialog 2 opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320305TrackInfoListener implements TrackInfoListener
{
    final Audio320305 outer;
    final AudioItem item;
    
    Audio320305TrackInfoListener(final Audio320305 owner, final AudioItem item) {
        this.outer = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is closed first, so it does not stay on screen with dialog 2.
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        // When no track info arrives, artist, album and year are set to empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            // The local outer is the same object as this.outer, so all three fields get the shared
            // empty string.
            final Audio320305 outer = this.outer;
            final String s = "";
            outer.trackInfoArtist = s;
            this.outer.trackInfoAlbum = s;
            this.outer.trackInfoYear = s;
        }
        // The shoutcast field is always cleared, whether or not track info arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are assigned and the flag set before showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
