/*
 * Runnable that shows the Audio320347 track-info dialog from the item alone. It removes dialog 3,
 * stops the refresh spin, fills the title and description from the item and blanks the rest, then
 * shows dialog 2 with showingTrackInfo set.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320347ShowTrackInfoTask implements Runnable {


    final AudioItem item;
    final Audio320347 owner;
    
    Audio320347ShowTrackInfoTask(final Audio320347 activity,
            final AudioItem inAudioItem) {
        owner = activity;
        item = inAudioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner. stopRefreshSpin();
        owner. trackInfoTitle = item. title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item. description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
