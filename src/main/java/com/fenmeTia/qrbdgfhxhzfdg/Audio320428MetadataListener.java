package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one item. Track results are shown for that item.
 */
final class Audio320428MetadataListener implements TrackInfoListener
{
	final Audio320428 this$0;
	final AudioItem val$item;

	Audio320428MetadataListener(Audio320428 audio320428, AudioItem audioitem)
	{
		this$0 = audio320428;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackresult)
	{
		this$0.showTrackInfo(val$item, trackresult);
	}

	@Override
	public final void onError(String html, int errorType)
	{
		// Only error types -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// dropped.
		if(errorType == -3 || errorType == -1)
			this$0.lastBadHtml = html;
	}
}
