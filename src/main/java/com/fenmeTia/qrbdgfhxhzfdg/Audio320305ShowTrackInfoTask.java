/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio320305 with only the item's title
 * and description, blanking artist, album, year and shoutcast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320305ShowTrackInfoTask implements Runnable
{
    final Audio320305 outer;
    final AudioItem item;
    
    Audio320305ShowTrackInfoTask(final Audio320305 owner, final AudioItem item) {
        this.outer = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The same sequence as the track-info callback, but with no info: every detail field
        // except title and description is empty.
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        // The locals outer and s refer to the same owner and one empty string, so the four writes
        // below equal plain empty-string assignments.
        final Audio320305 outer = this.outer;
        final String s = "";
        outer.trackInfoArtist = s;
        this.outer.trackInfoAlbum = s;
        this.outer.trackInfoYear = s;
        this.outer.trackInfoShoutcast = s;
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
        this.outer.showDialog(2);
    }
}
