package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * Bound to one activity and one item. Metadata results are forwarded together with that item.
 */
final class Audio320446$16
    implements StreamMetadataTask.DownloadListener {
  Audio320446$16(Audio320446 audio320446, AudioItem audioitem) {
    super();
    audio = audio320446;
    item = audioitem;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata trackmetadata) {
    // Passes the activity, this listener's item and the downloaded metadata on to Audio320446.
    Audio320446.access$3100(audio, item, trackmetadata);
  }

  @Override
  public final void onDownloadStatus(String s, int i) {
    // Only these two status codes record the url
    if (i == -3 || i == -1) {
      audio.lastUrl = s;
    }
  }
  final Audio320446 audio;
  final AudioItem item;
}
