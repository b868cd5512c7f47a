package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320297$17 implements TrackInfoListener {

	final Audio320297 audio;

	final AudioItem item;

	Audio320297$17(Audio320297 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio320297.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// All fields are set before the dialog is refreshed and shown, so dialog 2 opens with this
		// item's data.
		Audio320297.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio320297.updateTrackInfoDialog(audio);
		audio.showDialog(2);

	}
}
