package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Forwards one item's download result to the activity. Only messages with code -3 or -1 are kept
 * as the last message.
 */
final class AudioResultListener implements Downloader.ResultListener {
    final Audio320433 outer;
    final AudioItem item;

    AudioResultListener(Audio320433 audio320433, AudioItem audioItem) {
        outer = audio320433;

        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        outer.onTrackResult(item, trackResult);
    }

    @Override
    public final void onMessage(String msg, int code) {
        if (code == -3 || code == -1) {
            outer.lastMessage = msg;
        }
    }
}
