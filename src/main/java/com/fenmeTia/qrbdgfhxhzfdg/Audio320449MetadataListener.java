/*
 * Forwards track metadata for the one AudioItem given at construction to
 * Audio320449.showTrackInfo. On error, it may keep the given content in the owner's lastBad7Html.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320449MetadataListener implements TrackInfoListener {
    final Audio320449 owner;
    final AudioItem item;

    Audio320449MetadataListener(Audio320449 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
	@Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
	    owner.showTrackInfo(item, trackMetadata);
	}

    @Override
    public final void onError(final String content, final int errorCode) {
        // Only codes -3 and -1 keep the content in lastBad7Html. Other codes are ignored.
        switch(errorCode) {
	        case -3:
	        case -1:
                // A later error with either code overwrites the stored content. The switch has no
                // further cases, so nothing else runs.
                owner.lastBad7Html = content;
        }
	}
}
