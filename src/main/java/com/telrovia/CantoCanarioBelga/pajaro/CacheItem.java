package com.telrovia.CantoCanarioBelga.pajaro;

/**
 * One entry of an AudioCacheMap: the cached file's name, its state, whether the download is kept,
 * and its priority.
 */
public class CacheItem {

    /**
     * What is happening to a cached item, from queuing and downloading to playback.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The file's name inside the cache directory, "" when there is none. */
    public String filename = "";
    public CacheState state = CacheState.NONE;
    /** Downloaded and kept: the cache never evicts a pinned item. */
    public boolean pinned;
    public int priority;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
