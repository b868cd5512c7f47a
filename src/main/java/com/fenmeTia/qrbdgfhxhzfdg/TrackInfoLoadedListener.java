package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Audio319021 owner;
  final AudioItem item;
  
  TrackInfoLoadedListener(Audio319021 _owner, AudioItem _item) {
    this.owner = _owner;
    this.item = _item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.unregisterShakeListener();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.showShakeToDismissToast();
    owner.showingTrackInfo = true;
    owner.registerShakeListener();
    owner.showDialog(2);
  }      
}
