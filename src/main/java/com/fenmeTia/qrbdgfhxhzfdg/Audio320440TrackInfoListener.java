/*
 * Success callback for a track info fetch on one item. It closes dialog 3 on the owner, copies the
 * item's title and description plus any fetched artist, album and year into the owner's fields,
 * and shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/* package */final class Audio320440TrackInfoListener implements TrackInfoListener {
    final Audio320440 audio;
    final AudioItem item;

    Audio320440TrackInfoListener(Audio320440 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.fenmeTia.qrbdgfhxhzfdg.TrackInfoListener
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed before dialog 2 is shown. Null info leaves artist, album and year
        // empty, while title and description still come from the item.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path, whatever info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
