/*
 * Passes one item's track info result to showTrackInfo on an Audio319020 instance, and keeps the
 * error html in lastBadHtml for codes -3 and -1 only.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319020MetadataListener implements TrackInfoListener {

   final Audio319020 owner;
   final AudioItem audioItem;

   Audio319020MetadataListener(Audio319020 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata result) {
      // A null result is forwarded unchanged.
      this.owner.showTrackInfo(this.audioItem, result);
   }

   @Override
   public final void onError(String html, int code) {
       // Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped.
       if (code == -3 || code == -1) {
           this.owner.lastBadHtml = html;
       }
   }
}
