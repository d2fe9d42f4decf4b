/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * load reads a file through Playlist.PlaylistLoader and checks its age, expand builds a new
 * playlist from the current playlist plus four string-array resources, and save writes the current
 * playlist. Each status change goes through setStatus, which keeps it in a field and also in
 * shared preferences, so static helpers such as isLoadingOrExpanding can read it from other
 * components. The static currentPlaylist is shared between requests: load and expand replace it,
 * and expand and save read it. A cancel intent skips the queue and is acted on in onStartCommand.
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

public class Audioplayer_1589066599_3558d68fc2_PlaylistManager extends IntentService
{
	/**
	 * Actions accepted by the service; CANCEL is acted on in onStartCommand, the other three in
	 * onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions sent through the local broadcaster; ERROR and PLAYLIST_NOT_LOADED both
	 * carry EXTRA_STATUS holding a PlaylistStatus name.
	 */
	public static final String BROADCAST_ERROR = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Intent extras; the four RES_ID extras are int resource ids of string arrays read during
	 * expansion, and each defaults to 0 when absent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.galdalia.ramezgalal.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galdalia.ramezgalal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galdalia.ramezgalal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galdalia.ramezgalal.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galdalia.ramezgalal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the shared preferences file holding the persisted status; getActionPrefix also uses
	 * it, with a trailing dot, since every action and broadcast constant above starts with that
	 * text.
	 */
	private static final String PREFS_NAME = "com.galdalia.ramezgalal.Audioplayer_1589066599_3558d68fc2.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// The playlist that we are currently working with
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so later load and expand requests handled by the same
	 * instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Status of this instance only; getStatus reads the persisted copy instead, so callers without
	 * the instance see the same value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1589066599_3558d68fc2_PlaylistManager()
	{
		// The string is the name given to the worker thread.
		super("Audioplayer_1589066599_3558d68fc2_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
	 * gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589066599_3558d68fc2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads a playlist from the specified filename. Returns null if the file
	// could not be read, or if it is older than maxAgeMilliSeconds (when that
	// is positive); the status is updated accordingly.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;
		// The loader is published to the field before loading starts so that onStartCommand or
		// onDestroy can switch it to cancel mode while load runs.
		Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled without failing, no branch here sets a status, so
				// it stays LOADING as set by onHandleIntent.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// With maxAge 86400000 and a timestamp 3600000 ms before now, age is 3600000
					// and the playlist is accepted as FRESH; a negative age, meaning a timestamp
					// after now, counts as STALE unless the check is turned off.
					long ageInMilliSeconds = now - playlistLoader.timestamp;
					if (maxAgeMilliSeconds <= 0L ||
						(ageInMilliSeconds >= 0L && ageInMilliSeconds <= maxAgeMilliSeconds))
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, so the NOT_LOADED broadcast reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Returns the last stored status of the playlist manager
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			// saveStatus writes the enum name, which valueOf turns back into the constant; any
			// other stored string would make valueOf throw IllegalArgumentException.
			if (settings.contains(PREFS_STATUS))
			{
				// If the status is defined return it
				return PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}

	/**
	 * Sets the playlist that the next expand or save request reads through getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Saves the playlist to disk at filename and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// If some of the parameters are invalid, notify the handler
		if (playlist == null || filename == null || "".equals(filename))
		{
			// The failure status is set before broadcastError because that method reads the status
			// field.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast the failure
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is also what keeps onDestroy from switching the loader to cancel mode while
			// the file is written.
			setStatus(PlaylistStatus.SAVING);
			// Actual saving of the playlist to disk
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				// On success the method returns at once, so the error status and broadcast after
				// the catch run only when save throws IOException.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast the failure
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcastError and the NOT_LOADED broadcast read the field, so it must be set before they
	 * are called.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Persist the status so that other components can query it
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reported status is whichever was set last, so callers set the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Returns true if a playlist is being expanded.
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so any component with a context can ask without a reference
		// to the service.
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	// Returns true if a playlist is loading or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING);
	}

	// Returns true if a playlist is saving or expanding.
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast helper sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading in case it's still going
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isActive() || playlistLoader.isPending()))
		{
			// The status check above leaves a save in progress alone; only load work is switched
			// to cancel mode.
			playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
		}
		if (playlistExpander != null &&
			(playlistExpander.isActive() ||
			 playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Handles the load, expand and save commands and broadcasts their results.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
				// passes 0 to turn the check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation outweighs the result: even when a playlist was read, a cancel
					// flag on the service, loader or expander reports CANCELLED_LOADING and the
					// playlist is dropped.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService is told first, and currentPlaylist is replaced before
							// the broadcast goes out, so a receiver of LOADED can read the new
							// playlist through getCurrentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
					}
					else
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist().
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null)
				{
					String originalPlaylistId = sourcePlaylist.id;
					// A missing id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off here; with a null filename the flag
					// is still read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// Checked before any expander is created, so a cancel that came earlier ends
					// the request at once.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Published to the field so a cancel can reach it; the new expander
							// starts from the source's id and title, and the four metadata fields
							// below are copied from the source before the tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.artwork = sourcePlaylist.artwork;
								expander.language = sourcePlaylist.language;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancel that arrives during addTracks is seen here and outweighs any
					// playlist built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is set before the optional save, which then moves the status to
						// SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed to the audio service.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later save
							// request writes the expanded form.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The save sends its own SAVED or ERROR broadcast after the EXPANDED
							// one.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is neither a filename nor an id, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist or a null or empty filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do; cancelling is handled in onStartCommand()
			}
		}
	}

	// A cancel request is handled as soon as it arrives instead of waiting in
	// the queue: running work is told to stop and the service stops itself.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass and queued; when it reaches
		// onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
