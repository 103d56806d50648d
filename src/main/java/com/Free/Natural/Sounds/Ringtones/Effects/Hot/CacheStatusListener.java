package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

/**
 * Something that sets the state of cache entries by key.
 */
public interface CacheStatusListener {
    /**
     * The names and parameters match the setters of AudioCacheMap.
     */
    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);

    void setItemStatusAndProgress(String key, int progress, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean value);
}
