/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap, so iteration runs from least
 * to most recently used. Every setter goes through item, which makes a missing entry and then
 * evicts the eldest until the size fits the capacity. Each evicted item that was downloaded has
 * its file deleted and deleteListener told. Getters that read an entry count as a use, while
 * hasItem does not. save writes the entries as JSON in recency order, and load replays them
 * through item, so a reloaded map keeps both that order and its capacity.
 */
package com.galdalia.ramezgalal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached tracks keyed by URI, least recently used first. Past its capacity the least recently
 * used item goes, and with it its downloaded file.
 */
public class AudioCacheMap {
    /**
     * Told after deleting an evicted item's downloaded file was tried, with whether the delete
     * succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Stands for no cache at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener can be set from any thread; each use reads the field once into a
     * local.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Access order (the third argument, true) moves an entry to the end on each get or put, so the
     * first entry is always the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A capacity of 0, as in EMPTY, evicts each item as soon as it is made, so setters keep
     * nothing and getters return fresh empty items.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Never null: a missing key yields a new detached item with READY status, an empty path and
     * value 0, which is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    /**
     * The listener is called after the lock is released, so a listener that calls back into this
     * map or blocks does not hold it.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setValueAndStatus(String key, int value, CacheItem.Status status) {
        setValue(key, value);
        setStatus(key, status);
    }

    /** The other's items over this one's. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies the other map under its own lock, then applies each entry under this lock, so the
        // two locks are never held together. Entries come least recent first, so the other's most
        // recent item ends up most recent here, and eviction applies if this capacity is smaller.
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            synchronized (this) {
                final CacheItem item = item(entry.getKey());
                item.path = entry.getValue().path;
                item.downloaded = entry.getValue().downloaded;
                item.status = entry.getValue().status;
                item.value = entry.getValue().value;
            }
        }
    }

    /** A folder under java.io.tmpdir, which Android sets to the app's cache dir. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A name distinct for each key, keeping the extension of the key's last path segment. */
    public String getFileName(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex + (dot >= 0 ? name.substring(dot) : "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String computePath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    /** Writes the items, least recently used first, as JSON; a reader never sees half a file. */
    public synchronized void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        final File temp = File.createTempFile(file.getName() + ".tmp", null, file.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            final JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("value", item.value));
            }
            out.write(new JSONObject().put("capacity", capacity).put("items", array).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            temp.delete();
            throw new IOException(e);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads what save wrote; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The capacity comes from the file, and deleteListener stays null on the loaded map
            // until it is set.
            final AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            final JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                // Items pass through item, so if the file holds more items than its capacity, the
                // earliest are evicted and their downloaded files deleted.
                final CacheItem item = map.item(entry.getString("key"));
                item.path = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.value = entry.getInt("value");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException, which is
            // reported like a JSON fault, as IOException.
            throw new IOException(e);
        }
    }

    /** The item under key, made if missing; past capacity the least recently used one goes. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Example with capacity 2 holding A then B: item(C) adds C, making the size 3, so A is
            // removed and dropped, leaving B then C.
            final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > capacity && eldest.hasNext()) {
                final Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                drop(entry.getKey(), entry.getValue());
            }
        }
        return item;
    }

    private void drop(String key, CacheItem item) {
        // Only a downloaded item with a non-empty path touches the disk; any other evicted item is
        // just forgotten.
        if (item.downloaded && item.path.length() > 0) {
            final boolean success = new File(item.path).delete();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, item.path, success);
            }
        }
    }
}
