/*
 * Listener for a metadata lookup on one item of Audio319023. A result is passed with the item to
 * showTrackInfoAndShow. A failure only stores its first argument in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319023MetadataListener implements TrackInfoListener {
	final Audio319023 owner;
	final AudioItem item;

	Audio319023MetadataListener(Audio319023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		owner.showTrackInfoAndShow(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 record the failed address. Every other code is ignored.
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
