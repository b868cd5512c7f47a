/*
 * Forwards the result of a metadata lookup to the owning Audio320317 screen, together with the
 * item the lookup was started for. On error it stores the text only for codes -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320317MetadataListener implements TrackInfoListener {
	final Audio320317 outer;
	final AudioItem item;

	Audio320317MetadataListener(Audio320317 owner, AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackresult) {
		outer.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 record the text; any other code leaves lastBadHtml unchanged.
		if (code == 0xfffffffd || code == 0xffffffff)
			outer.lastBadHtml = html;
	}
}
