/*
 * Posted as a Runnable to show an Audio320376 owner's track-info dialog from the item alone. run
 * removes progress dialog 3, fills the owner's fields with the item's title and description,
 * blanks artist, album, year and stream text, then shows dialog 2. The work runs on whichever
 * thread the runnable is posted to.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Runnable that shows the track information dialog with the item's own title and description.
 *
 */
final class Audio320376ShowTrackInfoTask implements Runnable {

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
    Audio320376ShowTrackInfoTask(final Audio320376 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Artist, album and year are always empty here; only the item's title and description are
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
