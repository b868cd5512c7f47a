/*
 * Same routing as Audio320442MetadataListener but for Audio320444: onTrackInfo passes the bound
 * item and metadata to showTrackInfo, and onError may store the html in lastHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320444MetadataListener
	implements TrackInfoListener
{
	final Audio320444 owner;
	final AudioItem item;
	
	Audio320444MetadataListener(Audio320444 activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	
	/**
	 * Keeps the html only for statuses -3 and -1. Every other status is ignored.
	 */
	@Override
	public final void onError(String html, int status)
	{
		if ((status == -3) || (status == -1))
		{
			owner.lastHtml = html;
		}
	}
}
