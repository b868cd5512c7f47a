package com.fenmeTia.qrbdgfhxhzfdg;

/** Fallback to show what is currently in the item class. */
final class TrackInfoFallbackTask implements Runnable {

	TrackInfoFallbackTask(Audio320439 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		// Unlike TrackInfoLoadedListener, this shows the panel before the fields are filled. The
		// view is refreshed only after they are set.
		owner.showTrackInfoPanel();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

	final Audio320439 owner;
	final AudioItem item;
}
