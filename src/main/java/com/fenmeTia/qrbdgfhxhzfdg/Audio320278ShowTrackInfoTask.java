/*
 * Runnable that opens Audio320278's dialog 2 for one track without a lookup result. It closes
 * dialog 3, sets every trackInfo field, marks showingTrackInfo and calls showDialog(2) last, so
 * the dialog opens on the new values.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320278ShowTrackInfoTask
  implements Runnable
{
  final Audio320278 owner;
  final AudioItem track;

  Audio320278ShowTrackInfoTask(Audio320278 audio, AudioItem item)
  {
    this.owner = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    // Shows the track's own title and description with no looked-up fields.
    this.owner.removeDialog(3);
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
