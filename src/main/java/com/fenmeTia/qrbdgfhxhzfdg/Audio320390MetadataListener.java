/*
 * Remembers one AudioItem so that the lookup result can be handed, together with that item, to
 * Audio320390.showTrackInfoAndDialog. The error callback changes nothing on the activity except
 * lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390MetadataListener implements TrackInfoListener {
	final AudioItem audioItem;
	final Audio320390 owner;
	
	Audio320390MetadataListener(Audio320390 activity, AudioItem item)
	{
		super();
		owner = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackresult)
	{
		owner.showTrackInfoAndDialog(audioItem, trackresult);
	}

	@Override
	public final void onError(String html, int errorType)
	{
		// Only error types -3 and -1 keep the HTML in lastBadHtml. Any other type leaves it
		// unchanged.
		if (errorType == -3 || errorType == -1)
			owner.lastBadHtml = html;
	}
}
