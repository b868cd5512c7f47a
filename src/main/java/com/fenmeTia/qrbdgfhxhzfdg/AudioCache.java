/*
 * Operations on an audio cache whose entries are keyed by a string such as a track's URI. It
 * offers queries of an entry's status, path and saved flag, file path helpers, and setters for
 * progress, status, path and saved flag. A ChangeListener receives the key and the new status when
 * a status changes.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * The audio cache, keyed by a track's URI: kept by AudioCacheMap and passed through by
 * AudioCacheService.
 */
public interface AudioCache {
    interface ChangeListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);
    void setListener(ChangeListener listener);
    boolean containsItem(String key);
    boolean isCached(String key);
    CacheItem.CacheState getStatus(String key);
    String getPath(String key);
    String getTempPath(String key);
    String getCacheDirectory();
    String generatePath(String key);
    void setProgress(String key, int progress);
    void setProgressAndStatus(String key, int progress, CacheItem.CacheState status);
    void setStatus(String key, CacheItem.CacheState status);
    void setPath(String key, String path);
    void setSaved(String key, boolean saved);
}
