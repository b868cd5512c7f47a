/*
 * Forwards a lookup outcome to Audio320458. A result, which may be null, is passed with the held
 * item to showTrackInfo, and onError writes the warning string into the owner's lastBadHtml for
 * the codes tested below.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320458MetadataListener implements TrackInfoListener
{
	Audio320458MetadataListener(final Audio320458 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	final Audio320458 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackMetadata trackresult) {
		this.activity.showTrackInfo(this.item, trackresult);
	}
	@Override
	public final void onError(String warnstring, int statuscode) {
		// Only codes -3 and -1 are recorded. Other error codes are ignored.
		if (statuscode != -3 && statuscode != -1) {
			return;
		}
		this.activity.lastBadHtml = warnstring;
	}
}
