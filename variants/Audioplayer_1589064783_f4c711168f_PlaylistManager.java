/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and hands each result intent, carrying a filename, playlist id or status name, to the
 * LocalBroadcastManager. Progress is kept as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static status queries work without a service instance. A loaded
 * playlist goes to AudioService and the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus string-array resources and may save it, while SAVE writes currentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread, which flags the running loader
 * or builder; onHandleIntent checks those flags when a job ends.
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

public class Audioplayer_1589064783_f4c711168f_PlaylistManager extends IntentService 
{
    /**加载列表各种状态的DE-*/
    private static final String ACTION_LOAD = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.action.LOAD";
    /**
     * Names the playlist file: read by LOAD, by EXPAND as the save target and by SAVE, and echoed
     * in SAVED, LOADED, NOT_LOADED and ERROR intents when known.
     */
    private static final String EXTRA_FILENAME = "com.exampledev.ramezgalal.PlaylistManager.extra.FILENAME";
    /**
     * Long extra for the staleness limit; 0 turns the check off, and when the extra is absent
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.ramezgalal.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**DE-保存播放列表*/
    private static final String ACTION_SAVE = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.action.SAVE";

    /**DE-扩展播放列表*/
    private static final String ACTION_EXPAND = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.action.EXPAND";
    /**
     * Boolean extra; EXPAND saves its result only when this is true and the filename extra is not
     * the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.ramezgalal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This and the next three ids are read with a default of 0 and passed as string arrays to
     * Playlist.Builder.addTracks, so each must name a string-array resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.ramezgalal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.ramezgalal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.ramezgalal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.ramezgalal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**DE-取消明确的正在执行的活动（例如负载，保存）*/
    private static final String ACTION_CANCEL = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.action.CANCEL";

    /**广播已保存播放列表到文件*/
    private static final String ACTION_PLAYLIST_SAVED = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**the 播放列表已扩展*/
    private static final String ACTION_PLAYLIST_EXPANDED = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**广播在文件或播放列表身份中成功加载播放列表*/
    private static final String ACTION_PLAYLIST_LOADED = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**广播错误（与正在执行的活动有关，例如：保存，加载）*/
    private static final String ACTION_ERROR = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name() of the status at send time, in ERROR and NOT_LOADED intents.
     */
    private static final String EXTRA_STATUS = "com.exampledev.ramezgalal.PlaylistManager.extra.STATUS";
    /**
     * Holds the id of the loaded or expanded playlist, or of the current playlist in expand
     * errors.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.ramezgalal.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent when a load was not cancelled but returned no playlist; EXTRA_STATUS tells the receiver
     * why.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Names the preferences file holding the status and, with a trailing dot, is the common prefix
     * of every ACTION_ string above.
     */
    private static final String PREFS_NAME = "com.exampledev.ramezgalal.Audioplayer_1589064783_f4c711168f.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
     * CANCELLED while the worker may be inside load or save; each load and each save replaces it.
     */
    private volatile Playlist.Storage playlistLoader;
    /**
     * Builder of the current EXPAND job, kept so the main thread can cancel it mid-build.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND test it before reporting
     * success.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared through the static getter and setter; LOAD and EXPAND replace it, SAVE writes it, and
     * EXPAND needs it set beforehand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589064783_f4c711168f_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1589064783_f4c711168f_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589064783_f4c711168f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        /*如果设置为0则被忽略*/
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     *从文件加载播放列表
     *小心--此方法在worker线程中调用，
     *不要从主UI线程调用它。
     * @param playlistFileName 要加载的播放列表文件
     * @param maxAgeMillisecs 超过此时间（毫秒）的文件将被视为 STALE
     * @see PlaylistStatus#STALE
     *如果设置为0将被忽略。
     * @return 解析后的播放列表，如果加载/解析失败则为null。
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
    {
        Playlist ret = null;
        playlistLoader = new Playlist.Storage();
        if (playlistLoader != null)
        {
            try
            {
                // Time is taken before load, so the time spent reading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                //-线程未正常完成，可能被取消
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed()))
                {
                    // Example: with the limit 86,400,000 and a file stamped 90,000,000 ms before
                    // now, diff exceeds the limit and the result is STALE; a stamp later than now
                    // gives a negative diff, also STALE; with a limit of 0 both cases are FRESH.
                    long diff = currentTimeMillis - playlistLoader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        ret = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status written by setStatus; with no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if (prefs.contains(PREFS_KEY_STATUS))
            {
                String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                ret = PlaylistStatus.valueOf(status);
            }
        }
        return ret;
    }

