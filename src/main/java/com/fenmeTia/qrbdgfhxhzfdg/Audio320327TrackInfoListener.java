/*
 * Receives a lookup result for one AudioItem, loads it into the Audio320327 owner's track info
 * fields and then shows dialog 2. Title and description always come from the item given at
 * construction, while artist, album and year come from the result when there is one.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320327TrackInfoListener implements TrackInfoListener {
    final Audio320327 owner;
    final AudioItem item;

    Audio320327TrackInfoListener(Audio320327 activity, AudioItem audioItem) {
        this.owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = item.title;
        if (info != null) {
            // A non-null result is copied field by field without checks, so a null artist, album
            // or year inside it stays null here.
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            // With no info, these are cleared to empty strings so values from an earlier track are
            // not shown.
            this.owner.trackInfoYear = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
        }
        // The shoutcast field is always cleared for a track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
