/*
 * Shows the result of a track info lookup for one item in Audio320280's dialog 2. Title and
 * description always come from the stored item, artist, album and year from the result when
 * present, and the shoutcast field is emptied in every case. showingTrackInfo becomes true just
 * before showDialog(2), after all fields are set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320280TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio320280 activity;

    Audio320280TrackInfoListener(Audio320280 playTrackItem, AudioItem trackItem) {
        activity = playTrackItem;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year rather than keeping the previous track's values.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
