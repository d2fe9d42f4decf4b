/*
 * Saves the AudioCacheMap registered under EXTRA_FILENAME to the app file of that name, then
 * broadcasts saved or error locally. The service calls startForeground in onCreate, which runs
 * before any intent is handled.
 */
package com.galdalia.ramezgalal;

import static com.galdalia.ramezgalal.AudioCacheService.*;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that app file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android requires a service started with startForegroundService to call startForeground
        // soon after it starts, so this is done once per service instance.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        String action = BROADCAST_SAVER_ERROR;
        try {
            // With no registered cache the action stays at error, the same as a failed write.
            if (cache != null) {
                cache.save(getFileStreamPath(fileName));
                action = BROADCAST_SAVER_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    /** A service started with startForegroundService shows the cache's notification. */
    static void startInForeground(Service service) {
        // Uses the notification channel id audio_cache and an ongoing download icon;
        // AudioCacheUpdater shows the same notification id.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }
}
