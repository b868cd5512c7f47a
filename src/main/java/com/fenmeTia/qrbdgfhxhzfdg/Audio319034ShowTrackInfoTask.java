/*
 * Runnable bound to one owner and one item. When run, it swaps the owner's dialog 3 for dialog 2
 * after loading the owner's track info fields from the item alone.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio319034ShowTrackInfoTask
  implements Runnable
{
  final Audio319034 owner;
  final AudioItem item;

  Audio319034ShowTrackInfoTask(Audio319034 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Only the item's own title and description are known here. All other fields are blanked so
    // nothing carries over from a previous track.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The flag is set before showDialog(2), so it is already true when dialog 2 opens.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
