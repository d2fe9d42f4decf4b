/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action of each incoming Intent. Every state change goes through
 * setStatus, which keeps the status in a volatile field and also writes it to private
 * SharedPreferences, so static helpers such as isLoading can read it from any component. Results
 * go out as local broadcasts that carry the filename, the playlist id or the status as extras. The
 * static currentPlaylist is shared between requests: a successful load or expand replaces it, and
 * expand and save read it. A cancel request is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander.
 */
package com.galdalia.ramezgalal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous service for managing playlists (e.g. loading/saving).
 * Results are reported through local broadcasts.
 */
public class Audioplayer_1589066715_401e70d1e4_PlaylistManager extends IntentService {
    /**
     * Actions that can be performed on the service (set with first parameter on
     * Intents to service)
     */
    public static final String PACKAGE_ROOT =
        "com.galdalia.ramezgalal.Audioplayer_1589066715_401e70d1e4.PlaylistManager";
    /**
     * Acted on in onStartCommand rather than as queued work.
     */
    private static final String ACTION_CANCEL = PACKAGE_ROOT
        + ".action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_ROOT
        + ".action.EXPAND";
    /**
     * Private, so other classes build load requests through createLoadIntent.
     */
    private static final String ACTION_LOAD = PACKAGE_ROOT
        + ".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_ROOT
        + ".action.SAVE";

    /**
     * Parameters sent with Intents to service
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.galdalia.ramezgalal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
        "com.galdalia.ramezgalal.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.galdalia.ramezgalal.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Value in milliseconds; 0 or less turns off the staleness check in loadPlaylist, and a
     * missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.galdalia.ramezgalal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.galdalia.ramezgalal.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; the expanded playlist is then saved
     * under that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.galdalia.ramezgalal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the PlaylistStatus in effect when an error or not-loaded broadcast is sent.
     */
    public static final String EXTRA_STATUS = "com.galdalia.ramezgalal.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
        "com.galdalia.ramezgalal.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.galdalia.ramezgalal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcasts that can be sent from the service.
     */
    private static final String ACTION_INTENT_ERROR = PACKAGE_ROOT
        + ".broadcast.ERROR";
    public static final String ACTION_INTENT_PLAYLIST_EXPANDED = PACKAGE_ROOT
        + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_INTENT_PLAYLIST_LOADED = PACKAGE_ROOT
        + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_INTENT_PLAYLIST_NOT_LOADED = PACKAGE_ROOT
        + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_INTENT_PLAYLIST_SAVED = PACKAGE_ROOT
        + ".broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written from onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Mirror of the value last persisted under the STATUS key; broadcastError reads it, so
     * setStatus must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589066715_401e70d1e4_PlaylistManager() {
        // Name given to the worker thread.
        super("Audioplayer_1589066715_401e70d1e4_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so the file is read whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589066715_401e70d1e4_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist only when the stored file opened without cancel or failure and is
     * recent enough; every other outcome returns null and leaves the reason in status. Example:
     * with maxAge 86,400,000 (one day) and a timestamp 172,800,000 ms before now, age exceeds
     * maxAge, so status becomes STALE and null is returned. If the loader reports cancelled but
     * not failed, no status is set here and it stays LOADING for onHandleIntent to check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        PlaylistStatus resultStatus;
        Playlist playlist = null;
        long age = 0L;

        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while open or
        // read is running.
        this.storage = new Playlist.PlaylistLoader();

        if (this.storage != null) {
            try {
                // Taken before open, so the time spent opening does not add to the computed age.
                long now = System.currentTimeMillis();
                this.storage.open(this, filename);

                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    // A negative age means the stored timestamp lies after now; with a positive
                    // maxAge that also counts as stale.
                    age = (now - this.storage.timestamp);
                    // a non-positive maximum age disables the staleness check
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it; a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                resultStatus = PlaylistStatus.NOT_FOUND;
                setStatus(resultStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(resultStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the value persistStatus wrote to the same preferences file, returning UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PACKAGE_ROOT, Context.MODE_PRIVATE);

        if ( (prefs != null) &&
             (prefs.contains("STATUS")) ) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getKeyPrefix() {
        return PACKAGE_ROOT + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching storage. Otherwise the playlist goes to a new loader in the storage field,
     * and the status moves from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING with an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before storage is replaced, so onDestroy sees SAVING and leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        this.storage = new Playlist.PlaylistLoader(playlist);
        if (this.storage == null) {
            return;
        }
        try {
            this.storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();

        intent.setAction(ACTION_INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            PACKAGE_ROOT, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes the change before returning, on the calling worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName,
                                final String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the current status field, which each caller sets just before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving treats it as saving too, so both report true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) { // SUPPRESS CHECKSTYLE booleanExpressionComplexity
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any onHandleIntent call, since every broadcast path uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load has its mode set to
        // CANCELLED.
        if ( (this.status != PlaylistStatus.SAVING) &&
             (this.storage != null) ) {
            if ( (this.storage.isRunning()) ||
                 (this.storage.isPending()) ) {
                this.storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (this.expander != null) {
            if ( (this.expander.isRunning()) ||
                 (this.expander.isPending()) ) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources resources = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 DAY

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over a result: even a playlist that was read is
                // dropped if the cancel flag is set or the loader or expander reports cancelled.
                if ( (this.cancelled) ||
                     ( (this.storage != null) &&
                       (this.storage.isCancelled()) ) ||
                     ( (this.expander != null) &&
                       (this.expander.isCancelled()) ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    if (playlist != null) {
                        broadcastIntent.setAction(ACTION_INTENT_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The audio service receives the playlist before currentPlaylist changes
                        // and before receivers are told.
                        AudioService.onPlaylistLoaded(playlist);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }

                }
                else {
                    // Reached on STALE, NOT_FOUND or ERROR_LOADING, or when a fresh read returned
                    // null; the status extra tells receivers which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_INTENT_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String filename;
                final int filesResID;
                final int titlesResID;
                final int descriptionsResID;
                final int trackTypesResID;
                boolean saveAfterExpanding = false;

                // Expansion works on the playlist left by an earlier load or expand, or by
                // setCurrentPlaylist, so one of these must already have set it.
                Playlist playlistToExpand = Audioplayer_1589066715_401e70d1e4_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlistToExpand.id;
                // Each ID defaults to 0 when absent; all four are read with getStringArray below,
                // so callers are expected to supply every one.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so the flag is still read and savePlaylist
                // then reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    resources = getResources();

                    if (resources != null) {
                        // The expander starts from the source playlist's id and description id,
                        // and then takes the four id fields copied below.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.descriptionId);

                        if (this.expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResID);

                            this.expander.categoryId = playlistToExpand.categoryId;
                            this.expander.fileId = playlistToExpand.fileId;
                            this.expander.trackTypeId = playlistToExpand.trackTypeId;
                            this.expander.learningId = playlistToExpand.learningId;
                            expandedPlaylist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Checked after build because onStartCommand may cancel the expander while tracks
                // are being added.
                if ( (this.expander !=null) &&
                    (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    // Set before the optional save below, which moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is handed the built result.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        broadcastIntent.setAction(ACTION_INTENT_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; the save uses whatever currentPlaylist holds at
                // this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1589066715_401e70d1e4_PlaylistManager.currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread as soon as the Intent arrives, so a cancel reaches a request
        // already running in onHandleIntent instead of waiting in the queue behind it.
        if ( (intent != null) &&
             (ACTION_CANCEL.equals(intent.getAction())) ) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel Intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
