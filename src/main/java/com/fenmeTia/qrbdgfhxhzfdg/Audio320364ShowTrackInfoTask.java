/*
 * Runnable that opens the owner's dialog 2 for one item without any lookup result. It removes
 * dialog 3, fills title and description from the item, blanks the other four text fields and sets
 * showingTrackInfo before showing the dialog.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320364ShowTrackInfoTask implements java.lang.Runnable {
    final Audio320364 owner;
    final AudioItem item;

    Audio320364ShowTrackInfoTask(final Audio320364 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Same as the null-info case of the track-info listener: only title and description are
        // filled, the rest blanked.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        // trackInfoShoutcast is blanked as well, so no text from an earlier result remains.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
