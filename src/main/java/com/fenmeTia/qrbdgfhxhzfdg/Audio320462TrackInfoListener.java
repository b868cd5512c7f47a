/*
 * Writes the result of a track lookup for one AudioItem into the Audio320462 activity's info
 * fields, then closes dialog 3 and opens dialog 2. The item is stored at construction because the
 * title and description shown are read from it, not from the result. removeDialog and showDialog
 * are called directly, so onTrackInfo has to be delivered on the activity's UI thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320462TrackInfoListener implements TrackInfoListener {
    final Audio320462 activity;
    final AudioItem audioItem;

    Audio320462TrackInfoListener(Audio320462 owner, AudioItem audioItem) {
        this.activity = owner;
        this.audioItem = audioItem;
    }

    /**
     * Every field is filled, so nothing from an earlier lookup stays.
     * Without trackInfo, artist, album and year are blanked. Shoutcast is always cleared, and title
     * and description come from the item.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
