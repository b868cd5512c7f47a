package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319020MetadataListener implements TrackInfoListener {

   final Audio319020 this$0;
   final AudioItem val$a;

   Audio319020MetadataListener(Audio319020 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata result) {
      this.this$0.showTrackInfo(this.val$a, result);
   }

   @Override
   public final void onError(String html, int code) {
       // Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped.
       if (code == -3 || code == -1) {
           this.this$0.lastBadHtml = html;
       }
   }
}
