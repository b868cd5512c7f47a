/*
 * Runnable that replaces Audio320319's progress dialog 3 with track-info dialog 2 for an item
 * whose metadata could not be fetched. Every shared field is written before showDialog, so nothing
 * from an earlier track leaks into the dialog, and showingTrackInfo marks the dialog as open.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320319ShowTrackInfoTask implements Runnable {
    final Audio320319 audio;
    final AudioItem   item;
    
    Audio320319ShowTrackInfoTask(Audio320319 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void run() {
      audio.removeDialog(3);
      audio.trackInfoTitle = item.title;
      // Opens the same dialog as a track-info result, but only the item's title and description
      // are filled.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
  }
