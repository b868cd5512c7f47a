package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoCallback
    implements TrackInfoListener
{

    TrackInfoCallback(Audio320282 audio320282, AudioItem audioitem)
    {
        owner = audio320282;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. A null trackinfo blanks artist, album and year, but dialog 2
        // still shows with the item's title and description.
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if(trackinfo == null)
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are assigned before this call and showDialog(2), so both see this track's values.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resumeServiceIfPlaying();
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio320282 owner;
}
