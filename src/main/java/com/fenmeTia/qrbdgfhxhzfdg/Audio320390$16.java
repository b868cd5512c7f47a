package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320390$16 implements Downloader.ResultListener {
	final AudioItem val$a;
	final Audio320390 this$0;
	
	Audio320390$16(Audio320390 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$a = item;
	}
	
	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio320390.access$3100(this$0, val$a, trackresult);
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
