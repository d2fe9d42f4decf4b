/*
 * Robolectric tests of Audioplayer_Core_PlaylistManager. They call onHandleIntent directly on one
 * created instance, so each request runs synchronously, and they collect its local broadcasts.
 * Outcomes are checked from the broadcast action, from its status extra as an enum name string,
 * and from readStatus, which reads the stored status. The static current playlist is reset before
 * each test because expand and save act on it.
 */
package com.galdalia.ramezgalal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audioplayer_Core_PlaylistManager service;

    @Before
    public void setUp() {
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_Core_PlaylistManager.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create runs; intents are passed straight to onHandleIntent below rather than
        // through the service's start queue.
        service = Robolectric.buildIntentService(Audioplayer_Core_PlaylistManager.class).create().get();
    }

    /**
     * Clears the list, handles the intent, and idles the main looper so the broadcasts are
     * delivered. It returns the last broadcast and throws if there was none.
     */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, Audioplayer_Core_PlaylistManager.class)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        return intent(Audioplayer_Core_PlaylistManager.ACTION_EXPAND, filename)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, R.array.playlist_types)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, true);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_Core_PlaylistManager.PARAM_STATUS);
    }

    private static List<String> paths(Playlist p) {
        final List<String> paths = new ArrayList<>();
        for (AudioItem item : p.tracks) {
            paths.add(item.path);
        }
        return paths;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // Expanding needs a current playlist; this one is empty, with id "pl".
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Mine").build());
        handle(expandIntent(FILE));
        assertEquals(Arrays.asList(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_SAVED),
            Arrays.asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
        final Playlist expanded = Audioplayer_Core_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_files)), paths(expanded));
        // Expansion also gives AudioService.playlist the same tracks, in the same order.
        assertEquals(paths(expanded), paths(AudioService.playlist));
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);

        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        final Intent loaded = handle(Audioplayer_Core_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("pl", loaded.getStringExtra(Audioplayer_Core_PlaylistManager.PARAM_PLAYLIST_ID));
        assertEquals(paths(expanded), paths(Audioplayer_Core_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Core_PlaylistManager.readStatus(app));
    }

    @Test
    public void reportsWhyAFileWasNotLoaded() throws Exception {
        Intent result = handle(Audioplayer_Core_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, result.getAction());
        assertEquals("NOT_FOUND", status(result));

        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Mine").build());
        handle(intent(Audioplayer_Core_PlaylistManager.ACTION_SAVE, FILE));
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed next, so the
        // load reports STALE.
        Thread.sleep(20);
        result = handle(intent(Audioplayer_Core_PlaylistManager.ACTION_LOAD, FILE)
            .putExtra(Audioplayer_Core_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(result));
        assertEquals(PlaylistStatus.STALE, Audioplayer_Core_PlaylistManager.readStatus(app));

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("ERROR_LOADING", status(handle(Audioplayer_Core_PlaylistManager.createLoadIntent(app, FILE))));
        // An empty file name yields BROADCAST_ERROR rather than NOT_LOADED, with the same
        // ERROR_LOADING status as a corrupt file.
        result = handle(Audioplayer_Core_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(Audioplayer_Core_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("ERROR_LOADING", status(result));
    }

    @Test
    public void reportsErrorsAndCancelling() {
        // With no current playlist, expanding fails and leaves the playlist null.
        assertEquals("ERROR_EXPANDING", status(handle(expandIntent(FILE))));
        assertNull(Audioplayer_Core_PlaylistManager.getCurrentPlaylist());

        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Mine").build());
        // A null file name makes the save fail, and that status is also stored.
        assertEquals("ERROR_SAVING", status(handle(intent(Audioplayer_Core_PlaylistManager.ACTION_SAVE, null))));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_Core_PlaylistManager.readStatus(app));

        // The cancel goes through onStartCommand, not onHandleIntent. Afterwards both load and
        // expand report as cancelled.
        service.onStartCommand(intent(Audioplayer_Core_PlaylistManager.ACTION_CANCEL, null), 0, 1);
        final Intent result = handle(Audioplayer_Core_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Audioplayer_Core_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("CANCELLED_LOADING", status(result));
        assertEquals("CANCELLED_EXPANDING", status(handle(expandIntent(FILE))));
        // The cancelled expand sends only one broadcast, with no save after it even though the
        // intent asks for one.
        assertEquals(1, broadcasts.size());
    }
}
