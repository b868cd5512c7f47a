/*
 * Ties one AudioItem to track-info callbacks on an Audio320299. Results go with that item to
 * showTrackInfo, and errors at most update lastBadHtml without showing anything.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Listener for the download result of an audio item.
final class Audio320299MetadataListener implements TrackInfoListener
{
	final Audio320299 activity;

	Audio320299MetadataListener(Audio320299 activity_, AudioItem audioItem)
	{
		activity = activity_;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result)
	{
		activity.showTrackInfo(item, result);
	}

    @Override
    public final void onError(String text, int errorType)
    {
        // Only error types -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (errorType == -3 ||
                errorType == -1)
            activity.lastBadHtml = text;
    }

	/**
	 * The item the lookup was started for, passed back unchanged with each result.
	 */
	final AudioItem item;
}
