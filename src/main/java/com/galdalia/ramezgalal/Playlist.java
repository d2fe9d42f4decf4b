/*
 * Holds an immutable playlist and two helpers around it. PlaylistExpander collects header fields
 * and tracks and builds Playlist objects. PlaylistLoader parses a JSON file into a playlist
 * through an expander and writes one back. It tracks its progress in a volatile mode that other
 * threads can read, or set to CANCELLED to stop a load between tracks.
 */
package com.galdalia.ramezgalal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled list of tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String imagePath;
    public final String creator;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String imagePath, String creator,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imagePath = imagePath;
        this.creator = creator;
        this.category = category;
        // The tracks are copied into an unmodifiable list, so later changes to the caller's list,
        // such as an expander adding more, do not show here.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir.
     */
    public static class PlaylistLoader {
        public enum LoaderMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set by another thread is seen by the load loop.
         */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long savedTime;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return mode == LoaderMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoaderMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }

        /**
         * The context is not used; the result is null until a load finishes or a playlist is
         * passed in.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * A missing file throws FileNotFoundException, any other read or format fault IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Setting LOADING here overwrites any earlier CANCELLED, so a cancel has effect only
            // while the load runs.
            mode = LoaderMode.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                final JSONArray items = json.getJSONArray("tracks");
                // id and tracks are required and throw JSONException when absent; title and the
                // other header fields become empty strings when missing.
                final PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("title"));
                expander.description = json.optString("description");
                expander.imagePath = json.optString("imagePath");
                expander.creator = json.optString("creator");
                expander.category = json.optString("category");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    expander.tracks.add(new AudioItem(item.optString("title"), item.optString("path"),
                        item.optString("description"), item.optString("type")));
                }
                // If cancelled, nothing is kept: playlist and savedTime keep their old values, the
                // mode stays CANCELLED and no exception is thrown.
                if (!isCancelled()) {
                    // savedTime is required, so a file without it fails even after every track was
                    // read.
                    savedTime = json.getLong("savedTime");
                    playlist = expander.build();
                    mode = LoaderMode.DONE;
                }
            }
            catch (JSONException e) {
                // Both kinds of failure leave mode FAILED; JSON faults are rethrown wrapped in
                // IOException.
                mode = LoaderMode.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                mode = LoaderMode.FAILED;
                throw e;
            }
        }

        /**
         * Needs a playlist from the constructor or an earlier load; MODE_PRIVATE replaces any
         * existing file. org.json drops a key whose value is null, so a null header field is
         * written as absent and loads back as an empty string.
         */
        public void save(Context context, String filename) throws IOException {
            mode = LoaderMode.SAVING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("path", track.path)
                        .put("description", track.description).put("type", track.type));
                }
                // savedTime is set before the write, so it holds the new time even if the write
                // then fails.
                savedTime = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("imagePath", playlist.imagePath)
                    .put("creator", playlist.creator).put("category", playlist.category)
                    .put("savedTime", savedTime).put("tracks", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                mode = LoaderMode.DONE;
            }
            catch (JSONException e) {
                mode = LoaderMode.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                mode = LoaderMode.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from a header and tracks given as parallel arrays.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String imagePath;
        public String creator;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * PENDING until the first addTracks, RUNNING after it, and DONE after build unless
         * cancelled. It is volatile because cancel can come from another thread.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Adds one track per entry of files; stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // titles, descriptions and types must be at least as long as files, because files
            // alone bounds the loop. Example: three files with two titles throws
            // ArrayIndexOutOfBoundsException at the third.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander still builds, from the tracks added so far, and stays
            // CANCELLED; each call returns a new Playlist.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return new Playlist(id, title, description, imagePath, creator, category, tracks);
        }
    }
}
