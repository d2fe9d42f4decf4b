package com.galdalia.ramezgalal;

/**
 * Told of each playlist the playlist manager loads or expands. This project has no playback code,
 * so it only records the playlist it was told of last.
 */
public final class AudioService {
    /**
     * Volatile so the playlist last set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    public static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
