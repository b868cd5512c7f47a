/*
 * Fills the Audio319018 track info fields for one item and shows dialog 2: title and description
 * come from the item, artist, album and year come from the result when it is not null, and
 * shoutcast is always blank.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// show info
final class Audio319018TrackInfoListener implements
        TrackInfoListener
{
	final Audio319018 outer;
    final AudioItem item;

    Audio319018TrackInfoListener(Audio319018 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // Null track info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            // A present result is copied as given, so nulls inside it stay null.
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled before showDialog(2), so the dialog shows this item's values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
