/*
 * Writes one track lookup result into an Audio320466 activity's info fields, then shows dialog 2
 * in place of dialog 3. Artist, album and year come from the result, or are blanked when it is
 * null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320466TrackInfoListener implements TrackInfoListener
{

	final Audio320466	owner;
	final AudioItem		item;

	Audio320466TrackInfoListener(Audio320466 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result)
	{
		owner.removeDialog(3);

		// The title is the item's own in both branches.
		owner.trackInfoTitle = item.title;

		if (result != null)
		{
			owner.trackInfoArtist      = result.artist;
			owner.trackInfoAlbum       = result.album;
			owner.trackInfoYear        = result.year;
		}
		else
		{
			owner.trackInfoArtist      = "";
			owner.trackInfoAlbum       = "";
			owner.trackInfoYear        = "";
		}

		owner.trackInfoShoutcast =   "";
		owner.trackInfoDescription = item.description;


		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		

		owner.showDialog(2);
	}
}
