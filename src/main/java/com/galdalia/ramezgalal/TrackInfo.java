package com.galdalia.ramezgalal;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    /**
     * Fields are final, so a TrackInfo never changes once built.
     */
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
