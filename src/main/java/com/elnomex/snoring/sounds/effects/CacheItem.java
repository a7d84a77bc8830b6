package com.elnomex.snoring.sounds.effects;

/**
 * The cache's record of one remote track: its download status, whether a downloaded copy exists,
 * and where.
 */
public class CacheItem {
    /**
     * One shared instance: writing its public fields changes it for every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * One status for both sides: the download states the cache service sets and the playback
     * states the screen sets.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String fileName = "";
    public String path = "";
    public Status status = Status.NONE;
    public boolean downloaded;
    public int size;
    public int resumePosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
