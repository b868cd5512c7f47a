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
	public final void onError(String sFile, int checksumMismatch) {
		// Only codes -3 and -1 record the failed file. Every other code is ignored.
		if ((checksumMismatch == -3) || (checksumMismatch == -1)) {
			owner.lastBadHtml = sFile;
		}
	}
}
