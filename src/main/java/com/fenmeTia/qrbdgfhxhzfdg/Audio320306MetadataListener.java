package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320306MetadataListener implements TrackInfoListener {
	
	final Audio320306 this$0;
	final AudioItem val$item;
	
	Audio320306MetadataListener(final Audio320306 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onError(final String s, final int n) {
		// Only error codes -3 and -1 keep the message text in lastBadHtml; other codes are
		// ignored.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = s;
		}
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackResult) {
		this.this$0.showTrackInfo(this.val$item, trackResult);
	}
}
