/*
 * Runnable that opens Audio320288's track-info dialog from the AudioItem alone. It drops dialog 3,
 * writes all six display fields and the showing flag on the owner, then shows dialog 2. It calls
 * dialog methods, so it has to run on the main thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 for the item with only its own title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio320288ShowTrackInfoTask implements Runnable {
            @Override
            public final void run() {
                owner.removeDialog(3);
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                // Set together with the fields above, before showDialog(2), so the dialog opens on
                // this item's values.
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }

            final Audio320288 owner;
            final AudioItem item;

            Audio320288ShowTrackInfoTask(Audio320288 activity, AudioItem audioitem) {
                owner = activity;
                item = audioitem;
            }
        }
