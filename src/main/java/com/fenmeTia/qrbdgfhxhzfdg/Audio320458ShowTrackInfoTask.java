/*
 * Fallback display for Audio320458. It closes dialog 3, takes the title and description from the
 * held item, blanks artist, album, year and shoutcast, then sets showingTrackInfo and opens dialog
 * 2 once all the fields are written.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320458ShowTrackInfoTask implements Runnable
{
	Audio320458ShowTrackInfoTask(final Audio320458 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	final Audio320458 activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
