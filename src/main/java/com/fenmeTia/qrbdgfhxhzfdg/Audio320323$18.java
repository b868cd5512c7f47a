package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320323$18 implements Runnable {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	final AudioItem item;
	
	Audio320323$18(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host, AudioItem item) {
		this.outer = host;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as the lookup callback but always blanks artist, album and year;
		// here the dialog is prepared before the fields are set.
		outer.removeDialog(3);
		outer.dismissTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.c;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		outer.ReportToGA();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		}

}
