/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an intent passed to broadcastManager.a. Each step records a
 * PlaylistStatus both in the volatile status field and in SharedPreferences under KEY_STATUS, so
 * static helpers such as readStatus and isExpanding can read progress without a service instance.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on
 * the main thread, where it flags the service, loader and expander and stops the service.
 */
package com.galdalia.ramezgalal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {
    private static final String PKG_NAME = "com.example.audioplayer";

    /**
     * Action, broadcast and preference names share these prefixes; senders and receivers must
     * build identical strings, so changing any piece stops them from matching.
     */
    private static final String ACTION_PREFIX = PKG_NAME + ".Audioplayer_1589065064_feb443c5a8.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = PKG_NAME + ".Audioplayer_1589065064_feb443c5a8.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = PKG_NAME + ".PlaylistManager.";
    private static final String PREFS_NAME = PKG_NAME + ".Audioplayer_1589065064_feb443c5a8.PlaylistManager";
    // Drop stale playlists after 1 day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * EXTRA_FILENAME names the file for LOAD and SAVE and the optional save target for EXPAND, and
     * it is copied back into the loaded, not-loaded, saved and error intents.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold resource ids of string arrays read by EXPAND; a missing extra reads
     * as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Preference key holding the last status
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Static, so the playlist outlives each handled intent and each service instance, and it is
     * shared with other code through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded intent copy it
     * into EXTRA_STATUS, so the status must be set before those intents are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader used to read in loadPlaylist and the one used to write in
     * savePlaylist; onDestroy and onStartCommand stop it by setting its mode to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1589065064_feb443c5a8_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness test in loadPlaylist, so a file of any
     * age is read.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens without error or cancellation and is recent
     * enough; every other path returns null and leaves a status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) try {
            // now is taken before open, so the time spent opening does not add to the measured
            // age.
            long now = System.currentTimeMillis();

            loader.open(this, filename);

            if (!loader.isCancelled() && !loader.hasError()) {
                long age = now - loader.timestamp;

                // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before
                // now, age exceeds the limit and the file is STALE; a timestamp later than now
                // gives a negative age and is STALE too; a limit of 0 or less skips the test.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored; a stored string must be a PlaylistStatus
     * constant name, since valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * These checks read the stored status rather than the field, so any ContextWrapper can call
     * them and they reflect the last committed status even with no service instance running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes through a new loader wrapping the playlist; success gives SAVED and a saved intent,
     * while a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and
     * an error intent carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // ERROR_SAVING is set before broadcastError because that intent copies the current status
        // into EXTRA_STATUS.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together, so the intents built here and the static
     * readers report the same status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before setStatus returns and the next
     * step begins.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either to
     * be absent; the status extra is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.a(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every helper that builds an intent passes it to broadcastManager, so none of them can
        // run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets a running or pending loader's mode to CANCELLED and cancels a running or pending
     * expander, so work still underway on the worker thread can notice that the service is
     * stopping.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets an in-progress status first, so static readers see LOADING, EXPANDING or
     * SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the max-age extra falls back to one day, whereas
                // createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading and takes priority over a playlist
                    // that was read, so a file fully read before CANCEL arrived is still reported
                    // as CANCELLED_LOADING and is not stored.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist has been fetched from file OK
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told and currentPlaylist is replaced before the
                            // loaded intent is passed on, so a receiver calling getCurrentPlaylist
                            // finds the new playlist.
                            AudioService.playlistLoaded(playlist);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.a(loadedIntent);
                        }
                    } else {
                        // The not-loaded intent carries whatever status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notloadedIntent = new Intent();
                        notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notloadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.a(notloadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current PlayList
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the branch ends in ERROR_EXPANDING with neither a
                // filename nor an id in the error intent.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String id = playlist.id;
                    int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a CANCEL that arrived before this point stops the expansion early, and
                    // the return skips the rest of the branch.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes the current id and name and then copies title,
                            // description, subtitle and artwork, so the playlist returned by build
                            // keeps those, with tracks from the four arrays given to addTracks.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // Each id must name a string-array resource, because
                                // getStringArray throws Resources.NotFoundException for an id it
                                // cannot find, including the default 0.
                                final String files[] = res.getStringArray(filesResid);
                                final String titles[] = res.getStringArray(titlesResid);
                                final String descriptions[] = res.getStringArray(descriptionsResid);
                                final String trackTypes[] = res.getStringArray(trackTypesResid);

                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.subtitle = playlist.subtitle;
                                this.expander.artwork = playlist.artwork;

                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel on the expander during the build is checked before success, so that
                    // result is reported as CANCELLED_EXPANDING and never becomes current.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // Save status, broadcast expansion, followed by savePlaylist()
                        setStatus(PlaylistStatus.EXPANDED);
                        // Runs before currentPlaylist is replaced below; AudioService is handed the
                        // expanded playlist.
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.a(expandedIntent);
                        }

                        // Saving runs only after the expanded playlist is current and its intent
                        // has gone out, and its SAVING, SAVED or ERROR_SAVING status then replaces
                        // EXPANDED.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current PlayList
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks the playlist and filename itself, so a missing current
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while earlier work is still running; the CANCEL intent is still handed to the superclass and
     * queued, and reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the loader and expander
            // cancellation for anything still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
