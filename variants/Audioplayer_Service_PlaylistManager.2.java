/*
 * Background service that loads, saves and expands playlists one request at a time and reports
 * each outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE on the
 * worker thread. CANCEL is acted on in onStartCommand on the main thread, so it can interrupt work
 * already under way. Each step records a PlaylistStatus both in a field and in shared preferences,
 * and the static helpers read the status from there. The loaded or expanded playlist is kept in a
 * static field and is published before the matching broadcast is sent.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {
	/**
	 * Volatile, like loader, status and cancelled, because onStartCommand and onDestroy read and
	 * change them on the main thread while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE work on whatever an
	 * earlier LOAD, expand or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and checked by LOAD and EXPAND; nothing in this class sets it back
	 * to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static final String ACTION_PREFIX = "com.examplepublisher.ramezgalal.Audioplayer_1589065212_7e353d90a8.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String PREF_NAME = "com.examplepublisher.ramezgalal.Audioplayer_1589065212_7e353d90a8.PlaylistManager";
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	// extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.examplepublisher.ramezgalal.PlaylistManager.";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * True for SAVING and also for EXPANDING, since an expand may end in a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name back
	 * into a constant, so the stored text must be an exact constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1589065212_7e353d90a8_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a load started this way
	 * accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running loader is marked cancelled unless the status is SAVING, so a save that is under
	 * way is not marked; a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		} 
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on its worker thread, so a LOAD, an
	 * EXPAND and a SAVE never run at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours; a value of 0 or
				// less accepts any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A result is reported only if no cancel signal was seen, whether from the
					// service flag, from the loader, or from an expander left by an earlier
					// expand.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);						
						} else {
							// Reached when loadPlaylist returned null, for example with status
							// STALE, NOT_FOUND or ERROR_LOADING, and the broadcast carries that
							// status.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null; 
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns auto-save off even if the flag is set; a null
					// filename with the flag set still reaches savePlaylist, which then reports
					// ERROR_SAVING.
					boolean autoSave = "".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.playlistId);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.playlistTitle);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist takes the base playlist's preference
								// settings, description and local audio location, which are copied
								// onto the expander before expand runs.
								expander.saveToPreferences = basePlaylist.saveToPreferences;
								expander.preferenceNamePrefix = basePlaylist.preferenceNamePrefix;
								expander.playlistDescription = basePlaylist.playlistDescription;
								expander.localAudioUri = basePlaylist.localAudioUri;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, which becomes
						// currentPlaylist inside broadcastPlaylistExpanded.
						AudioService.playlistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save runs after the expanded broadcast, so receivers first get
						// EXPANDED and then a SAVED or ERROR broadcast for the same file.
						if (autoSave) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status becomes SAVED only when loader.save returns without an IOException; invalid input
	 * or an IOException ends in ERROR_SAVING with an error broadcast. The loader is stored in the
	 * field so that CANCEL or onDestroy can mark it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);					
					savedSuccessfully = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedSuccessfully) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
	 * while onHandleIntent is busy; the intent still goes to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough;
	 * every other path returns null and leaves the cause in status. A cancelled load sets no
	 * status here, and onHandleIntent replaces the LOADING status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestampMillis;
					// Example: with maxAge 86400000, a timestamp 90000000 ms old gives STALE; a
					// timestamp in the future gives a negative age, which is also STALE.
					boolean isFresh = (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis));
					if (isFresh) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist already
	 * gets the new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			AudioService.playlistLoaded(playlist);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(intent);
		}		
	}

	/**
	 * Carries the current status name, so every caller sets the specific error status first; the
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(intent);
		}		

	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Keeps the field and the preference in step: the field feeds the broadcasts and the
	 * preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * commit writes synchronously, so the status is stored before the next step or broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		editor.commit();
	    	}
		}    	
	}

}
