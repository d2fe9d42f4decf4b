/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query helpers can read the latest state
 * from any component. The loaded or expanded playlist is kept in a static field that AudioService,
 * listeners and later EXPAND or SAVE requests share. A CANCEL intent is acted on in onStartCommand
 * on the main thread, by setting a flag and cancelling the active loader or expander, which the
 * worker checks between steps.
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
import com.galdalia.ramezgalal.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589066075_9555cf8173_PlaylistManager extends IntentService {
  /**
   * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy while
   * the worker thread replaces them.
   */
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent; once true, it stays true for this service instance, so later LOAD
   * and EXPAND requests end as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value written to preferences; broadcastError and broadcastPlaylistNotLoaded
   * put its name in their extras.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1589066075_9555cf8173_PlaylistManager() {
    super("Audioplayer_1589066075_9555cf8173_PlaylistManager");
  }
  
  /**
   * Returns an intent to start a LOAD playlist action with!
   * 
   * @param context
   *          Context to create from
   * @param filename
   *          the filename of the file to load
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The explicit component routes the intent to this service; onHandleIntent then dispatches on
    // the action string.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1589066075_9555cf8173_PlaylistManager.class);
    intent.putExtra(Audioplayer_1589066075_9555cf8173_PlaylistManager.EXTRA_FILENAME, filename);
    // a max age of 0 disables the age check
    intent.putExtra(Audioplayer_1589066075_9555cf8173_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  // loads from filename
  private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    // Returns null unless the file opened and passed the age check; the reason is left in the
    // status, not in the return value.
    Playlist result = null;
    playlistLoader = new PlaylistLoader();
    if (playlistLoader == null) {
      return result;
    }
    
    try {
      // Time is taken before open, so a slow open does not count toward the file's age.
      long now = System.currentTimeMillis();
      playlistLoader.open(this, filename);
      if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        long age = now - playlistLoader.lastModified; // date of last modification
        // A max age of zero or less accepts any age; otherwise the age must lie in [0, max]. With
        // max 86,400,000 and a file modified two hours ago, the age is 7,200,000, so FRESH; a file
        // dated in the future has a negative age, so STALE.
        if ((max_age_millisecs <= 0) || ((age >= 0) && (age <= max_age_millisecs))) {
          result = playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } else if (playlistLoader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return result;
  }
  
  /**
   * Reads the persisted status rather than the field, so it works with no service instance
   * running; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx_wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = ctx_wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs == null) {
      return result;
    }
    
    if (prefs.contains("STATUS")) {
      // The name is stored by saveStatus with status.name(), so valueOf maps it back to the same
      // constant.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static public String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static private final String ACTION_PREFIX = "com.example.ramezgalal.Audioplayer_1589066075_9555cf8173"
      + ".PlaylistManager.";
  static private final String PREFS = "com.example.ramezgalal.Audioplayer_1589066075_9555cf8173"
      + ".PlaylistManager";
  
  static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // broadcasts
  static private final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
      + "PLAYLIST_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
      + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
      + "PLAYLIST_EXPANDED";
  static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
      + "PLAYLIST_SAVED";
  static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  
  static private final String EXTRA_PREFIX = "com.example.ramezgalal.PlaylistManager.extra.";
  static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper ctx_wrapper) {
    return getStatus(ctx_wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx_wrapper) {
    PlaylistStatus status = getStatus(ctx_wrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper ctx_wrapper) {
    PlaylistStatus status = getStatus(ctx_wrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a load that is running or pending is marked cancelled
    // so the worker stops.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
        && (playlistLoader.isRunning() || playlistLoader.isPending()))
      playlistLoader.state = LoadState.CANCELLED;
    
    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field is written before the preference, so any broadcast sent after this call carries
    // the same status that readers of getStatus will see.
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(final String name, final PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    
    editor.putString(name, status.name());
    // commit writes synchronously, so the status is stored before the next step on the worker
    // thread runs.
    editor.commit();
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist == null)
      return;
    
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // tell AudioService
    AudioService.onPlaylistLoaded(playlist);
    Audioplayer_1589066075_9555cf8173_PlaylistManager.currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Sent when the load ends without a playlist, for example because the file was STALE;
   * EXTRA_STATUS tells the receiver which case it was.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist == null)
      return;
    
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Audioplayer_1589066075_9555cf8173_PlaylistManager.currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Uses the status field, so callers must call setStatus before this to report the right reason.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void savePlaylist(Playlist playlist, final String filename) {
    // Invalid input is reported as ERROR_SAVING without touching the loader.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so onDestroy and CANCEL act on the writer from here on, while
    // onDestroy spares it because the status is SAVING.
    playlistLoader = new PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    
    try {
      playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // Each intent runs on the worker thread, after the previous one has finished.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        PlaylistStatus newStatus = PlaylistStatus.LOADING;
        setStatus(newStatus);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent
        // always sends 0, which turns the check off.
        final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
            * 1000);
        
        if ((filename == null) || "".equals(filename)) {
          newStatus = PlaylistStatus.ERROR_LOADING;
          setStatus(newStatus);
          broadcastError(filename, null);
          return;
        }
        
        Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
        // The check runs after the load, so a cancel that arrived during open or read wins over
        // any playlist that was read.
        if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (loadedPlaylist != null) {
          broadcastPlaylistLoaded(filename, loadedPlaylist);
        } else {
          broadcastPlaylistNotLoaded(filename);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Reads the static field once, so the expansion works on one playlist even if the current
        // playlist is replaced meanwhile.
        Playlist playlistCopy = currentPlaylist;
        if (playlistCopy == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlistCopy.id;
        
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off; a null one is let through, and savePlaylist then
        // reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistCopy.id);
          return;
        } else if (playlistCopy != null) {
          Resources resourcesCopy = getResources();
          if (resourcesCopy != null) {
            playlistExpander = new PlaylistExpander(playlistCopy.id, playlistCopy.title);
            if (playlistExpander != null) {
              String[] files = resourcesCopy.getStringArray(filesResId);
              String[] titles = resourcesCopy.getStringArray(titlesResId);
              String[] urls = resourcesCopy.getStringArray(descriptionsResId);
              String[] trackTypes = resourcesCopy.getStringArray(trackTypesResId);
              
              // These fields are copied onto the expander before build so the expanded playlist
              // keeps the original's metadata.
              playlistExpander.description = playlistCopy.description;
              playlistExpander.coverImage = playlistCopy.coverImage;
              playlistExpander.author = playlistCopy.author;
              playlistExpander.category = playlistCopy.category;
              
              // The four string arrays come from the resource IDs in the intent and are passed to
              // addTracks together.
              expandedPlaylist = playlistExpander.addTracks(files, titles, urls, trackTypes).build();
            }
          }
        }
        
        // Cancellation from onStartCommand can land during addTracks or build; that result is
        // dropped and reported as cancelled.
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService, listeners and the current playlist get the expanded one.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          
          // Saving comes after the broadcast, so listeners get the expanded playlist before the
          // status moves on to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        PlaylistStatus newStatus = PlaylistStatus.SAVING;
        setStatus(newStatus);
        
        // The static field is read when the request runs, so the save writes whatever playlist was
        // current at that moment.
        final Playlist playlistCopy = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        savePlaylist(playlistCopy, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so it can interrupt a request that is
    // running on the worker; the queued CANCEL intent itself does nothing in onHandleIntent.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = LoadState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
