package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319020TrackInfoListener implements TrackInfoListener {

   final Audio319020 this$0;
   final AudioItem val$a;

   Audio319020TrackInfoListener(Audio319020 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata info) {
      // Dialog 3 is removed before dialog 2 is shown. If info is null, artist, album and year
      // become empty strings; title and description always come from val$a.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
