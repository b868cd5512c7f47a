package com.fenmeTia.qrbdgfhxhzfdg;

final class DefaultTrackInfoRunnable implements Runnable
{

	final Audio320466	owner;
	final AudioItem		item;

	DefaultTrackInfoRunnable(Audio320466 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description and clears the other fields.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio320466.access$5100(owner);

		Audio320466.access$5300(owner);

		owner.trackInfoTitle =       item.title;
		owner.trackInfoArtist =      "";
		owner.trackInfoAlbum =       "";
		owner.trackInfoYear =        "";
		owner.trackInfoShoutcast =   "";
		owner.trackInfoDescription = item.description;

		Audio320466.access$4900(owner);

		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
