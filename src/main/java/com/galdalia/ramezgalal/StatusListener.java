package com.galdalia.ramezgalal;

/**
 * Told when a cached item's status changes.
 */
public interface StatusListener {
    /**
     * The key names the cached item whose status just changed.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
