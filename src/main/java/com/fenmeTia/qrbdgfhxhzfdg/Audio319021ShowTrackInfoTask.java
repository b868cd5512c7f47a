/*
 * Shows the owning Audio319021's track info dialog for an item whose tags aren't available. It
 * removes waiting dialog 3, fills only title and description, and blanks the other fields so an
 * earlier track's values don't remain, then opens dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319021ShowTrackInfoTask implements Runnable {

  final Audio319021 owner;
  final AudioItem item;
  
  Audio319021ShowTrackInfoTask(Audio319021 _owner, AudioItem _item) {
    this.owner = _owner;
    this.item = _item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
