package com.galdalia.ramezgalal;

/**
 * One track of a playlist: where it is fetched from, and how it is shown.
 */
public class AudioItem {
    /**
     * All fields are final, so an item never changes once built and a Playlist can share it.
     */
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
