/*
 * Bridges a metadata lookup back to an Audio320319 screen. Any result, even null, goes straight to
 * its showTrackInfo with the item the lookup was made for. An error keeps its message in
 * lastErrorHtml only for response codes -3 and -1.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320319MetadataListener implements TrackInfoListener {
    final Audio320319 audio;
    final AudioItem   item;
    
    Audio320319MetadataListener(Audio320319 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata result) {
      audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String errorMessage, int responseCode) {
      // Only response codes -3 and -1 keep the message. Any other error is dropped.
      switch (responseCode) {
        case -3:
        case -1:
          audio.lastErrorHtml = errorMessage;
          break;
      }
    }
  }
