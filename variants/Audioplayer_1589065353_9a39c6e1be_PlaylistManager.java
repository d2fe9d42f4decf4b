/*
 * Runs playlist work as queued background intents: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it. onHandleIntent takes LOAD,
 * EXPAND and SAVE one at a time on the worker thread. onStartCommand sees a CANCEL intent on the
 * main thread at once and sets the cancel flag and helper modes that the running job checks. Each
 * step records progress through setStatus, which keeps the status in a field and in private shared
 * preferences, so the static readStatus helpers can query it from another component holding a
 * ContextWrapper. The loaded or expanded playlist is kept in the static currentPlaylist, handed to
 * AudioService, and announced with local broadcasts that carry the file name, playlist id or
 * status name.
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

public class Audioplayer_1589065353_9a39c6e1be_PlaylistManager extends IntentService {

	private final static String PACKAGE_NAME = "com.example.audioplayer";
	/**
	 * Preferences file holding only the STATUS key; writeStatusPref writes it and readStatus reads
	 * it.
	 */
	private final static String PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager";
	
	// Key di memorizzazione delle Preference.
	private final static String PREF_KEY_STATUS = "STATUS";

	// Actions gestite.
	private final static String ACTION_LOAD = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.action.SAVE";
	/**
	 * A cancel takes effect in onStartCommand, before the intent is queued; by the time its queued
	 * copy reaches onHandleIntent the flags are already set.
	 */
	private final static String ACTION_CANCEL = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.action.CANCEL";

	// Actions broadcast.
	private final static String BROADCAST_LOADED = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_NOT_LOADED = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_EXPANDED = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_SAVED = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.broadcast.ERROR";

	// Chiavi di Intent: in input (IN) e in output (OUT).
	private final static String EXTRA_FILES_RES_ID_IN = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID_IN = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTS_RES_ID_IN = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID_IN = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING_IN = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * LOAD, EXPAND and SAVE read this as the file name, and the loaded, not-loaded, saved and
	 * error broadcasts send it back.
	 */
	private final static String EXTRA_FILENAME_INOUT = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS_OUT = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID_OUT = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Upper bound on the playlist's age for LOAD; 0 or less turns the check off.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	

	/**
	 * Copy of the last status passed to setStatus; broadcastError and the not-loaded broadcast
	 * report it, and onDestroy checks it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist caricata o da salvare.
	private static Playlist currentPlaylist;

	// Sistema di caricamento e salvataggio delle playlist.
	private volatile Playlist.PlaylistLoader storage;
	
	// Sistema di espansione delle playlist.
	private volatile Playlist.PlaylistExpander expander;

	// Flag di cancellazione.
	private volatile boolean cancelled;
	/**
	 * Set in onCreate before any intent is handled; every broadcast helper sends through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	// Facilities pubbliche di comunicazione.
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant, e.g. this prefix plus
		// "broadcast.ERROR" equals BROADCAST_ERROR; the EXTRA_ keys use a different prefix and do
		// not match it.
		return PACKAGE_NAME + ".Audioplayer_1589065353_9a39c6e1be.PlaylistManager.";
	}

	static Intent createLoadIntent(Context ctx, String playlistFileName){
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589065353_9a39c6e1be_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_INOUT, playlistFileName);
		// 0 disables the age check in loadPlaylist, so the file is accepted however long ago it
		// was saved; without this extra the one-day default in onHandleIntent would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audioplayer_1589065353_9a39c6e1be_PlaylistManager() {
		// IntentService uses this name to label its worker thread.
		super("Audioplayer_1589065353_9a39c6e1be_PlaylistManager");
	}
	
	
	/**
	 * @param playlist Playlist corrente.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so one value is shared across the process rather than held per
		// service instance; EXPAND and SAVE read it, and broadcastLoad and broadcastExpand
		// overwrite it.
		currentPlaylist = playlist;
	}
	

	/**
	 * Reads the persisted status instead of the field, so no reference to the running service is
	 * needed.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An absent key leaves UNKNOWN; a stored string that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)){
			String statusName = prefs.getString(PREF_KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// The preference is read once, so both comparisons test the same value.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops helpers that are still running or pending; the isCancelled checks in onHandleIntent
	 * then pick this up.
	 */
	@Override
	public void onDestroy() {
		// Ferma il caricamento in corso, se non si sta salvando.
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		
		// Ferma l'espansione in corso.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent after another; the LOAD, EXPAND and SAVE branches
		// each begin by setting a working status.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME_INOUT);
				// A missing extra means 86400000 ms (one day); createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to 1 day
				Playlist playlist = null;

				// Controlla il nome del file e prova a caricarlo.
				if(playlistFileName != null && !"".equals(playlistFileName)){
					// On a null result that is not a cancellation, loadPlaylist has already left
					// STALE, NOT_FOUND or ERROR_LOADING in status; on success it leaves FRESH.
					playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

					// Controlla se c'è stata cancellazione.
					if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					}
				} else {
					// A missing or empty file name is reported as an error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				// Notifica all'Activity.
				if(playlist != null)
					broadcastLoad(playlistFileName, playlist);
				else {
					// The status name lets receivers tell a STALE playlist from a NOT_FOUND or
					// ERROR_LOADING one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS_OUT, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME_INOUT, playlistFileName);
					broadcastManager.a(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist(); // Prende quella attuale...
				// Expansion needs a playlist already set by a load, an earlier expand or
				// setCurrentPlaylist.
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept because playlist is reassigned to the expanded result; the id is still
				// needed for later broadcasts.
				final String playlistId = playlist.id;
				
				// ... e la espande.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_IN, 0);
				// All four ids default to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so the caller must
				// supply every one.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_IN, 0);
				int descripResId = intent.getIntExtra(EXTRA_DESCRIPTS_RES_ID_IN, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_IN, 0);
				String sourceFileName = intent.getStringExtra(EXTRA_FILENAME_INOUT);
				// True only with a non-empty name and the flag set; a null name passes the empty
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(sourceFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_IN, false);
				
				// Controlla se c'è stata cancellazione.
				if(cancelled){
					// A cancel that arrived before expansion started is handled here, before any
					// resources are read.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				// Espande la playlist.
				else if(playlist != null){
					final Resources res = getResources();
					if(res != null){
						// Id and title go to the constructor and the other metadata is copied
						// below, so the built playlist keeps the original's description, author,
						// cover and category.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null){
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descripResId);
							String[] trackTypes = res.getStringArray(typesResId);
							
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.coverImage = playlist.coverImage;
							expander.category = playlist.category;
							// build's result replaces the local variable; the original stays in
							// currentPlaylist until broadcastExpand overwrites it.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}

				// Controlla se c'è stata cancellazione.
				if(expander != null && expander.isCancelled()){
					// A cancel delivered while tracks were being added is reported even if a
					// playlist was built.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Completa la comunicazione con l'Activity.
				if(playlist != null){
					// The status becomes EXPANDED before AudioService and listeners are told, so a
					// readStatus call from them already sees it.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and listeners (through broadcastExpand) receive the expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);

					// Notifica all'Activity.
					if(playlist != null)
						broadcastExpand(playlist);
					
					// Salva la playlist, se richiesto.
					if(saveAfterExpanding)
						savePlaylist(playlist, sourceFileName);
				}
				else {
					// Reached when resources were unavailable or expansion gave no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist itself rejects a missing current playlist or file name with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Salva la playlist corrente con il nome specificato.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME_INOUT));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// NOP.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)){
				// Set on the main thread as soon as the intent arrives, while onHandleIntent may
				// still be busy; volatile makes the write visible to the worker thread.
				cancelled = true; 
				
				// Ferma il caricamento o il salvataggio, se c'è uno in corso.
				if(storage != null)
					storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				
				// Ferma l'operazione se c'è un'espansione in corso.
				if(expander != null)
					expander.cancel();
			
				// stopSelf without a start id stops the service even with other requests pending;
				// onDestroy then repeats the helper cancellation.
				stopSelf();
			}
		}
		// Passing the intent to IntentService queues it for onHandleIntent, including the cancel
		// itself.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Apre il file e ne legge i parametri della playlist.
		storage = new Playlist.PlaylistLoader();
		if(storage != null){
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long loadTimeMillis = System.currentTimeMillis();
				storage.load(this, playlistFileName);

				// Se c'è cancellazione o errore ritorna null.
				if(storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Cancelled and failed loads both return null, but only failure changes the
				// status; a cancelled load stays LOADING until onHandleIntent sets
				// CANCELLED_LOADING.
				if(storage.isCancelled() || storage.hasFailed())
					return playlist;

				// Se la playlist è stata caricata correttamente ma è troppo vecchia esce.
				long playlistAgeMillisecs = loadTimeMillis - storage.savedTimeMillis;
				// With the one-day default of 86400000, a playlist saved 90000000 ms before
				// loading is over the limit and becomes STALE; a saved time later than now gives a
				// negative age and is STALE too; a limit of 0 skips the check.
				if(maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Ottiene la playlist dai riferimenti caricati.
				playlist = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch(FileNotFoundException fnfe) {
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass; the order gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// Controlla il nome del file.
		if(playlist == null || playlistFileName == null || "".equals(playlistFileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}

		// Set again because EXPAND reaches here with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		// Memorizza la playlist corrente con il nome specificato.
		storage = new Playlist.PlaylistLoader(playlist);
		if(storage != null){
			try {
				// storage now holds the saving loader, so a cancel during the write targets it,
				// while onDestroy leaves it alone as long as status is SAVING.
				storage.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
				return;
			}
		}
	}
	

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preference are updated together, so broadcasts and readStatus report
		// the same value.
		status = newStatus;
		writeStatusPref(PREF_KEY_STATUS, newStatus);
	}


	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	// Comunica all'Activity il nome del file salvato.
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME_INOUT, playlistFileName);
		broadcastManager.a(broadcastIntent);
	}
	
	private void broadcastLoad(String playlistFileName, Playlist loadedPlaylist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Notifica la playlist all'AudioService.
		AudioService.onPlaylistLoaded(loadedPlaylist);
		// AudioService is told and currentPlaylist replaced before the broadcast goes out, so a
		// receiver calling getCurrentPlaylist gets the loaded playlist.
		currentPlaylist = loadedPlaylist;
		broadcastIntent.putExtra(EXTRA_FILENAME_INOUT, playlistFileName);
		// Receivers get only the id; the playlist object itself is read from the static field.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_OUT, loadedPlaylist.id);
		broadcastManager.a(broadcastIntent);
	}

	private void broadcastExpand(Playlist expandedPlaylist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, as in broadcastLoad, so receivers find the expanded playlist.
		currentPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_OUT, expandedPlaylist.id);
		broadcastManager.a(broadcastIntent);
	}
	
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so setStatus must come first; each error path in this class
		// calls it just before.
		broadcastIntent.putExtra(EXTRA_STATUS_OUT, status.name());
		if(playlistFileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME_INOUT, playlistFileName);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_OUT, playlistId);
		broadcastManager.a(broadcastIntent);
	}
	
}
