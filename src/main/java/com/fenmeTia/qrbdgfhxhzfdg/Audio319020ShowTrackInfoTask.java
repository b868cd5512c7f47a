package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319020ShowTrackInfoTask implements Runnable {

   final Audio319020 this$0;
   final AudioItem val$a;

   Audio319020ShowTrackInfoTask(Audio319020 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      // Sets the same fields as the info callback but leaves artist, album and year always empty.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
