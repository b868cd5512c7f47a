package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306MetadataListener implements TrackInfoListener {
	
	final Audio320306 owner;
	final AudioItem item;
	
	Audio320306MetadataListener(final Audio320306 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(final String s, final int n) {
		// Only error codes -3 and -1 keep the message text in lastBadHtml; other codes are
		// ignored.
		if (n == -3 || n == -1) {
			this.owner.lastBadHtml = s;
		}
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackResult) {
		this.owner.showTrackInfo(this.item, trackResult);
	}
}
