package com.galdalia.ramezgalal;

/**
 * One cached track: where its file is, whether it has been downloaded, its status and a value.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Defaults: empty path, not downloaded, READY, value 0; drop relies on path never being null.
     */
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int value;

    /** An item that is not in any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
