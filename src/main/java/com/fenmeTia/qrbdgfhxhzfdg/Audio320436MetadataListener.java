/*
 * Receives the outcome of a track metadata request for one AudioItem on behalf of an Audio320436
 * activity. Successful results go to showTrackInfo, and some failures store their html in
 * owner.lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320436MetadataListener implements TrackInfoListener
{

	Audio320436MetadataListener( Audio320436 activity, AudioItem audioitem )
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackMetadata trackresult )
	{
		// Forwards the result together with the item this listener was created for.
		owner.showTrackInfo( item, trackresult );
	}

	@Override
	public final void onError( String badHtml, int errorCode )
	{
		// Only these error codes record the returned html.
		if ( errorCode != -3 && errorCode != -1 )
			return;
		// Other error codes leave lastBadHtml holding its earlier value.
		owner.lastBadHtml = badHtml;
	}

	/**
	 * Final, so every callback from this listener reaches the activity it was created with.
	 */
	final Audio320436 owner;

	final AudioItem item;
}
