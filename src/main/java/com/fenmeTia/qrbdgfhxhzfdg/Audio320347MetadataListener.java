/*
 * Callback for a stream metadata lookup of one AudioItem on the Audio320347 screen. A result goes
 * to owner.showTrackInfo together with the item captured at construction.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Only codes -3 and -1 store the HTML in lastBadHtml. Other codes leave the earlier value in
 * place.
 */
final class Audio320347MetadataListener implements TrackInfoListener
{
    final Audio320347 owner;
    final AudioItem item;

    Audio320347MetadataListener(final Audio320347 activity,
            final AudioItem inAudioItem) {
        owner = activity;
        item = inAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackResult) {
        // A null result is passed on as well; whatever handling it needs is left to showTrackInfo.
        owner.showTrackInfo(item, trackResult);
    }
    
    @Override
    public final void onError(final String html, final int httpStatusCode) {
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
