/*
 * Downloads each queued request from the FROM_URI extra to the TO_PATH file through a .part file.
 * It broadcasts downloading, progress, downloaded, cancelled or error, with the request's cache
 * extras. A CANCEL intent is seen in onStartCommand, on the main thread, so its key enters
 * cancelled while the worker is still busy. The same intent is then queued and removes the key
 * when the worker reaches it. The read loop, the check before starting and the check after the
 * download all read that set.
 */
package com.galdalia.ramezgalal;

import static com.galdalia.ramezgalal.AudioCacheService.*;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting how it goes. A CANCEL intent
 * stops the named download at once; no partial file is left behind.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MILLIS = 200;

    // Keys cancelled on the main thread; the worker drops them until it reaches the cancel intent
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_FILE_DOWNLOADER_CANCEL.equals(intent.getAction())) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (key != null) {
                // The running download sees this before its next read
                cancelled.add(key);
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_FILE_DOWNLOADER_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now
            cancelled.remove(key);
            return;
        }
        final File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A download queued before a cancel for the same key is skipped without touching the
        // network.
        if (cancelled.contains(key)) {
            broadcast(intent, BROADCAST_FILE_CANCELLED, null);
            return;
        }
        // An existing target counts as downloaded unless EXTRA_OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(intent, BROADCAST_FILE_DOWNLOADED, null);
            return;
        }
        // Writing to a side file and renaming it means the target only appears once it is
        // complete.
        final File part = new File(target.getPath() + ".part");
        try {
            broadcast(intent, BROADCAST_FILE_DOWNLOADING, null);
            download(intent, key, part);
            // The read loop ends without an error on cancel, so the flag is checked again here and
            // the partial file deleted.
            if (cancelled.contains(key)) {
                part.delete();
                broadcast(intent, BROADCAST_FILE_CANCELLED, null);
            } else if (part.renameTo(target)) {
                broadcast(intent, BROADCAST_FILE_DOWNLOADED, null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into the text null.
            part.delete();
            broadcast(intent, BROADCAST_FILE_ERROR, new Intent().putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }

    private void download(Intent intent, String key, File part) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(key).openConnection();
        try {
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            final int code = c.getResponseCode();
            // Example: 404 / 100 is 4, so the request fails with HTTP 404 and the response
            // message; any code from 200 to 299 passes.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            final String type = c.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Example: audio/MPEG; charset=x becomes audio/mpeg before it is looked up in the
            // unacceptable list. With no type or no list, nothing is rejected.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.replaceFirst(";.*$", "").trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server gives no length, and it is passed on as is.
            final long total = c.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                // The cancel flag is checked before each read; read returns -1 at end of stream,
                // which ends the loop.
                for (int n; !cancelled.contains(key) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    final long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that, at
                    // most one progress broadcast goes out per 200 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        broadcast(intent, BROADCAST_FILE_PROGRESS, new Intent()
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
        } finally {
            c.disconnect();
        }
    }

    /** Sends action with the request's extras that the cache needs, and those of extras. */
    private void broadcast(Intent request, String action, Intent extras) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
