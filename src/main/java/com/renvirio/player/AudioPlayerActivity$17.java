package com.renvirio.player;

final class AudioPlayerActivity$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no track info, fields are blanked so values from an earlier track are not
        // displayed.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        // Set before updateTrackInfoButtons so the buttons reflect the shown state.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoButtons();
        owner.showDialog(2);
    }

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
