package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319030$17 implements TrackInfoListener {

    Audio319030$17(Audio319030 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and the shoutcast field is always cleared.
        owner.removeDialog(3);
        Audio319030.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null trackinfo leaves empty strings rather than nulls, so these fields are never null.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio319030.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio319030.access$5300(owner);
        owner.showDialog(2);
    }

    final Audio319030 owner;
    final AudioItem item;
}
