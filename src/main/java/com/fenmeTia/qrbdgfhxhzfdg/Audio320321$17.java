package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320321$17 implements TrackInfoListener
{
	final Audio320321 audio;
	final AudioItem item;

	Audio320321$17(Audio320321 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	/**
	 * Swaps dialog 3 for dialog 2. A null trackinfo blanks artist, album and genre so an earlier
	 * track's values do not linger.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio320321.access$5100(audio);
		audio.dialogTitle = item.title;
		if (trackinfo != null)
		{
			audio.dialogArtist = trackinfo.artist;
			audio.dialogAlbum = trackinfo.album;
			audio.dialogGenre = trackinfo.genre;
		} else
		{
			audio.dialogArtist = "";
			audio.dialogAlbum = "";
			audio.dialogGenre = "";
		}
		audio.dialogNote = "";
		audio.dialogDescription = item.description;
		Audio320321.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio320321.access$5300(audio);
		audio.showDialog(2);
	}
}
