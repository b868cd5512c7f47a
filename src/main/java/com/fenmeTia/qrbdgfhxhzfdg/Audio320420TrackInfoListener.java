/*
 * Listener for one item's track-info result that writes the owner's track-info fields and then
 * swaps dialog 3 for dialog 2. The lookup supplies only artist, album and year; every other field
 * comes from the item or is cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320420TrackInfoListener implements TrackInfoListener {

    Audio320420TrackInfoListener(Audio320420 activity, AudioItem item) {
        super();
        owner = activity;
        audioItem = item;
    }

    /**
     * Title and description always come from the audio item. A null trackInfo leaves artist, album
     * and year empty rather than null. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every result, so shoutcast text left by an earlier track is never shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio320420 owner;
    final AudioItem audioItem;
}
