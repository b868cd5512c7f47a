package com.fenmeTia.qrbdgfhxhzfdg;

final class Audio320408$18 implements Runnable
{
    final Audio320408 owner;
    final AudioItem item;
    
    Audio320408$18(Audio320408 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    /**
     * Fallback that shows dialog 2 with only the item's title and description. All other fields
     * are blank.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio320408.access$5100(owner);
        Audio320408.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio320408.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
