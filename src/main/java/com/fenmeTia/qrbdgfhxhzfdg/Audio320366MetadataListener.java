/*
 * Relays one item's stream metadata lookup to the owning activity. A result goes to showTrackInfo
 * together with the stored item, and an error with code -3 or -1 leaves its html text in the
 * owner's lastBadHtml field.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320366MetadataListener implements TrackInfoListener {
	final Audio320366 owner;
	final AudioItem audioItem;

	Audio320366MetadataListener(Audio320366 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Forwards each track result to the owner together with the item it was requested for.
		this.owner.showTrackInfo(this.audioItem,
				metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Codes -3 and -1 both store the text. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
		}
	}
}
