/*
 * Turns a track-info result for one AudioItem into Audio320446's trackInfo fields, then opens
 * dialog id 2. Title and description always come from the item. Artist, album and year come from
 * the result when it is non-null and are emptied otherwise. The shoutcast field is always emptied.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320446TrackInfoListener
    implements TrackInfoListener {
  Audio320446TrackInfoListener(Audio320446 owner, AudioItem audioitem) {
    super();
    audio = owner;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackinfo) {
    // Dismisses dialog 3 before filling in the fields.
    audio.removeDialog(3);
    audio.trackInfoTitle = item.title;
    if (trackinfo != null) {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The flag is set before showDialog(2).
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  final Audio320446 audio;
  final AudioItem item;
}
