/*
 * Callback that copies a track info lookup for one AudioItem into the owner's trackInfo fields and
 * then swaps dialog 3 for dialog 2. The item bound at construction supplies the title and
 * description, and a non-null result supplies artist, album and year. It works with managed
 * dialogs, so onTrackInfo has to be delivered on the UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320312TrackInfoListener implements TrackInfoListener {
    final Audio320312 owner;
    /**
     * The item whose info was requested; it stays the same for the whole life of this listener.
     */
    final AudioItem item;

    Audio320312TrackInfoListener(Audio320312 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings, leaving only the title
        // and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The flag is set before showDialog(2) so dialog setup sees it.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
