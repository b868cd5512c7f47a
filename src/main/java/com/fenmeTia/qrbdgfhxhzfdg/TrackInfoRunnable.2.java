package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Audio320282 audio320282, AudioItem audioitem)
    {
        owner = audio320282;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as TrackInfoCallback, with only title and description. Artist,
        // album, year and shoutcast stay empty.
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.resumeServiceIfPlaying();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio320282 owner;
}
