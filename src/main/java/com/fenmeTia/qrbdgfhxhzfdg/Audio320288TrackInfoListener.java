/*
 * Completion callback for a track-info load on Audio320288. onTrackInfo fills the owner's display
 * fields: title and description from the bound item, and artist, album and year from the loaded
 * result. It then shows dialog 2. It writes to the owner directly and keeps nothing itself.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one AudioItem; shows dialog 2 with the fetched info once dialog 3 is removed.
 */
final class Audio320288TrackInfoListener implements TrackInfoListener {
		@Override
        public final void onTrackInfo(TrackMetadata trackinfo) {
            owner.removeDialog(3);
            owner.trackInfoTitle = item.title;
             // A null trackinfo sets empty strings, so values from an earlier item are not shown.
             if (trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
             } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
             }
            // Always emptied here, so stream status from an earlier live item does not carry into
            // this dialog.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final Audio320288 owner;
        final AudioItem item;

         Audio320288TrackInfoListener(Audio320288 activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }
    }
