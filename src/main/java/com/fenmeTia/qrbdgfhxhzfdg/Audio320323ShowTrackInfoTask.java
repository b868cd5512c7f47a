/*
 * Runnable that shows Audio320323's info dialog 2 for one item from its title and description
 * only, after removing progress dialog 3. All other fields are reset to empty so that values from
 * an earlier track do not show.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320323ShowTrackInfoTask implements Runnable {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	final AudioItem item;
	
	Audio320323ShowTrackInfoTask(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host, AudioItem item) {
		this.outer = host;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as the lookup callback but always blanks artist, album and year.
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		}

}
