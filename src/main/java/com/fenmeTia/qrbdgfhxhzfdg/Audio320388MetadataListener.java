/*
 * Pairs one AudioItem with the Audio320388 activity, so a lookup result, which carries no item,
 * reaches outer.showTrackInfo together with the item it was requested for. An error can only leave
 * its URL in outer.lastBadUrl.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320388MetadataListener implements TrackInfoListener {
	final Audio320388 outer;
	final AudioItem item;

	Audio320388MetadataListener(Audio320388 owner, AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		outer.showTrackInfo(item,metadata);
	}

	@Override
	public final void onError(String url, int error_code) {
		// Only codes -3 and -1 record the URL in lastBadUrl. Any other error code is ignored.
		if ((error_code == -3) ||
		    (error_code == -1)) {

			outer.lastBadUrl = url;
		}
	}
}
