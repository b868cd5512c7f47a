/*
 * Completes a track-info lookup for one item on Audio320319. It copies the item's title and
 * description, plus the metadata's artist, album and year when present, into the activity's
 * track-info fields, then opens dialog 2 in place of progress dialog 3. The stream field is always
 * cleared, because this path carries no stream statistics.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320319TrackInfoListener implements TrackInfoListener {
    final Audio320319 audio;
    final AudioItem   item;
    
    Audio320319TrackInfoListener(Audio320319 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
      audio.removeDialog(3);
      audio.trackInfoTitle = item.title;
      // A null trackInfo still opens the dialog, with artist, album and year left blank.
      if (trackInfo != null) {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum = trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
      } else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.showingTrackInfo = true;
      // All fields are set before showDialog(2) so the dialog shows the new values.
      audio.showDialog(2);
    }
  }
