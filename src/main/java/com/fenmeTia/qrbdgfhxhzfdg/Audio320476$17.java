package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320476$17
  implements TrackInfoListener
{
  final Audio320476 audio;
  final AudioItem item;
  
  Audio320476$17(Audio320476 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
	// Dialog 3 is removed before dialog 2 is shown.
	audio.removeDialog(3);
	Audio320476.access$5100(audio);
	audio.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    }
    else
    {
        // The fields are blanked so that dialog 2 shows no values left over from an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio320476.access$4900(audio);
    audio.showingTrackInfo = true;
    Audio320476.access$5300(audio);
    // All the trackInfo fields must be set before this call, because dialog 2 is shown from them.
    audio.showDialog(2);
  }
}
