package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320476$16 implements Downloader.ResultListener {
  final Audio320476 audio;
  final AudioItem item;
  
  Audio320476$16(Audio320476 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
	  // Each result is passed on together with the item this listener was created for.
	  Audio320476.access$3100(audio, item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. Any other error code is ignored.
    if ((code == -3) || (code == -1)) {
    	audio.lastBadHtml = html;
    }
  }
}
