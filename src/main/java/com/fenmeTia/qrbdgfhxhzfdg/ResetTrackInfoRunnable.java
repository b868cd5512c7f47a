package com.fenmeTia.qrbdgfhxhzfdg;

final class ResetTrackInfoRunnable implements Runnable {
    ResetTrackInfoRunnable(Audio320418 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only the item's title and description. All other fields are
     * blanked.
     */
    @Override
    public final void run() {
        audio.removeDialog(3); // waiting for track info

        audio.clearTrackInfo();

        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle     = item.title;
        audio.trackInfoArtist    = "";
        audio.trackInfoAlbum     = "";
        audio.trackInfoYear      = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription  = item.description;

        // Fields must be set before this call, or the views keep cleared values.
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.showDialog(2); // track info
    }

    final Audio320418 audio;

    final AudioItem item;
}
