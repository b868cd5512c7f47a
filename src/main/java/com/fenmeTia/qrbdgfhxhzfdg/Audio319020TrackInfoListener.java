/*
 * Turns a tag lookup result for one audio item into the owner activity's track info dialog. The
 * owner's waiting dialog 3 is removed, its trackInfo fields are filled from the item and the
 * result, and dialog 2 is then shown.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319020TrackInfoListener implements TrackInfoListener {

   final Audio319020 owner;
   final AudioItem audioItem;

   Audio319020TrackInfoListener(Audio319020 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata info) {
      // Dialog 3 is removed before dialog 2 is shown. If info is null, artist, album and year
      // become empty strings; title and description always come from audioItem.
      this.owner.removeDialog(3);
      this.owner.trackInfoTitle = this.audioItem.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The shoutcast field is blanked on every path, so server lines from an earlier stream never
      // show with this item's tags.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
