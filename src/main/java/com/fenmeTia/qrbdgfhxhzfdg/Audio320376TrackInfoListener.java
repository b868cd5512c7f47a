/*
 * Turns one track-info result into an Audio320376 owner's dialog 2. It removes progress dialog 3,
 * copies the item's title and description plus any artist, album and year from the result into the
 * owner's fields, then shows the dialog. The stream-status field is always emptied, so no text
 * from an earlier stream remains.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Handles the reception of track information and shows it in a dialog.
 */
final class Audio320376TrackInfoListener implements TrackInfoListener {

    /** Reference to the Audio320376 instance that instantiated this class instance. */
    final Audio320376 owner;

    /** Item whose track information is to be set. */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param _owner reference to owning Audio320376 instance
     * @param _item the item to which the metadata are to be applied
     */
    Audio320376TrackInfoListener(final Audio320376 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    /**
     * Callback executed upon receipt of track information.
     *
     * @param trackInfo the received track information, or null
     */
    @Override
    public void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is removed first; dialog 2 is shown only after all fields are filled.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty, so only the item's own title and
        // description are shown.
        if (trackInfo != null) {
            // Values are copied as they are, so a null artist, album or year inside a non-null
            // result is passed on unchanged.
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
        // The flag is set after all fields have been filled.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
