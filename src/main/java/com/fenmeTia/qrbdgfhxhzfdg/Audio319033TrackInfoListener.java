/*
 * Writes a metadata result for one bound AudioItem into the owner's track fields and shows dialog
 * 2 once dialog 3 is removed. Title and description always come from the item, and artist, album
 * and year come from a non-null result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Shows the track info dialog once the track info is available.
final class Audio319033TrackInfoListener
        implements TrackInfoListener {
    final Audio319033 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        audio.removeDialog(3);
        audio.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The Shoutcast field is always blank for a track.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // All fields are set before the flag and showDialog(2), so the dialog request sees the
        // complete set.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio319033TrackInfoListener(Audio319033 audio033, AudioItem audioitem) {
        audio = audio033;
        item = audioitem;
    }
}
