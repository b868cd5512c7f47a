/*
 * Callback for a metadata request in Audio320438. Results go to owner.showTrackInfo with the bound
 * item, and html from error codes -3 and -1 lands in owner.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one item, so the metadata is stored for that item only.
 */
final class Audio320438MetadataListener implements TrackInfoListener {
  final Audio320438 owner;
  final AudioItem item;
  Audio320438MetadataListener(Audio320438 _audio, AudioItem _item) {
    this.owner = _audio;
    this.item = _item;
  }


			@Override
			public final void onTrackInfo(TrackMetadata trackMetadata) {
				owner.showTrackInfo(this.item, trackMetadata);
			}

			@Override
			public final void onError(String badHtml, int errorCode) {
				// Only error codes -3 and -1 keep the message.
				switch (errorCode) {
				case -3 :
				case -1 :
					owner.lastBadHtml = badHtml;
					// Other codes match no case, so lastBadHtml keeps its earlier value.
					break;
				}
			}
        }
