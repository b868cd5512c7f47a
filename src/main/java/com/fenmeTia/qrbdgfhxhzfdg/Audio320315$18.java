package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fallback that shows the track info popup with only the item's title and description.
 */
final class Audio320315$18 implements Runnable {

	final Audio320315 audio;
	final AudioItem item;

	Audio320315$18(Audio320315 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// dialog 3: progress while getting track info
		audio.removeDialog(3);
		audio.cancelGetTrackInfoExecutor();

		// Here the showing dialog is removed before the fields are filled, unlike the track info
		// listener.
		audio.removeShowingDialog();

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		audio.refreshShoutcastInfoLabel();

		audio.trackInfoReady = true;

		// dialog 2: track info popup
		audio.showDialog(2);
	}
}
