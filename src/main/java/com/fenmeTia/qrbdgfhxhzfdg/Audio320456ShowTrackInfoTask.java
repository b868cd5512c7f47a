/*
 * Runs as a Runnable. It removes dialog 3, writes the item's title and description into the
 * owner's trackInfo fields, blanks trackInfoShoutcast as well, sets trackInfoShowing and only then
 * shows dialog 2, so the dialog opens with every field already written.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album and year
 * stay blank.
 */
final class Audio320456ShowTrackInfoTask implements Runnable {
	Audio320456ShowTrackInfoTask(Audio320456 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	private final Audio320456 owner;
	private final AudioItem audioItem;
}
