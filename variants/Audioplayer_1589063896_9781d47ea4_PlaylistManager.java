/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-process receivers through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it with readStatus and the isX helpers without a service instance. A load reads a persisted
 * playlist and, if it is fresh enough, makes it the static current playlist. An expand builds a
 * new playlist from the current one's metadata plus four string-array resources, makes that
 * current and can then save it. Cancel requests are handled on the main thread in onStartCommand,
 * which flags the worker's loader and builder and stops the service.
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

public class Audioplayer_1589063896_9781d47ea4_PlaylistManager extends IntentService {
	/**
	 * Only LOAD, EXPAND and SAVE do work in onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.action.CANCEL";
	/**
	 * These actions go out through LocalBroadcastManager, so only receivers in this process get
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.galdalia.ramezgalal.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.galdalia.ramezgalal.PlaylistManager.extra.STATUS";
	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms (24 * 60 * 60 * 1000, one day); a
	 * value of 0 or less turns off the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galdalia.ramezgalal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galdalia.ramezgalal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file that holds the status enum name under
	 * PERSISTED_PREFS_FIELD_STATUS.
	 */
	public static final String PREFS_NAME = "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager";
	public static final String PERSISTED_PREFS_FIELD_STATUS = "STATUS";
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty; the worker sets it on load and expand, and callers read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.Persister loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN for each new instance; error and not-loaded broadcasts send this value, so
	 * it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1589063896_9781d47ea4_PlaylistManager() {
		// The name given to super becomes the name of the worker thread.
		super("Audioplayer_1589063896_9781d47ea4_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589063896_9781d47ea4_PlaylistManager.class);
		intent.putExtra(Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.galdalia.ramezgalal.Audioplayer_1589063896_9781d47ea4.PlaylistManager.";
	}

	/**
	 * Returns null on any failure. NOT_FOUND, STALE and ERROR_LOADING are set here, but a
	 * cancelled persister returns null without a status change and leaves the caller to set
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.Persister();
		if (loader == null) {
			return null;
		}
		
		try {
			// Captured before load, so the time spent reading the file does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			
			long timeSinceModified = now - loader.timestamp;
			
			// For example, with a max age of 86400000 and a timestamp 90000000 ms before now,
			// 90000000 > 86400000 gives STALE; a timestamp later than now gives a negative age,
			// which is also STALE.
			if (maxAgeMilliSecs > 0 && (timeSinceModified < 0 || timeSinceModified > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			Playlist playlist = loader.toPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}

	/**
	 * Updates the field and the preferences together, so readStatus in other components sees the
	 * same value the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PERSISTED_PREFS_FIELD_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		// Saves application preferences in association with this service.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
	            // commit writes synchronously, so the status is stored before the next step runs.
	            editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Retrieves application preferences for this service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PERSISTED_PREFS_FIELD_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PERSISTED_PREFS_FIELD_STATUS, status.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * component even while no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING; the error broadcast leaves
	 * out the filename extra when it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		// SAVING is set before writing so that onDestroy leaves this persister running instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Persister(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendErrorBroadcast(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, which is why every caller sets the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, and every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.Persister.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra(Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(
					Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Cancellation is checked after the load returns and takes priority over any
				// playlist the load produced.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					sendPlaylistLoadedBroadcast(filename, playlist);
				} else {
					// Send a broadcast that there was no cached playlist retrieved.
					Intent navigateIntent = new Intent();
					navigateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					navigateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					navigateIntent.putExtra(EXTRA_STATUS, status.name());
					navigateIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(navigateIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is set first, so isExpanding and its sibling helpers report true for the
			// whole build.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				String id = playlist.id;
				// The four array ids default to 0 when their extras are absent, so callers must
				// supply all of them.
				int filesResId = intent.getIntExtra(
						Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_FILENAME);
				// A null filename makes !"".equals(filename) true, so the flag can still request a
				// save, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes the id and title; author, category, description and
						// image URL are copied over from the current playlist just below.
						expander = new Playlist.Builder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four arrays are passed together, one entry per track in each.
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked first, so a cancelled build reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, which only becomes current below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent navigateIntent = new Intent();
						navigateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						navigateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						navigateIntent.putExtra(
								Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(navigateIntent);
					}
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is current, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}
	
	@Override
	public void onDestroy() {
		// The persister is left alone during a save, so an unfinished write is not cancelled; the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.Persister.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * AudioService is told first, then the playlist becomes current, and only then does the
	 * broadcast carry the filename and playlist id.
	 */
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent navigateIntent = new Intent();
			navigateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			navigateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			AudioService.onPlaylistLoaded(playlist);
			setCurrentPlaylist(playlist);
			navigateIntent.putExtra(
					Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_FILENAME, filename);
			navigateIntent.putExtra(
					Audioplayer_1589063896_9781d47ea4_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(navigateIntent);
		}
	}
}
