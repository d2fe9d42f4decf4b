/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, one at a time. Cancel requests are handled earlier, on the main thread in
 * onStartCommand, through volatile fields that the worker checks. Every step records a
 * PlaylistStatus in private SharedPreferences, so other components can ask readStatus and the is*
 * helpers what the service is doing. Results go out through a static current playlist, calls into
 * AudioService, and local broadcasts. ACTION_EXPAND and ACTION_SAVE work on whatever playlist is
 * current, so a load (or setCurrentPlaylist) has to come first.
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

public class Audioplayer_1589065831_a342965a9a_PlaylistManager extends IntentService
{
    private static final String PREFERENCES_NAME = "com.sampledev.ramezgalal.Audioplayer_1589065831_a342965a9a.PlaylistManager";
    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix exposes so
     * receivers can match them; extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.sampledev.ramezgalal.Audioplayer_1589065831_a342965a9a.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.sampledev.ramezgalal.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Key under which writeStatus stores, and readStatus reads, the status name in the
     * PREFERENCES_NAME file.
     */
    private static final String STATUS = "STATUS";

    /**
     * These four are volatile because the main thread writes them (onStartCommand, onDestroy)
     * while the worker thread reads them in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader fileLoader;

    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Works from any ContextWrapper, so an activity can read the persisted status without binding
     * to the service; it returns UNKNOWN when no status has been written yet. A stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper caller)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sd = caller.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sd != null && sd.contains(STATUS))
        {
            final String statusName = sd.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusName);
        }
        return ret;
    }

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper caller)
    {
        boolean ret = false;
        final PlaylistStatus status = readStatus(caller);
        if (status == PlaylistStatus.EXPANDING)
        {
            ret = true;
        }

        return ret;
    }

    /**
     * This and its two neighbours read the persisted status once and compare it, so they reflect
     * the last setStatus from any instance of the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller)
    {
        boolean ret = false;
        final PlaylistStatus status = readStatus(caller);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            ret = true;
        }

        return ret;
    }

    static boolean isSavingOrExpanding(final ContextWrapper caller)
    {
        boolean ret = false;
        final PlaylistStatus status = readStatus(caller);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist to use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1589065831_a342965a9a_PlaylistManager()
    {
        super("Audioplayer_1589065831_a342965a9a_PlaylistManager");
    }

    /**
     * Helper method to create an intent to load a playlist.
     * The playlist is loaded without a maximum age.
     *
     * @param context
     * @param filename The filename of the playlist.
     * @return The intent.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent ii = new Intent(ACTION_LOAD, null, context, Audioplayer_1589065831_a342965a9a_PlaylistManager.class);
        ii.putExtra(EXTRA_FILENAME, filename);
        // no max age.
        ii.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ii;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // if we were saving, just let the saving finish. otherwise, cancel loading.
        if (status != PlaylistStatus.SAVING)
        {
            // fileLoader may be the loader used for saving (see savePlaylist), which is why the
            // SAVING check above skips it; only a pending or running loader is marked cancelled.
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
            {
                fileLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }

        // cancel any expanding still in progress.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load the playlist stored in the specified file.
     * When maxAgeMilliSecs is positive, a playlist older than that is reported as stale
     * and not returned.
     *
     * @return The loaded playlist, or null if it was not able to be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
        // Every outcome is recorded through setStatus but nothing is broadcast here;
        // onHandleIntent reads the status back when it reports a null result.
        Playlist ret = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null)
        {
            return ret;
        }
        // Taken before the load so the time the load takes does not count toward the playlist's
        // age.
        final long curTimeMilliSecs = System.currentTimeMillis();

        try
        {
            fileLoader.load(this, filename);

            if (fileLoader.isCancelled() || fileLoader.hasFailed())
            {
                // we've been cancelled or there was an error! only the error is recorded here.
                if (fileLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else
            {
                // we should have the loaded playlist now so set up some information
                final long loadTimeMilliSecs = fileLoader.timestampMillis;
                final long ageMilliSecs = curTimeMilliSecs - loadTimeMilliSecs;

                // Example: with a maximum of 86,400,000 ms, a playlist stamped 90,000,000 ms ago
                // is STALE and null is returned. A timestamp in the future gives a negative age,
                // which is also STALE.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                {
                    // the stored playlist is older than allowed
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    ret = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (final FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * To shut down the service (and any in-progress playlist expanding), just close the service.
     * This will occur by calling startService() with ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This runs before the intent is queued, so it can stop work that onHandleIntent
                // is doing right now. The flag is never reset, so it affects later intents in this
                // instance too.
                cancelled = true;
                // will cause loading to stop!
                if (fileLoader != null)
                {
                    fileLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }

                // will cause expanding to stop!
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the "background thread" for the playlist handling.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before any other check, so readers see LOADING even when the filename turns
                // out to be missing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist currentPlaylist;
                if (filename != null && !"".equals(filename))
                {
                    currentPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a playlist that loaded successfully is still dropped
                // if a cancel came in during the load.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        if (currentPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // AudioService and the static field are updated before the broadcast
                            // is sent, so a receiver calling getCurrentPlaylist already gets the
                            // new playlist.
                            AudioService.onPlaylistLoaded(currentPlaylist);
                            setCurrentPlaylist(currentPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // the playlist could not be loaded; report the status.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // This carries whatever loadPlaylist recorded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist ret = null;
                if (currPlaylist != null)
                {
                    playlistId = currPlaylist.id;
                    // Missing extras default to 0, which getStringArray cannot resolve and throws
                    // Resources.NotFoundException for, so callers must supply all four ids.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (currPlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    // if we cancel, the output of the playlist expander is not used.
                                    expander.basePath = currPlaylist.basePath;
                                    expander.author = currPlaylist.author;
                                    expander.fileExtension = currPlaylist.fileExtension;
                                    expander.coverImage = currPlaylist.coverImage;
                                    // The expanded playlist keeps the current one's id, name, base
                                    // path, author, extension and cover, while its tracks come
                                    // from the four resource arrays.
                                    ret = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (ret != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the expanded result in ret.
                            AudioService.onPlaylistExpanded(ret);

                            if (ret != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded result replaces the current playlist, so a later
                                // ACTION_SAVE writes the expanded version.
                                setCurrentPlaylist(ret);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, ret.id);

                                localBroadcastManager.sendBroadcast(broadcast);
                            }

                            // save the expanded playlist, if we are meant to.
                            if (saveAfterExpanding)
                            {
                                // savePlaylist moves the status on from EXPANDED to SAVING and
                                // then SAVED or ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(ret, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Recorded first so that onDestroy lets this save run to completion instead of
                // cancelling the loader.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand().
            }
        } // intent
    }

    /**
     * Save the specified playlist to the specified file.
     *
     * @param currPlaylist The playlist to save.
     * @param filename     The name of the file to write to.
     */
    private void savePlaylist(final Playlist currPlaylist, final String filename)
    {
        // A null playlist happens when ACTION_SAVE arrives before anything was loaded or expanded.
        if (currPlaylist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The saver is stored in fileLoader, so a CANCEL received during the save marks it
            // cancelled as well.
            fileLoader = new Playlist.PlaylistLoader(currPlaylist);
            if (fileLoader != null)
            {
                try
                {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    // broadcast an appropriate error
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The in-memory copy is what onDestroy and the broadcasts read; the persisted copy is what
     * readStatus reads from other components.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sd = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sd != null)
        {
            final SharedPreferences.Editor eo = sd.edit();
            if (eo != null)
            {
                eo.putString(key, value.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                eo.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers must call setStatus before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
