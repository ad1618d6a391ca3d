package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a track lives, whether it is
 * available, and the track's cache or playback status.
 */
public class CacheItem {

    /**
     * Cache states (QUEUED to ERROR) and playback states (PLAYING to STOPPED) share one field;
     * NONE is the default.
     */
    public enum Status {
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

    /** True while the downloaded file is known to be in the cache. */
    public boolean available;
    public Status status = Status.NONE;
    /** The name of the cached file, the last segment of path. */
    public String fileName = "";
    public String path = "";
    public int size;

    public CacheItem() {
    }

    /**
     * Copies every field; they are Strings and primitives, so the copy shares nothing mutable.
     */
    CacheItem(CacheItem other) {
        this.available = other.available;
        this.status = other.status;
        this.fileName = other.fileName;
        this.path = other.path;
        this.size = other.size;
    }

    /**
     * Returns a new instance on each call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
