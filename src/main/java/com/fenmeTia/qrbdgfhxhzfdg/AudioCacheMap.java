/*
 * Holds the audio cache as a HashMap from key to CacheItem, guarded by the object's monitor. Reads
 * of a missing key get CacheItem.empty() and add nothing. Every setter goes through item(), which
 * creates the entry on first use. setStatus tells the listener outside the lock, and only when the
 * state really changes. writeToParcel and CREATOR share one field order, which is also the layout
 * of the file that AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to CacheItem. Setters add a missing entry. A status
 * change is reported to the listener. It travels by parcel to AudioCacheSaver and back from
 * AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private ChangeListener listener;

    public AudioCacheMap() {
    }

    /**
     * The caller must hold the monitor. Every caller is synchronized except CREATOR, which works
     * on a map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        // A missing key yields CacheItem.empty() rather than null, so getStatus and getPath read
        // its fields directly, and the map is left unchanged.
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.saved);
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getTempPath(String key) {
        // Not synchronized itself, since getPath takes the lock. A null path gives "null.tmp" by
        // string concatenation.
        return getPath(key) + ".tmp";
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fenmeTia.qrbdgfhxhzfdg/cache/audio").getPath();
    }

    /**
     * The file name is the MD5 of the URI, keeping the extension of its last path segment.
     */
    @Override
    public String generatePath(String key) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            // %032x pads with leading zeros, so the name is always 32 hex digits, and
            // BigInteger(1, ...) reads the digest as positive.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the key's hash code in hex, at most 8 digits.
            name = Integer.toHexString(key.hashCode());
        }
        String segment = Uri.parse(key).getLastPathSegment();
        // A null segment or dot <= 0 adds no extension, so ".mp3" alone adds nothing, while a URI
        // ending in /show/ep1.mp3 gives the 32 digits plus ".mp3".
        int dot = (segment != null ? segment.lastIndexOf('.') : -1);
        if (dot > 0)
            name += segment.substring(dot);
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // The two updates take the lock separately, so a reader can see the new progress with the
        // old status in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Setting the same state again changes nothing for the listener.
            changed = item.state != status;
            item.state = status;
        }
        // The listener is read once into a local so the test and the call see the same one. The
        // call is made outside the lock, so the listener may call back into the map.
        ChangeListener l = listener;
        if (changed && l != null)
            l.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then for each entry the key, path, saved as 0 or 1, state by name
        // and progress. CREATOR reads in exactly this order, so the two must change together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.saved ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                // A key repeated in the data reuses its entry, so the later values win.
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.saved = source.readInt() != 0;
                // valueOf throws for a name that is not a CacheState, which AudioCacheLoader
                // reports as ERROR.
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
