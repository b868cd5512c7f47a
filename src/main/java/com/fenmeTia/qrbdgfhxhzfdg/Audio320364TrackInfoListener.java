/*
 * TrackInfoListener tied to one owner and one AudioItem. On each result it rewrites all six track
 * info fields on the owner. Title and description come from the item, artist, album and year come
 * from the result when there is one, and trackInfoShoutcast is always blanked. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320364TrackInfoListener implements com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener {
    final Audio320364 owner;
    final AudioItem item;

    Audio320364TrackInfoListener(final Audio320364 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        if (null != trackInfo) {
            // Values from a non-null result are copied as they are, including any null fields
            // inside it.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Blanks overwrite the previous track's artist, album and year, so none of them carry
            // over into dialog 2.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set before showDialog so the dialog sees the flag.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
