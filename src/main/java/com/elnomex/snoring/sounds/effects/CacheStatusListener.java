package com.elnomex.snoring.sounds.effects;

/**
 * Takes changes to the items of a cache.
 */
public interface CacheStatusListener {
    void setSize(String name, int byteSize);

    void setState(String name, CacheItem.Status state);

    void setCached(String name, boolean pinned);

    /**
     * Size and state in one call, instead of separate setSize and setState calls.
     */
    void setSizeAndState(String name, int byteSize, CacheItem.Status state);

    /**
     * Told of each item whose status changes.
     */
    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
