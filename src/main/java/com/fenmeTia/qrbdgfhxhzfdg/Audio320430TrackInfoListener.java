/*
 * Listener for one item's lookup result. It closes dialog 3, writes the owner's track-info fields
 * with artist, album and year from the result and the rest from the item or blank, and then opens
 * dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320430TrackInfoListener implements TrackInfoListener {

    final Audio320430 owner;
    final AudioItem item;

    Audio320430TrackInfoListener(final Audio320430 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackMetadata requestedInfo) {
        // The progress dialog 3 is removed before the info dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year so nothing from a previous track remains.
        if (requestedInfo != null) {
            // The values are copied as they are, so a null artist, album or year in the result
            // stays null.
            owner.trackInfoArtist = requestedInfo.artist;
            owner.trackInfoAlbum = requestedInfo.album;
            owner.trackInfoYear = requestedInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag is set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
