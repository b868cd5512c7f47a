/*
 * Takes a track-info result for one AudioItem, writes it into Audio320453's trackInfo fields, then
 * opens dialog id 2. Title and description always come from the item. The shoutcast field is
 * always emptied, whatever the result holds.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the track info dialog for an item. A null trackInfo leaves artist, album and year empty.
 */
final class Audio320453TrackInfoListener implements TrackInfoListener {
    final Audio320453 activity;
    final AudioItem item;

    Audio320453TrackInfoListener(Audio320453 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog id 3 is closed before any field is written and before dialog id 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
