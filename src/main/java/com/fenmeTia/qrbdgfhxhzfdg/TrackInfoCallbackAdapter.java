package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoCallbackAdapter implements StreamMetadataTask.DownloadListener
{
	final Audio320425 owner;
	final AudioItem item;

	TrackInfoCallbackAdapter(Audio320425 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataReceived(TrackMetadata trackMetadata)
	{
		Audio320425.access$3100(owner, item, trackMetadata);
	}

	@Override
	public final void onError(String string, int responseCode)
	{
		// Only response codes -3 and -1 keep the error text in owner.lastBadHtml; other errors are
		// dropped.
		if (responseCode == -3 || responseCode == -1)
			owner.lastBadHtml = string;
	}
}
