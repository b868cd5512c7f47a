/*
 * Callback that ties one AudioItem to an Audio320350: metadata is passed with that item to
 * showTrackInfo, and failure text may be stored in the owner's lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards downloaded metadata for one item to the owning Audio320350.
 */
final class Audio320350MetadataListener implements TrackInfoListener {

	final Audio320350 outer;
	final AudioItem item;

	Audio320350MetadataListener(Audio320350 audio320, AudioItem audioItem) {
		outer          = audio320;
		item           = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata tm) {
		// tm is passed on unchanged, without a null check.
		outer.showTrackInfo(item, tm);
	}

	/**
	 * Only return codes -3 and -1 keep the returned HTML. All other codes are ignored.
	 */
	@Override
	public final void onError(String html, int rc) {
		switch(rc) {
			case  -3:
			case  -1:
				outer.lastBadHtml = html;
				break;
		}

	}

}
