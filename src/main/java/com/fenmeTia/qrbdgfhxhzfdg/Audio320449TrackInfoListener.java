/*
 * Writes a track-info result for one AudioItem into Audio320449's trackInfo fields and then opens
 * dialog id 2. Artist, album and year come from the result when it is non-null and are emptied
 * otherwise. The shoutcast field is always cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320449TrackInfoListener implements TrackInfoListener {
    final Audio320449 owner;
    final AudioItem item;

    Audio320449TrackInfoListener(Audio320449 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
	@Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
	    // Dialog 3 is removed before dialog 2 is shown. Title and
	    // description always come from the item.
	    owner.removeDialog(3);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
