/*
 * Callback pair through which a finished TrackInfoTask reports. Only onTrackInfo must be
 * implemented, since onError defaults to doing nothing.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Hears what a TrackInfoTask fetched, on the UI thread. A failed fetch calls onError first, then
 * onTrackInfo with TrackMetadata.empty(), so the waiting dialog always gets an answer.
 */
public interface TrackInfoListener {
	/**
	 * On a failed fetch, info is the shared TrackMetadata.empty() instance.
	 */
	void onTrackInfo(TrackMetadata info);

	/**
	 * A failed fetch of the address html (null for an asset). code is -1 when the server answered
	 * with something that is no status page, -2 when nothing could be read and -3 when the server
	 * answered with an error page. Activities keep html as lastBadHtml for -1 and -3, so that
	 * stream is not asked again.
	 */
	default void onError(String html, int code) {
	}
}
