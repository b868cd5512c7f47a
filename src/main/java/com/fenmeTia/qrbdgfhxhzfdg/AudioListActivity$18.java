package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 with only the item's own title and description, with the other fields blank.
 */
final class AudioListActivity$18 implements Runnable {
	final AudioListActivity owner;
	final AudioItem item;
	
	AudioListActivity$18(AudioListActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		this.owner.removeDialog(3);

		AudioListActivity.clearTrackInfoViews(this.owner);
		AudioListActivity.prepareTrackInfoDialog(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

        // Fields must be filled before this builds the text.
        AudioListActivity.updateTrackInfoText(this.owner);
		this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);

	}

}
