package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackResultListener implements TrackRequest.ResultListener
{

	final Audio320466	owner;
	final AudioItem		item;

	TrackResultListener(Audio320466 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		Audio320466.access$3100(owner, item, result);
	}

	@Override
	public final void onError(String html, int errcode)
	{
		// Only errors -1 and -3 keep the returned HTML on the owner; other codes are ignored.
		if (errcode == -1 || errcode == -3)
		{
			owner.lastBadHtml = html;
		}
	}
}
