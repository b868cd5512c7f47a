package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one AudioItem; shows dialog 2 with the fetched info once dialog 3 is removed.
 */
final class Audio320288TrackInfoListener implements TrackInfoListener {
		@Override
        public final void onTrackInfo(TrackMetadata trackinfo) {
            this$0.removeDialog(3);
            this$0.trackInfoTitle = val$a.title;
             // A null trackinfo sets empty strings, so values from an earlier item are not shown.
             if (trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
             } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
             }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$a.description;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        final Audio320288 this$0;
        final AudioItem val$a;

         Audio320288TrackInfoListener(Audio320288 audio320288, AudioItem audioitem) {
            this$0 = audio320288;
            val$a = audioitem;
        }
    }
