/*
 * Makes one fetch for a single item. start either answers at once or registers statusReceiver and
 * queues the download. From then on, the receiver or the failed-queue branch in start ends the
 * wait, and each calls finish so the receiver is unregistered on every end path. The context,
 * cache and key are fixed at construction and shared by start, the receiver and finish.
 */
package com.galdalia.ramezgalal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Gets an item's track through the bound audio cache: the cached file at once when it has been
 * downloaded, else once its download is done. Errs with -1 when the download fails, is cancelled
 * or cannot be queued, and with -3 when no cache service is bound.
 */
public class TrackRequest {
    public interface TrackCallback {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cache;
    private final String key;
    private final TrackCallback callback;

    /**
     * Hears every cache status change, not just this item's, so it first filters on the file
     * extra. Only DOWNLOADED, ERROR and CANCELLED end the request. Any other status, such as a
     * download still running, leaves the receiver registered and waiting.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equals on key means a broadcast with no file extra (null) just fails to
            // match instead of throwing.
            if (!key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                return;
            }
            final String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            if (CacheItem.Status.DOWNLOADED.name().equals(status)) {
                // Unregistering before the callback runs means a callback that throws or starts
                // another request still leaves this receiver removed.
                finish();
                callback.onResult(new TrackResult(cache.getItemPath(key)));
            } else if (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status)) {
                finish();
                callback.onError("Download of " + key + " ended in " + status, -1);
            }
        }
    };

    public TrackRequest(Context context, AudioCacheService cache, AudioItem item, TrackCallback callback) {
        this.context = context;
        this.cache = cache;
        // The item's path is the cache key, so item must be non-null here. The cache may be null,
        // which start checks.
        this.key = item.path;
        this.callback = callback;
    }

    public void start() {
        if (cache == null) {
            callback.onError("No audio cache is bound", -3);
        } else if (cache.isDownloaded(key)) {
            callback.onResult(new TrackResult(cache.getItemPath(key)));
        } else {
            // The receiver is registered before queueDownload, so a status change raised by the
            // queue call cannot slip past unseen. The default category lets broadcasts that carry
            // it match the filter.
            final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, filter);
            // A download that was never queued will send no status broadcast to end the wait, so
            // the receiver is dropped here.
            if (!cache.queueDownload(key)) {
                finish();
                callback.onError("Unable to queue " + key, -1);
            }
        }
    }

    private void finish() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
    }
}
