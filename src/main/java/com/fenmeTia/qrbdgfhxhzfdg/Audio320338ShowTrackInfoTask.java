/*
 * Sets the Audio320338 owner's track info fields from one AudioItem with no lookup result and
 * shows dialog 2, giving the same state Audio320338TrackInfoListener sets for a null result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320338ShowTrackInfoTask implements Runnable {

	private final Audio320338 audio;
	private final AudioItem item;
	
	Audio320338ShowTrackInfoTask(Audio320338 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.trackInfoTitle = item.title;

		// No track info is available on this path, so artist, album and year are left empty.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// showingTrackInfo becomes true only after all fields are filled.
		audio.showingTrackInfo = true;
        audio.showDialog(2);	}
}
