/*
 * Robolectric tests that drive AudioCacheService both through started intents and through direct
 * calls on the instance from StartedServices, with files served by a local TestServer. A receiver
 * records every local broadcast of the listed actions, and broadcast() searches that record, so a
 * test clears it before any step whose broadcast it waits for. Cache files named a, b and c, the
 * registrations for those names, and the cache directory's contents are reset in tearDown so that
 * no test starts from another's state. The last test exercises AudioCacheMap on its own, with no
 * service.
 */
package com.galdalia.ramezgalal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver below. It keeps every matching broadcast since the
     * last clear, so an earlier broadcast can satisfy a later wait unless the list is cleared
     * first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final StartedServices services = new StartedServices();
    private TestServer server;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        final IntentFilter filter = new IntentFilter();
        // Registered before the service is obtained, so broadcasts raised while the service is
        // created are also recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList(AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADING,
                AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADED, AudioCacheService.BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR, AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED,
                AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED, AudioCacheService.BROADCAST_FILE_UPDATER_SAVED)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
        server.close();
        for (String name : Arrays.asList("a", "b", "c")) {
            // Registering null under each cache name the tests use means a later test, or the
            // simulated new process below, finds nothing left registered from this one.
            AudioCacheService.registerCache(name, null);
        }
        // listFiles gives null when the directory is absent; an empty array stands in so the loop
        // simply does nothing.
        final File[] files = new File(cache.getCacheDirectory()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            file.delete();
        }
    }

    /**
     * True if any broadcast with this action has arrived since the list was last cleared, not only
     * the newest.
     */
    private boolean broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The intent is explicit to the service, with no data URI; the URL travels as an extra.
     * runStarted then delivers it.
     */
    private void start(String action, String url) {
        app.startService(new Intent(action, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        services.runStarted();
    }

    private String download(String path) {
        final String url = server.url(path);
        start(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // This waits on the item's status rather than on a broadcast, so it works whatever the
        // broadcast list holds. Items are keyed by the full URL.
        services.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADED);
        return url;
    }

    private void assertNoFileFor(String url) {
        final String path = cache.getItemPath(url);
        assertFalse(new File(path).exists());
        // A failed or cancelled download must leave neither the final file nor its ".part" file
        // behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadsIntoTheCacheWithANotificationAndOnlyOnce() throws Exception {
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        final String url = server.url("/song.mp3");
        start(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // Checked right after the start, before waiting for completion, so this sees the
        // notification while the download is under way.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        services.await(() -> broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADED));

        assertTrue(broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADING));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.isDownloaded(url));
        assertEquals(new File(cache.getCacheDirectory(), cache.getItemFileName(url)).getPath(), cache.getItemPath(url));
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        start(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // The second request for the same URL is answered from the cache, with no new
        // notification. The server count of 1 shows no second fetch.
        services.await(() -> broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(1, server.requests("/song.mp3"));
    }

    @Test
    public void aFailedDownloadIsAnErrorAndLeavesNoFile() {
        for (String path : Arrays.asList("/missing.mp3", "/page.mp3")) {
            // Cleared on each pass, so the second path's wait is not met by the first path's error
            // broadcast.
            broadcasts.clear();
            final String url = server.url(path);
            start(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOAD, url);
            services.await(() -> broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(cache.isDownloaded(url));
            assertNoFileFor(url);
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        final String url = server.url("/slow.mp3");
        start(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // Waiting for DOWNLOADING makes the cancel hit a download that is running rather than one
        // that is only queued.
        services.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        services.await(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED);
        assertNoFileFor(url);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final String url = download("/song.mp3");
        final File file = new File(cache.getItemPath(url));
        start(AudioCacheService.ACTION_AUDIO_CACHE_DELETE, url);
        services.await(() -> broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // A delete returns the item to READY rather than removing its entry.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        cache.setCurrentCache("a");
        final String url = download("/song.mp3");
        app.startService(new Intent(AudioCacheService.ACTION_AUDIO_CACHE_SAVE, null, app, AudioCacheService.class));
        // The save intent carries no URL. The file named after the current cache appears in the
        // app's file directory.
        services.await(() -> app.getFileStreamPath("a").exists());

        // As in a new process: nothing registered, a new service
        services.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("a", null);
        final AudioCacheService next = services.get(AudioCacheService.class);
        next.setCurrentCache("a");
        services.await(() -> broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED));
        assertTrue(next.isDownloaded(url));

        // Capacity 10 with no delete listener. Saved under "c", it becomes the file that
        // mergeCache reads.
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("other", "/somewhere/other.mp3");
        other.setDownloaded("other", true);
        other.save(app.getFileStreamPath("c"));
        broadcasts.clear();
        next.mergeCache("c");
        // The merge is done once its load broadcast has come and the merged file "c" has been
        // deleted. Entries from both sources are then present.
        services.await(() -> broadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED) && !app.getFileStreamPath("c").exists());
        assertTrue(next.isDownloaded("other"));
        assertTrue(next.isDownloaded(url));
    }

    @Test
    public void theFirstCacheFileKeepsWhatTheCacheHeld() {
        final String url = download("/song.mp3");
        // The download finishes before any cache file is set, so choosing "a", which has no file
        // yet, must keep that item as downloaded.
        cache.setCurrentCache("a");
        assertTrue(cache.isDownloaded(url));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        cache.setCurrentCache("a");
        final String url = server.url("/gate.mp3");
        start(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOAD, url);
        // The gate latch holds the served response until countDown, so the switch to "b" happens
        // mid-download. The result must then be written to "a"'s file and not appear in "b".
        services.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.setCurrentCache("b");
        server.gate.countDown();
        services.await(() -> broadcast(AudioCacheService.BROADCAST_FILE_UPDATER_SAVED));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("a")).isDownloaded(url));
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedItemPastCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener receives key, path and a success flag, recorded here as "key
        // success".
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final File dir = Files.createTempDirectory("cache").toFile();
        for (String key : Arrays.asList("one", "two")) {
            final File file = new File(dir, key);
            assertTrue(file.createNewFile());
            map.setPath(key, file.getPath());
            map.setDownloaded(key, true);
        }
        // Reading "one" makes it the most recent, so "two" becomes least recently used. Adding
        // "three" then evicts "two", and its file is deleted with success true.
        map.getItem("one");
        map.setStatus("three", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("two true"), deleted);
        assertFalse(map.hasItem("two"));
        assertFalse(new File(dir, "two").exists());
        assertTrue(map.hasItem("one") && map.hasItem("three"));
    }
}
