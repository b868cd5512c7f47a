package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Shows dialog 2 for the item with only its own title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio320288ShowTrackInfoTask implements Runnable {
            @Override
            public final void run() {
                this$0.removeDialog(3);
                this$0.trackInfoTitle = val$a.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$a.description;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
            }

            final Audio320288 this$0;
            final AudioItem val$a;

            Audio320288ShowTrackInfoTask(Audio320288 audio320288, AudioItem audioitem) {
                this$0 = audio320288;
                val$a = audioitem;
            }
        }
