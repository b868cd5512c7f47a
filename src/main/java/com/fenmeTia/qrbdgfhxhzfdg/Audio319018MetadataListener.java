/*
 * Forwards one item's track info result to showTrackInfo on an Audio319018 instance, and stores
 * the error text in lastBadHtml for codes -1 and -3 only.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319018MetadataListener implements
        TrackInfoListener
{
	final Audio319018 outer;
    final AudioItem item;

    Audio319018MetadataListener(Audio319018 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackresult) {
        // A null result is passed on unchanged.
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -1 and -3 keep the text in lastBadHtml; other codes are dropped.
        if (code == -1 || code == -3) {
            outer.lastBadHtml = html;
        }
    }
}
