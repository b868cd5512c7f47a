/*
 * Runnable that removes dialog 3 and fills the owner's track fields from the bound AudioItem,
 * leaving artist, album, year and shoutcast empty. It then shows dialog 2.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

// Shows the track info dialog without any track details.

final class Audio319033ShowTrackInfoTask
    implements Runnable {
        final Audio319033 audio;
        final AudioItem item;
@Override
public final void run() {
audio.removeDialog(3);
        audio.trackTitle = item.title;
        // Every detail field is blanked, whatever the track holds.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
        // requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        return;
        }

        Audio319033ShowTrackInfoTask(Audio319033 audio033, AudioItem audioitem) {
audio = audio033;
        item = audioitem;
        }
        }
