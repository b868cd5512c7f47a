/*
 * TrackInfoListener that binds one AudioItem to its owner. A result is passed, together with that
 * item, to owner.showTrackInfoDialog, and an error may leave its text in owner.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320362MetadataListener implements TrackInfoListener {
	final AudioItem item;
	final Audio320362 owner;

	Audio320362MetadataListener( Audio320362 activity, AudioItem audioitem ) {
		this.owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackMetadata metadata ) {
		this.owner.showTrackInfoDialog( item, metadata );
	}

	@Override
	public final void onError( String html, int code ) {
		// Only codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
		switch( code ) {
		case -3: 
		case -1: 
			break;

		default:
			return;
		}
		owner.lastBadHtml = html;
	}
}
