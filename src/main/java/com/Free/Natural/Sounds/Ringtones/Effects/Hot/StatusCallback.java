package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

/**
 * Told by an {@link AudioCacheMap} each time the status of one of its entries is set.
 */
public interface StatusCallback {
    /**
     * This is called after the map's lock is released, so it may call back into the map.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
