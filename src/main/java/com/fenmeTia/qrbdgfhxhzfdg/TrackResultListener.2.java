package com.fenmeTia.qrbdgfhxhzfdg;

final class TrackResultListener implements ResultListener {
    TrackResultListener(Audio320418 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the failing HTML in audio.lastBadHtml. Every other code is
     * ignored.
     */
    @Override
    public final void onFailure(String badHtml, int resultCode) {
        switch (resultCode) {
        case -3: // fall through
        case -1:
            audio.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }

    final Audio320418 audio;

    final AudioItem item;
}
