package com.renvirio.player;

final class AudioPlayerActivity$18
    implements Runnable
{

    /**
     * Shows only the item's own title and description, with every other field blank.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Buttons update here before showingTrackInfo becomes true.
        owner.updateTrackInfoButtons();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
