package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows the info dialog with only the item's title and description. Unlike the listener, this
 * refreshes the button text before setting trackInfoLoaded.
 */
final class AudioShowDialogRunnable implements Runnable {
    final Audio320433 outer;
    final AudioItem item;

    AudioShowDialogRunnable(Audio320433 audio320433, AudioItem audioItem) {
        outer = audio320433;

        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearFetchState();
        outer.setDownloadBtnText();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