    public static String getActionPrefix() 
    {
        // Example: an action ending in .PlaylistManager.broadcast.ERROR begins with this prefix,
        // while the EXTRA_ keys do not.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1589064783_f4c711168f_PlaylistManager.currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        // A null playlist, null filename or empty filename goes straight to ERROR_SAVING and an
        // error intent.
        if ((playlist != null) && (playlistFileName != null) && !("".equals(playlistFileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader while status is SAVING, which onDestroy tests so that it
            // leaves a save in progress alone.
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
                // Returning here means the error path below runs only for invalid arguments or an
                // IOException.
                return;
            } 
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, so broadcastError, which reads the field, reports the new
        // status.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.a(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String intentFileName, String currentPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (intentFileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, intentFileName);
        }
        if (currentPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.a(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every result intent in this class goes through
        // this manager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Tests the service status rather than the loader, because save also uses playlistLoader
        // and a save is left to finish.
        if (
                (status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isRunning() || playlistLoader.isQueued())
            )
        {
            playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }

        if (
                (playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isQueued())
            )
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String intentFileName = intent.getStringExtra(EXTRA_FILENAME);
                //-检查播放列表文件的最大时间
                //-默认为1天
                final long intentMaxAgeMillisecs = 24 * 3600 * 1000;
                // 24 * 3600 * 1000 = 86,400,000 ms, used only when the intent has no max-age
                // extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, intentMaxAgeMillisecs);
                if ((intentFileName != null) && !("".equals(intentFileName)))
                {
                    Playlist playlist = loadPlaylist(intentFileName, maxAgeMillisecs);
                    // Any of three cancel sources counts: the service flag, the loader, or a
                    // builder left from an earlier EXPAND.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // AudioService is only told about a playlist that passed the age
                                // and cancel checks.
                                //-使用不超过maxAgeMillisecs的数据设置播放列表
                                AudioService.onPlaylistLoaded(playlist);
                                // Stored only after AudioService has received the playlist, the
                                // same order EXPAND uses.
                                currentPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, intentFileName);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.a(loadIntent);
                            }
                            return;
                        }
                        // The status extra carries whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, intentFileName);
                        broadcaster.a(loadIntent);
                    }
                    else
                    {
                        // Reported even when the load itself had completed before the cancel
                        // arrived.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(intentFileName, null);
                    }
                }
                else
                {
                    // A missing or empty filename is an error before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(intentFileName, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy keeps this run on one playlist even if the static is replaced
                // meanwhile.
                Playlist currentPlaylist = Audioplayer_1589064783_f4c711168f_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    final String currentPlaylistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String intentFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(intentFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist expanded = null;
                    // The service flag is tested only before building; a cancel during the build
                    // is seen through the builder.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The new playlist keeps the current id and title, and the copies
                            // below carry over the remaining metadata; only the tracks come from
                            // resources.
                            playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.genre = currentPlaylist.genre;

                                expanded = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Tested after build, so a cancel landing during addTracks yields
                    // CANCELLED_EXPANDING and drops a built playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static is replaced
                        // with it only after this call.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audioplayer_1589064783_f4c711168f_PlaylistManager.currentPlaylist = expanded;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.a(expandIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING, then SAVED or
                        // ERROR_SAVING, and sends its own intent.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, intentFileName);
                        }
                    } 
                    else
                    {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // EXPAND needs a prior LOAD or setCurrentPlaylist; with neither, the error
                    // carries no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {            
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier job.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // onDestroy follows and repeats the cancellation for any running loader or
                // builder, except during a save.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
