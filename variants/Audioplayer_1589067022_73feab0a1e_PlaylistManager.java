/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A load reads a file and rejects it as
 * stale when it is older than a given age. An expand builds a new playlist from the last one plus
 * tracks taken from string-array resources, and may then save it; a save writes the last playlist
 * to a file. The last successful result lives in a static field shared with callers, and every
 * status change is persisted to shared preferences so other components can query progress. Cancel
 * requests are acted on in onStartCommand on the main thread, where they flag the running loader
 * or expander.
 */
package com.galdalia.ramezgalal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galdalia.ramezgalal.Playlist.PlaylistExpander;
import com.galdalia.ramezgalal.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading and saving of {@link Playlist}s.
 */
public class Audioplayer_1589067022_73feab0a1e_PlaylistManager extends IntentService {

    /**
     * Last playlist loaded or expanded successfully, or set through setCurrentPlaylist. It is
     * static, so it outlives service instances, and it is the input for expand and save requests.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread. The loader field is reused for saving as
     * well, so it holds whichever load or save ran last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset in this instance, so later load or expand requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean canceled = false;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status. setStatus also persists it, and the broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Action for loading asynchronously. */
    private static final String ACTION_LOAD = "com.example.player.Audioplayer_1589067022_73feab0a1e.PlaylistManager.action.LOAD";
    /** Extra for filename of the file to load. */
    public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    /** Extra for maximum time allowed since the file was last updated. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so the file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589067022_73feab0a1e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1589067022_73feab0a1e.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.example.player.Audioplayer_1589067022_73feab0a1e.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1589067022_73feab0a1e.PlaylistManager.action.CANCEL";

    /** Name of the shared preferences holding the status. */
    private static final String PREFS_NAME = "com.example.player.Audioplayer_1589067022_73feab0a1e.PlaylistManager";

    /** Returns the prefix used for this manager's names. */
    public static String getPrefsPrefix() {
        return PREFS_NAME + ".";
    }
    private static final String PREFS_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = "com.example.player.Audioplayer_1589067022_73feab0a1e.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";

    public Audioplayer_1589067022_73feab0a1e_PlaylistManager() {
        super("Audioplayer_1589067022_73feab0a1e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, while a pending or running load is marked cancelled.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.mode = PlaylistLoader.LoaderMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker processes intents
            // strictly in order. A queued cancel would only run after the work it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                canceled = true;
                if (loader != null) {
                    loader.mode = PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass and is queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over the result: the cancel flag, a cancelled
                // loader or a cancelled expander each lead to CANCELLED_LOADING, even if a
                // playlist was read.
                if (canceled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    final Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bIntent);
                } else if (playlist != null) {
                    final Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // AudioService receives the playlist before it becomes lastPlaylist and before
                    // receivers are told.
                    AudioService.onPlaylistLoaded(playlist);
                    lastPlaylist = playlist;
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of lastPlaylist. Without a prior successful load
                // or setCurrentPlaylist there is nothing to expand, and ERROR_EXPANDING is
                // reported.
                Playlist tmpPlaylist = lastPlaylist;
                if (tmpPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = tmpPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off. A null filename passes this test and
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveWhenExpanded = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (canceled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tmpPlaylist.id);
                    return;
                } else if (tmpPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Replaces the previous expander, so cancel requests and onDestroy now act
                        // on this expansion.
                        expander = new PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carry the playlist's properties over to the expanded one.
                            expander.metadata = tmpPlaylist.metadata;
                            expander.settings = tmpPlaylist.settings;
                            expander.state = tmpPlaylist.state;
                            expander.extras = tmpPlaylist.extras;
                            playlist = expander
                                    .addTracks(files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the result is used, so a cancelled expansion neither reaches
                // AudioService nor replaces lastPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded result.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                    // Runs after the EXPANDED broadcast on the same worker thread, so receivers
                    // see the expansion first and a SAVED or error broadcast afterwards.
                    if (saveWhenExpanded) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds when this request is handled. A null playlist
                // or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist tmpPlaylist = lastPlaylist;
                savePlaylist(tmpPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null for a stale, missing, failed or cancelled file and sets the matching status. A
     * loader that is cancelled but not failed leaves the status unchanged, and the caller then
     * turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the file's age is measured from when loading began.
                final long timeStarted = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long timeSinceLastUpdate = timeStarted - loader.lastModified;
                    // A modification time in the future (negative age), or one older than
                    // maxAgeMillis, marks the file STALE without reading it. Example: with
                    // maxAgeMillis at 86400000, a file changed 90000000 ms earlier is STALE. With
                    // maxAgeMillis at 0 the check is skipped.
                    if (maxAgeMillis > 0 && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a playlist and a non-empty filename. On success it sets SAVED and broadcasts the
     * filename; on an IOException it sets ERROR_SAVING and broadcasts an error. It replaces the
     * loader field, and onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * absent. The status sent is the one set just before the call.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * Every status change passes through here, so the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so callers can ask without holding a
     * service instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            newStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Changes what a later ACTION_EXPAND or ACTION_SAVE request works on, because both read this
     * same static field.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
