/*
 * Records one finished download in a named cache file. It takes the registered AudioCacheMap if
 * there is one, else loads the file, else starts an empty map of the default size. It then sets
 * the key's path, downloaded flag and DOWNLOADED status and saves the map. The result is broadcast
 * locally with the key.
 */
package com.galdalia.ramezgalal;

import static com.galdalia.ramezgalal.AudioCacheService.*;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which need not be the
 * current cache, and saves it; in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final File file = getFileStreamPath(fileName);
        final Intent result = new Intent(BROADCAST_FILE_UPDATER_ERROR);
        try {
            // The registered cache is the newest copy of that file
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here; the new map has no deleteListener.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            // On a registered map this also tells its statusListener.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            // Reached only after the save, so a saved broadcast carries all the request's extras,
            // while an error broadcast carries just the key.
            result.setAction(BROADCAST_FILE_UPDATER_SAVED).putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_KEY, key));
    }
}
