/*
 * Plain holder whose public fields callers read and write directly; empty() returns a fresh entry
 * with an empty path, not saved, state NONE and progress 0.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * One entry of the audio cache: where its file goes, whether that file is saved, its download or
 * playback state, and the playback progress kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public boolean saved;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
