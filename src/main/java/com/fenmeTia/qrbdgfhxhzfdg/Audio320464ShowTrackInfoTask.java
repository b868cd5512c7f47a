/*
 * Runnable that swaps dialog 3 for dialog 2 on an Audio320464 activity using one AudioItem and no
 * lookup result. It must run on the activity's UI thread because it calls removeDialog and
 * showDialog directly.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// shows only the playlist entry's own title and description
final class Audio320464ShowTrackInfoTask implements Runnable {
    
    final Audio320464 owner;
    final AudioItem item;
    
    Audio320464ShowTrackInfoTask(Audio320464 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Every field is set before showDialog(2), so details from an earlier track don't show.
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
