package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Routes a download result to the track info display.
 */
final class AudioListActivity$16 implements Downloader.ResultListener {
	final AudioListActivity owner;
	final AudioItem item;
	
	AudioListActivity$16(AudioListActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {

        AudioListActivity.showTrackInfo(this.owner, this.item, result);

	}

	@Override
	public final void onError(String message, int responseCode) {

		// Only codes -3 and -1 keep the message. Other errors are dropped.
		if ((responseCode == -3) || (responseCode == -1))
			this.owner.lastBadHtml = message;

	}

}
