/*
 * Sends a lookup result for one AudioItem, null included, to the Audio320338 owner's
 * showTrackInfo, and records error text in the owner's lastStatusHtml for two response codes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320338MetadataListener implements TrackInfoListener {

	private final Audio320338 audio;
	private final AudioItem item;
	
	Audio320338MetadataListener(Audio320338 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see TrackInfoListener#onTrackInfo(TrackMetadata)
	 */
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	/* (non-Javadoc)
	 * @see TrackInfoListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String failMsg, int responseCode) {
		switch (responseCode) {
			// -3 falls through to -1, so both codes store failMsg as lastStatusHtml. Any other
			// response code is ignored.
			case -3 :
				 
			case -1 :
			 {
				// A later error with either code replaces the earlier text.
				audio.lastStatusHtml = failMsg;
				break;
			}
		}
	}
}
