package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319023$17 implements TrackInfoListener {
	final Audio319023 owner;
	final AudioItem item;

	Audio319023$17(Audio319023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.removeTrackInfo();
		owner.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// remain.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoFileName = item.fileName;
		owner.restoreContextMenuItems();
		owner.showingTrackInfo = true;
		owner.removeAlbumArt();
		owner.showDialog(2);
	}
}
