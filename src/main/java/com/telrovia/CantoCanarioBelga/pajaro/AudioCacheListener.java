package com.telrovia.CantoCanarioBelga.pajaro;

/**
 * Implemented by AudioCacheService; holds the listener type through which an AudioCacheMap reports
 * status changes.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void statusChanged(String key, CacheItem.CacheState status);
    }
}
