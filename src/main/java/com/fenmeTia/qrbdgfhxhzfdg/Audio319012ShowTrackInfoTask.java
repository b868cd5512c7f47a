/*
 * Runnable that fills the Audio319012 track info fields from the item alone and opens dialog 2
 * after removing dialog 3; it needs no TrackMetadata.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Runnable for item downloaded; no track info
 */
final class Audio319012ShowTrackInfoTask implements Runnable {
	
	final Audio319012 outer;
	private final AudioItem item;
	
	Audio319012ShowTrackInfoTask(Audio319012 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This is the same display path as the track-info listener, but every field except title
		// and description is empty.
		outer.removeDialog(3);
		// Show info
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = ""; 
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
