/*
 * Loads a lookup result for one AudioItem into the Audio320335 owner's track info fields and shows
 * dialog 2 once they are set. Title and description always come from the item, and artist, album
 * and year from a non-null result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320335TrackInfoListener implements TrackInfoListener {

    Audio320335TrackInfoListener(Audio320335 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // With a null result these become empty strings, so nothing from an earlier track
            // stays in them.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio320335 owner;
    final AudioItem item;
}
