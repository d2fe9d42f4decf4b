package com.galdalia.ramezgalal;

/**
 * A track fetched into the audio cache: where its file is.
 */
public class TrackResult {
    /**
     * Set from the cache's item path, and only once the item is downloaded.
     */
    public final String path;

    public TrackResult(String path) {
        this.path = path;
    }
}
