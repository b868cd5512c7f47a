package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * An activity's observer of the cache's status changes while it is bound to AudioCacheService.
 */
public interface CacheObserver extends AudioCache.ChangeListener {
}
