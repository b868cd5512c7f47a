/*
 * Forwards a track info request for one AudioItem to Audio320476: each result goes to
 * showTrackInfo together with the item, and for error codes -3 and -1 the HTML is kept in
 * mLastBad7Html.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320476MetadataListener implements TrackInfoListener {
  final Audio320476 audio;
  final AudioItem item;
  
  Audio320476MetadataListener(Audio320476 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
	  // Each result is passed on together with the item this listener was created for.
	  audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. Any other error code is ignored.
    if ((code == -3) || (code == -1)) {
    	audio.mLastBad7Html = html;
    }
  }
}
