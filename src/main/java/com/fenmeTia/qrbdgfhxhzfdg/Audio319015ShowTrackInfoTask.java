/*
 * Runnable that removes dialog 3 on an Audio319015 instance, fills its track info fields from the
 * item alone and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows track info using only the item's own title and description. Artist, album and year are
 * left blank.
 */
final class Audio319015ShowTrackInfoTask implements java.lang.Runnable {
    final Audio319015 activity;
    final AudioItem item;

    Audio319015ShowTrackInfoTask(Audio319015 activity, AudioItem audioitem) {
        this.activity=activity;
        this.item=audioitem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle=item.title;
        activity.trackInfoArtist="";
        activity.trackInfoAlbum="";
        activity.trackInfoYear="";
        // Shoutcast is blanked too, so no value from an earlier item remains.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
