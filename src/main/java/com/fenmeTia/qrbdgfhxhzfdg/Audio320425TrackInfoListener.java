/*
 * Used as the receiver for one item's lookup; both fields are final, so a new listener is needed
 * for each item looked up.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Fills the owner's track-info fields from the loaded info, or blanks them when trackInfo is null,
 * then swaps dialog 3 for dialog 2. Title and description always come from the item.
 */
final class Audio320425TrackInfoListener implements TrackInfoListener
{
	final Audio320425 owner;

	final AudioItem item;

	Audio320425TrackInfoListener(Audio320425 audio, AudioItem audioItem)
	{
			owner = audio;
			item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			// The result's values are copied unchanged; a null field stays null.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared whether or not a result arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
