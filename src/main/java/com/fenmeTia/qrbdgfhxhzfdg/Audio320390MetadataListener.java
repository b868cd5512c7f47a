package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390MetadataListener implements TrackInfoListener {
	final AudioItem val$a;
	final Audio320390 this$0;
	
	Audio320390MetadataListener(Audio320390 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$a = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackresult)
	{
		this$0.showTrackInfoAndDialog(val$a, trackresult);
	}

	@Override
	public final void onError(String html, int ballType)
	{
		// Only error types -3 and -1 keep the HTML in lastBadHtml. Any other type leaves it
		// unchanged.
		if (ballType == -3 || ballType == -1)
			this$0.lastBadHtml = html;
	}
}
