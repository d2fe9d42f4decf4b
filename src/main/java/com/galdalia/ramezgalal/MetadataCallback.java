package com.galdalia.ramezgalal;

/**
 * Told of a track's tags; null when it has none.
 */
public interface MetadataCallback {
    /**
     * Audioplayer_Main passes "" for a single missing tag and null only when all three are
     * missing.
     */
    void onMetadata(TrackInfo trackInfo);
}
