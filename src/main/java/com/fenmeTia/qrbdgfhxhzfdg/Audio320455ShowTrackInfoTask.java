/*
 * Removes the owner's dialog 3 and writes the held item's title and description into the owner's
 * track fields, with every other field blanked. It then sets showingTrackInfo and shows dialog 2,
 * so the fields are filled before the dialog opens.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the track info with only the title and description, and all other fields blank.
 */
final class Audio320455ShowTrackInfoTask
	implements Runnable
{
	final Audio320455 outer;
	final AudioItem item;

	Audio320455ShowTrackInfoTask(Audio320455 owner, AudioItem item)
	{
		outer = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
