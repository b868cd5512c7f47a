/*
 * Runnable that rewrites the Audio320438 track-info fields from a single AudioItem, with no
 * fetched metadata, and swaps dialog 3 for dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blank.
 */
final class Audio320438ShowTrackInfoTask implements Runnable {
final Audio320438 owner;
final AudioItem item;
Audio320438ShowTrackInfoTask(Audio320438 _audio, AudioItem _item) {
this.owner = _audio;
this.item = _item;
}


						@Override
						public final void run() {
							owner.removeDialog(3);
							owner.trackInfoTitle = this.item.title;
							owner.trackInfoArtist = "";
							owner.trackInfoAlbum = "";
							owner.trackInfoYear = "";
							owner.trackInfoShoutcast = "";
							owner.trackInfoDescription = this.item.description;
							// The flag and all fields are written before showDialog(2), so they
							// already hold this item's values when the dialog is requested.
							owner.showingTrackInfo = true;
							owner.showDialog(2);
						}
                    }
