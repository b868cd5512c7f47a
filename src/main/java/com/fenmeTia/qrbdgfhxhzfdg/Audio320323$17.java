package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320323$17 implements TrackInfoListener {
	final com.fenmeTia.qrbdgfhxhzfdg.Audio320323 outer;
	final AudioItem item;
	
	Audio320323$17(com.fenmeTia.qrbdgfhxhzfdg.Audio320323 host, AudioItem item) {
		outer = host;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo mResult) {
		// Dialog 3 is removed before dialog 2 is shown; a null result blanks artist, album and
		// year instead of keeping the earlier values.
		outer.removeDialog(3);
		outer.dismissTrackInfo();
		outer.trackInfoTitle = item.c;
		if (mResult != null) {
			outer.trackInfoArtist = mResult.c;
			outer.trackInfoAlbum = mResult.d;
			outer.trackInfoYear = mResult.e;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		outer.ReportToGA();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
