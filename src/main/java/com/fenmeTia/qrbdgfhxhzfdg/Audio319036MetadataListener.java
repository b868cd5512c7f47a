/*
 * Links a metadata lookup for one item to its player. A result, even null, goes unchanged to the
 * player's showTrackInfo with the stored item; onError writes at most mLastBad7Html and never
 * opens a dialog or toast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319036MetadataListener implements TrackInfoListener {
	final Audio319036 owner;
	final AudioItem item;
	
	
	Audio319036MetadataListener(Audio319036 aplayer, AudioItem aitem) {
		owner = aplayer;
		item = aitem;
	}
	
	
	@Override public final void onTrackInfo(TrackMetadata result) {
		Audio319036MetadataListener.this.owner.showTrackInfo(item, result);
	}
	
	
	@Override public final void onError(String errorMessage, int errorCode) {
		switch (errorCode) {
		// Only error codes -3 and -1 store the message on the player. All other codes are ignored.
		case -3:
		case -1: owner.mLastBad7Html = errorMessage; break;
		default: return;
		}
	}
}
