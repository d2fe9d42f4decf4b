/*
 * End-to-end Robolectric tests of Audioplayer_Main. Each test writes the playlist file, or relies
 * on the resource arrays, launches the activity, and checks the grid titles, the track-info
 * dialogs and the error toast. Tracks come from a TestServer, and their tags come from
 * ShadowMediaMetadataRetriever, keyed by the path each file will have in the cache. As these tests
 * use them, dialog id 3 is the waiting dialog and id 2 is the info dialog. Static playlist state,
 * launched activities, services, the cache registration and the cache directory are reset between
 * tests.
 */
package com.galdalia.ramezgalal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    private final List<ActivityController<Audioplayer_Main>> launched = new ArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the static current playlist, so each launch must load from the file or from the
        // resources.
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        // Lets the activity bind the audio cache service, which the track taps need.
        services.allowBinding(AudioCacheService.class);
        server = new TestServer();
    }

    @After
    public void tearDown() {
        for (ActivityController<Audioplayer_Main> controller : launched) {
            controller.pause().stop().destroy();
        }
        services.destroyAll();
        server.close();
        AudioCacheService.registerCache(Audioplayer_Main.CACHE_FILE, null);
        // A throwaway map of capacity 1 gives the cache directory without needing a service
        // instance.
        final File[] files = new File(new AudioCacheMap(1, null).getDirectory()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            file.delete();
        }
    }

    /** Launches the player and waits for its grid to show the playlist. */
    private Audioplayer_Main launch() {
        final ActivityController<Audioplayer_Main> controller = Robolectric.buildActivity(Audioplayer_Main.class).setup();
        launched.add(controller);
        final Audioplayer_Main activity = controller.get();
        // The grid fills asynchronously, so the launch returns only once some title has appeared.
        services.await(() -> !titles(activity).isEmpty());
        return activity;
    }

    static List<String> titles(Audioplayer_Main activity) {
        // Idling 20 ms runs the posted main-looper work before the children are read. Each child
        // must be a TextView, or the cast fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        final RecyclerView grid = activity.findViewById(R.id.track_grid);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Saves a playlist of the given server paths, titled by their names, as the player's file. */
    private void savePlaylist(String... paths) throws Exception {
        final String[] urls = new String[paths.length];
        final String[] blanks = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = server.url(paths[i]);
            // Each title is the path itself; the other two arrays passed to addTracks are all
            // blank.
            blanks[i] = "";
        }
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("served", "Served")
            .addTracks(urls, paths, blanks, blanks).build()).save(app, Audioplayer_Main.PLAYLIST_FILE);
    }

    private String cachedPath(String path) {
        final AudioCacheService cache = services.get(AudioCacheService.class);
        // The file location is computed from the served URL without downloading, so tags or
        // exceptions can be registered for it before launch.
        return new File(cache.getCacheDirectory(), cache.getItemFileName(server.url(path))).getPath();
    }

    /** Taps the track at index and waits for its info dialog; gives the dialog's text. */
    private String tapForInfo(Audioplayer_Main activity, int index) {
        ((RecyclerView) activity.findViewById(R.id.track_grid)).getChildAt(index).performClick();
        // The waiting dialog shows at once after the click and must be gone once infoLoaded is
        // set, with the info dialog showing in its place.
        assertNotNull(shadowOf(activity).getDialogById(3));
        services.await(() -> activity.infoLoaded);
        assertNull(shadowOf(activity).getDialogById(3));
        final AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return shadowOf(info).getMessage().toString();
    }

    @Test
    public void aFreshInstallShowsTheArraysAndTheNextLaunchLoadsThemFromTheFile() {
        final List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        Audioplayer_Main activity = launch();
        assertEquals(expected, titles(activity));
        assertTrue(app.getFileStreamPath(Audioplayer_Main.PLAYLIST_FILE).exists());

        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        activity = launch();
        assertEquals(expected, titles(activity));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Core_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aTapShowsTheDownloadedTracksTags() throws Exception {
        savePlaylist("/song.mp3");
        final String path = cachedPath("/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final Audioplayer_Main activity = launch();
        // Album and the other missing fields come out as empty strings. The last field is the
        // served URL.
        assertEquals(app.getString(R.string.track_info_text, "/song.mp3", "The Artist", "", "Jazz", "", server.url("/song.mp3")),
            tapForInfo(activity, 0));
    }

    @Test
    public void withoutTagsOnlyTheTitleAndPathAreShown() throws Exception {
        savePlaylist("/song.mp3", "/other.mp3");
        // Reading "/other.mp3" throws, while "/song.mp3" has no tags registered, so both show only
        // title and URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath("/other.mp3")),
            new IllegalArgumentException("not audio"));
        final Audioplayer_Main activity = launch();
        for (int i = 0; i < 2; i++) {
            final String path = i == 0 ? "/song.mp3" : "/other.mp3";
            assertEquals(app.getString(R.string.track_info_text, path, "", "", "", "", server.url(path)),
                tapForInfo(activity, i));
        }
    }

    @Test
    public void aFailedDownloadEndsInTheToastOnceTheWaitTimesOut() throws Exception {
        savePlaylist("/missing.mp3");
        final Audioplayer_Main activity = launch();
        ((RecyclerView) activity.findViewById(R.id.track_grid)).getChildAt(0).performClick();
        // The error is recorded while the waiting dialog stays up. Only after INFO_TIMEOUT_MILLIS
        // of main-looper time does it close, and the toast follows.
        services.await(() -> activity.lastErrorMessage != null);
        assertNotNull(shadowOf(activity).getDialogById(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_Main.INFO_TIMEOUT_MILLIS));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.lastErrorMessage.contains(server.url("/missing.mp3")));
    }

    @Test
    @Config(qualifiers = "w2400dp-h800dp-mdpi")
    public void theGridsColumnCountFollowsTheMaxContentWidth() {
        final Audioplayer_Main activity = launch();
        final RecyclerView grid = activity.findViewById(R.id.track_grid);
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
