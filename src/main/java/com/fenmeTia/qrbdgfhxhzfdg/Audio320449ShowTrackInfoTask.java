/*
 * Runnable bound to one Audio320449 and one AudioItem. It swaps dialog id 3 for dialog id 2 and
 * takes only the values the item itself provides.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320449ShowTrackInfoTask implements Runnable {
    final Audio320449 owner;
    final AudioItem item;

    Audio320449ShowTrackInfoTask(Audio320449 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
	@Override
    public final void run() {
	    // This shows dialog 2 with only the item's title and description. The other fields are set
	    // empty.
	    owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
	    // Raised before showDialog(2), so the owner's flag is already set when the dialog is
	    // requested.
	    owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
