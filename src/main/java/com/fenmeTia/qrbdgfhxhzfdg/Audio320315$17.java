package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320315$17 implements TrackInfoListener {

	final Audio320315 audio;
	final AudioItem item;

	Audio320315$17(Audio320315 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: progress while getting track info
		audio.removeDialog(3);
		// The progress dialog and executor are cleared first, so a late result cannot leave them
		// open.
		audio.cancelGetTrackInfoExecutor();

		// Title and description always come from the item; the other fields come from info, or are
		// blank when info is null.
		audio.trackTitle = item.title;

		if (null != info) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;

		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
		}

		audio.refreshShoutcastInfoLabel();

		// Set before showDialog(2) so the popup is built with the fields filled in.
		audio.trackInfoReady = true;

		audio.removeShowingDialog();

		// dialog 2: track info popup
		audio.showDialog(2);
	}
}
