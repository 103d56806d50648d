package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

/**
 * One entry of an {@link AudioCacheMap}: the name of the file that holds the download, whether it
 * has been downloaded, and the status and progress of its download.
 */
public class CacheItem {

    /** The states that a cache entry passes through. */
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /** The file name in the cache directory; empty while none is reserved. */
    public String fileName = "";

    /** True once the file has been downloaded. */
    public boolean downloaded;

    /**
     * A new entry starts READY with progress 0. Only the map's setters change these, and only
     * setItemStatus and setItemStatusAndProgress notify.
     */
    public CacheStatus status = CacheStatus.READY;

    public int progress;

    /**
     * @return A new entry with no file, not downloaded and READY
     */
    public static CacheItem empty() {
        // Each call makes a new object, so a caller that changes it affects no map and no other
        // caller.
        return new CacheItem();
    }
}
