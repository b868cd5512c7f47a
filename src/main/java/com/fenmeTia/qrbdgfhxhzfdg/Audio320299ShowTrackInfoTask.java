/*
 * Runnable that swaps dialog 3 for dialog 2 on an Audio320299. It fills the track-info fields from
 * the item's title and description and blanks the rest.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Shows the track info dialog without any received track info.
final class Audio320299ShowTrackInfoTask implements Runnable
{
	/**
	 * This is the same as the track info listener, but with empty artist, album and year. Dialog 3
	 * is removed first.
	 */
	@Override
	public final void run()
    {
        activity.removeDialog(3);

        activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Raised only after every field is assigned, so all fields are current when dialog 2 is
		// requested.
		activity.showingTrackInfo = true;

        activity.showDialog(2);
	}

	Audio320299ShowTrackInfoTask(Audio320299 activity_, AudioItem item_)
	{
		activity = activity_;
		item = item_;
	}

    final Audio320299 activity;

    private final AudioItem item;
}
