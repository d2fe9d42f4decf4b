/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static readStatus helpers let other
 * components see what is in progress. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a successful load or a setCurrentPlaylist call
 * must come first. Cancel intents are handled in onStartCommand, on the main thread: they set a
 * flag and cancel the active loader or expander.
 */
package com.galdalia.ramezgalal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Core_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every ACTION and BROADCAST constant below begins with this
     * string.
     */
    private static final String ACTION_PREFIX = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.";
    public static final String ACTION_LOAD = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager.broadcast.ERROR";
    /**
     * Private preferences file holding the last status under PREF_KEY_STATUS, so other components
     * can read it through readStatus without binding to the service.
     */
    private static final String PREF_FILE = "com.sampledev.ramezgalal.Audioplayer_1589066832_74cc97c87b.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    public static final String PARAM_FILENAME = "com.sampledev.ramezgalal.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a saved playlist of any age; see loadPlaylist.
     */
    public static final String PARAM_MAX_AGE_MILLISECS = "com.sampledev.ramezgalal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_PLAYLIST_ID = "com.sampledev.ramezgalal.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_STATUS = "com.sampledev.ramezgalal.PlaylistManager.extra.STATUS";
    /**
     * The four resource-ID extras name string-array resources that EXPAND reads unconditionally,
     * and they default to 0 when absent.
     */
    public static final String PARAM_FILES_RES_ID = "com.sampledev.ramezgalal.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.sampledev.ramezgalal.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.sampledev.ramezgalal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.sampledev.ramezgalal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has no effect when FILENAME is the empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.sampledev.ramezgalal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onDestroy, on the main thread, reads it while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, replaced by each one; a cancel intent or onDestroy may
     * switch its mode to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so every later LOAD or EXPAND handled by this same instance reports a
     * cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and outlives one service instance within the
     * process; it is not volatile.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; all the broadcast paths depend on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The explicit max age of 0L overrides the 24-hour default in onHandleIntent, so a saved copy
     * of any age counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent in = new Intent(ACTION_LOAD, null, context, Audioplayer_Core_PlaylistManager.class);
        in.putExtra(PARAM_FILENAME, filename);
        in.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return in;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise converts the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts in this helper and in isLoadingOrExpanding, because an expand replaces the
     * playlist and may also save it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.SAVING
            || st == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING
            || st == PlaylistStatus.EXPANDING);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public Audioplayer_Core_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589066832_74cc97c87b_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A load still in progress is cancelled so the worker can stop early, but a save is left
        // running while the status is SAVING; a pending or running expander is cancelled either
        // way.
        if (status != PlaylistStatus.SAVING
            && storage != null
            && (storage.isLoading() || storage.isSaving())) {
            storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // An intent without the extra gets a default of 24 hours.
                final long maxAgeMillis = intent.getLongExtra
                    (PARAM_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING; a null filename is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the blocking load returns and takes
                    // priority over the result, so a playlist loaded meanwhile is discarded and
                    // currentPlaylist is left unchanged.
                    if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (p == null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(PARAM_STATUS, status.name());
                        bcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                    else if (p != null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService is told before currentPlaylist is replaced, and the
                        // broadcast goes out after both, so receivers already see the new
                        // playlist; the status stays FRESH.
                        AudioService.onPlaylistLoaded(p);
                        currentPlaylist = p;
                        bcastIntent.putExtra(PARAM_FILENAME, filename);
                        bcastIntent.putExtra(PARAM_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // The static field is read once, so the whole expansion works on one object even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String originalId = orig.id;
                final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // later rejects it and the status ends as ERROR_SAVING after a successful expand.
                final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra
                        (PARAM_SAVE_AFTER_EXPANDING, false);
                // Unlike LOAD, this path checks the flag before doing any work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, orig.id);
                    return;
                }
                else if (orig != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the original id and title, and the lines below
                        // copy over the description, image path, creator and category.
                        expander = new Playlist.PlaylistExpander
                            (orig.id, orig.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descrsResId);
                            final String[] types = res.getStringArray(typesResId);
                            expander.description = orig.description;
                            expander.imagePath = orig.imagePath;
                            expander.creator = orig.creator;
                            expander.category = orig.category;
                            // The four arrays are passed to addTracks together as parallel inputs,
                            // and build yields the expanded playlist.
                            p = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // As with loading, cancellation takes priority over any built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalId);
                }
                else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after AudioService has been given the
                        // new playlist, and the broadcast carries the new playlist's id.
                        currentPlaylist = p;
                        bcastIntent.putExtra(PARAM_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                    // The save runs synchronously inside this intent, so the stored status moves
                    // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                }
                else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, originalId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even if other intents are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns a playlist only when the saved copy is fresh; every other outcome returns null and
     * is described by the status it sets.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before loading, so age is measured from the time of the
                // request.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled loader leaves the status at LOADING, and onHandleIntent then reports
                // the cancellation.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = now - storage.savedTime;
                    // A negative age (saved time later than now) is rejected unless maxAgeMillis
                    // is zero or less. Example: with a max age of 86,400,000 and a save 90,000,000
                    // ms before now, the age exceeds the limit, so the status is STALE and null is
                    // returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Wraps the playlist in a new loader, which also becomes storage, so a cancel or onDestroy can
     * see it. A save attempt that ends without success, including one that throws IOException,
     * sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean result = false;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(p);
            if (storage != null) {
                try {
                    // Blocks the worker thread until the write finishes.
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    result = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }


    /**
     * The field supplies PARAM_STATUS in broadcasts, and the preference serves readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }


    private void saveStatus(String prefKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor p = prefs.edit();
            if (p != null) {
                p.putString(prefKey, status.name());
                // commit writes synchronously, so the stored status is already persisted when the
                // broadcast that follows is sent.
                p.commit();
            }
        }
    }


    /**
     * Carries only the filename; receivers read the new status through readStatus if they need it.
     */
    private void sendSavedBroadcast(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }


    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status current at send time carries the reason, for example CANCELLED_EXPANDING or
        // ERROR_SAVING.
        i.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            i.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
