/*
 * Finishes a successful track-info lookup for one item on an Audio320299. The title and
 * description come from the item, artist, album and year come from the result, and shoutcast is
 * cleared.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Shows the track info dialog once track info has been received.
final class Audio320299TrackInfoListener implements TrackInfoListener
{
	Audio320299TrackInfoListener(Audio320299 activity_, AudioItem item_)
	{
		activity = activity_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info)
	{
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        activity.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty strings so the dialog never shows
		// values from an earlier track.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on both branches, so this path never shows a shoutcast value.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// This is set before showDialog(2), so onPrepareDialog fills the dialog's views.
		activity.showingTrackInfo = true;

        activity.showDialog(2);
	}

    final Audio320299 activity;

    /**
     * Supplies the title and description; it must be non-null because it is read without a check.
     */
    private final AudioItem item;
}
