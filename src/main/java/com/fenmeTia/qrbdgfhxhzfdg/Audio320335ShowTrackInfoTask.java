/*
 * Removes dialog 3 and shows dialog 2 for an Audio320335 track with no lookup result, taking title
 * and description from the item and blanking the rest, the same state Audio320335TrackInfoListener
 * sets for null.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320335ShowTrackInfoTask implements Runnable {

    Audio320335ShowTrackInfoTask(Audio320335 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio320335 owner;
    final AudioItem item;
}
