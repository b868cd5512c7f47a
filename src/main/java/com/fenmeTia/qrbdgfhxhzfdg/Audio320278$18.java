package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320278$18
  implements Runnable
{
  final Audio320278 owner;
  final AudioItem track;

  Audio320278$18(Audio320278 audio, AudioItem item)
  {
    this.owner = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    // Shows the track's own title and description with no looked-up fields.
    this.owner.removeDialog(3);
    Audio320278.resetTrackInfo(this.owner);
    // Here the dialog is prepared before the fields are set, unlike the listener that has
    // looked-up info.
    Audio320278.prepareTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    Audio320278.populateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
