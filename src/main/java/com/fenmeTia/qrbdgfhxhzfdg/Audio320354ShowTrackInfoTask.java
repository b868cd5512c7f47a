/*
 * Runnable for an Audio320354 that needs no lookup result: it writes into the owner's trackInfo
 * fields, sets showingTrackInfo and then calls showDialog(2). The field values match what
 * Audio320354TrackInfoListener sets for a null trackInfo.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * This shows the track info dialog with only the title and description; every other field is
 * blank.
 */
final class Audio320354ShowTrackInfoTask implements Runnable {
	Audio320354ShowTrackInfoTask(final Audio320354 activity, final AudioItem item) {
		owner = activity;
		track = item;
	}
	
	final Audio320354 owner;
	final AudioItem track;

	
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = ""; //$NON-NLS-1$
		owner.trackInfoAlbum = ""; //$NON-NLS-1$
		owner.trackInfoYear = ""; //$NON-NLS-1$
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		owner.trackInfoDescription = track.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
