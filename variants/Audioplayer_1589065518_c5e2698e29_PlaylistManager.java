/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, storing each
 * step's PlaylistStatus in SharedPreferences and reporting outcomes through LocalBroadcastManager.
 * onHandleIntent dispatches on the action: LOAD reads a file with a Playlist.PlaylistLoader and
 * checks its age, EXPAND rebuilds the static currentPlaylist from string-array resources named in
 * the intent, and SAVE writes currentPlaylist to a file. EXPAND and SAVE act on whatever
 * currentPlaylist holds, so a successful load or a setCurrentPlaylist call must come first. Cancel
 * intents are acted on in onStartCommand so they can reach the running loader or expander while a
 * job is still in progress. The static status queries read the stored value, so they work from any
 * ContextWrapper whether or not the service is running.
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

public class Audioplayer_1589065518_c5e2698e29_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file; the only key written to it is KEY_STATUS.
	 */
	static final String PREFS_NAME = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager";
	static final String ACTION_CANCEL = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_ERROR = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Shared by every instance and by callers; set by broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_LOAD = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.action.LOAD";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1589065518_c5e2698e29.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These four fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every intent this instance still handles
	 * sees it as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values always come from
	 * PlaylistStatus.name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			String str = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(str);
		}
		return playlistStatus;
	}

	/**
	 * Returns PREFS_NAME with a trailing dot appended.
	 */
	public static String GetPrefsName() {return PREFS_NAME + ".";}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589065518_c5e2698e29_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1589065518_c5e2698e29_PlaylistManager() {
		super("Audioplayer_1589065518_c5e2698e29_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel runs here because onStartCommand is called at once on the main thread, whereas
	 * onHandleIntent would only see it after the current job ends; super still queues the intent,
	 * which is why onHandleIntent has an empty CANCEL branch.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The worker notices these flags through isCancelled() once loadPlaylist or
				// expandPlaylist returns.
				if (loader != null) loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, ageMillisecs);
					// A null playlist from loadPlaylist still goes to broadcastLoaded when nothing
					// was cancelled; for example a file older than the max age leaves STALE, which
					// is sent in a NOT_LOADED broadcast.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
					    ((expander == null) || !expander.isCancelled()))
					{
						broadcastLoaded(playlist, filename);
					} else {
						// Overwrites whatever status loadPlaylist stored, including LOADING when
						// the loader was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String errorMsgPlaylistId = null;
				// Works on a local copy so later changes to currentPlaylist do not affect this
				// expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					errorMsgPlaylistId = playlist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						playlist = expandPlaylist(playlist, intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The cancel check comes before the null check, so a cancelled expansion is
				// reported as cancelled even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, errorMsgPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; broadcastExpanded makes it the current one
					// just after.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					// Saves only on request; a missing filename reaches savePlaylist as null and
					// is reported as ERROR_SAVING there.
					if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						if (!"".equals(filename)) savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, errorMsgPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or filename is handled in savePlaylist as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* do nothing - intents for cancelling are also handled in
				 * onStartCommand() */
			}
		} 
	}

	/**
	 * Builds a new playlist from four string arrays whose resource ids come from the intent,
	 * keeping the source playlist's id, name, timestamp, version and image fields. Each id must be
	 * present, as they go to getStringArray unchecked.
	 */
	private Playlist expandPlaylist(Playlist playlist, Intent intent) {
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;

		if (playlist == null) return null;
		Resources resources = getResources();
		if (resources == null) return null;

		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		// Stored in the field before expanding so onStartCommand and onDestroy can cancel it
		// mid-run.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander == null) return null;

		String[] filenames = resources.getStringArray(filesId);

		titles = resources.getStringArray(titlesId);
		descriptions = resources.getStringArray(descriptionsId);
		trackTypes = resources.getStringArray(trackTypesId);
		
		expander.timestamp = playlist.timestamp;
		expander.version = playlist.version;
		expander.imageUrl = playlist.imageUrl;
		expander.imageCacheName = playlist.imageCacheName;
		return expander.expand(filenames, titles, descriptions, trackTypes).build();
	}

	/**
	 * Returns the read playlist, or null with a status explaining why. Age is now minus the file's
	 * stored timestamp, with now taken before opening; it is stale when negative or above the
	 * limit. Example: limit 86400000, timestamp 90000000 ms ago gives STALE; a limit of 0 always
	 * reads.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so a cancel can mark it while it opens or reads.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled loader returns null without changing the status, leaving LOADING for
			// onHandleIntent to replace with CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasError()) return null;
			long ageMillis = now - loader.timestamp;
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Each outcome ends in a broadcast: ERROR_SAVING for missing input or an IOException, SAVED
	 * otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; onDestroy leaves loaders alone while the status is SAVING, so
		// a save is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps an in-memory copy for broadcasts and onDestroy, and a stored copy for the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences == null) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		editor.commit();
	}

	/**
	 * Carries the current status name plus whichever of the filename and playlist id are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// AudioService is told first and currentPlaylist is set before the broadcast, so
			// receivers already find the new playlist through getCurrentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * A null playlist sends nothing; onHandleIntent only calls this with a non-null one.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Cancels a loader that is still opening or reading unless a save is under way, and an
	 * expander that has started or is running.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isOpening() || loader.isReading())) {
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
