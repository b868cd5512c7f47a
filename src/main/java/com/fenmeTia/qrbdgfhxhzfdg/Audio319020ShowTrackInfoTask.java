/*
 * Runnable that removes dialog 3 on an Audio319020 instance, fills its track info fields from the
 * item's title and description with the rest blank, and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319020ShowTrackInfoTask implements Runnable {

   final Audio319020 owner;
   final AudioItem audioItem;

   Audio319020ShowTrackInfoTask(Audio319020 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Sets the same fields as the info callback but leaves artist, album and year always empty.
      this.owner.removeDialog(3);
      this.owner.trackInfoTitle = this.audioItem.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      // Shoutcast is blanked too.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;
      // The flag is set before showDialog(2).
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
