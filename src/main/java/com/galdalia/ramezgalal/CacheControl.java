package com.galdalia.ramezgalal;

/**
 * What a bound client may do with the audio cache's items.
 */
public interface CacheControl {
    void setItemStatus(String key, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getItemPath(String key);

    /**
     * Takes a path, where the other methods take a key.
     */
    String getItemFileName(String path);

    void setItemDownloaded(String key, boolean flag);

    void setItemValue(String key, int value);

    void setItemValueAndStatus(String key, int value, CacheItem.Status status);
}
