/*
 * Runs the main screen. It asks the playlist manager service to load the playlist file, fills a
 * grid from the current playlist once a load or expand broadcast arrives, and binds
 * AudioCacheService to select the audio_cache file. Tapping a track shows the wait dialog, arms a
 * 30 second timeout and starts a TrackRequest. Once the track comes back, onTrackLoaded reads its
 * tags on a worker thread and hands them to the metadata callback on the main thread. Dialog 2
 * shows infoText, which updateInfoFields builds from the info fields.
 */
package com.galdalia.ramezgalal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist in a grid; a tap on a track fetches it through the audio cache
 * and shows its info (dialog 2) while a wait dialog (3) is up.
 */
public class Audioplayer_Main extends Activity {
    /**
     * Name of the playlist file in app storage; both the load request and the expand-and-save
     * request use it.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache";
    static final String PLAYLIST_ID = "main";
    static final int PROPOSED_COLUMNS = 3;
    /**
     * How long, in ms, after a tap before infoTimeout runs, unless cancelInfoTimeout is called
     * first.
     */
    static final long INFO_TIMEOUT_MILLIS = 30000;

    String lastErrorMessage;
    /**
     * These six strings are package-private so other classes in the package can set them;
     * updateInfoFields formats them into infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoLoaded;
    /**
     * Starts empty and is read only when dialog 2 is created.
     */
    private String infoText = "";

    /**
     * Bound to the main looper, so the timeout and result runnables run on the UI thread, whatever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable infoTimeout = new ErrorToastRunnable(this);
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private AudioCacheService cacheService;

    /**
     * cacheService stays null until the binding connects, and goes back to null when the service
     * disconnects.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A playlist that could not be loaded is built from resources instead; both the loaded
            // and the expanded broadcast just redraw from the current playlist.
            if (Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_Core_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        final RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, PROPOSED_COLUMNS));
        grid.setAdapter(adapter);

        // The receiver is registered before the load request is started, so the result broadcast
        // cannot arrive while nothing is listening.
        final IntentFilter filter = new IntentFilter(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_Core_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Removes any pending timeout so it does not run after the activity is gone.
        cancelInfoTimeout();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** An empty playlist, expanded from the app's arrays and saved. */
    private void expandPlaylist() {
        // The current playlist is replaced by an empty one titled with the app name before the
        // expand request starts. That request names four parallel string arrays and asks for a
        // save to PLAYLIST_FILE.
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
        startService(new Intent(Audioplayer_Core_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_Core_PlaylistManager.class)
                .putExtra(Audioplayer_Core_PlaylistManager.PARAM_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_Core_PlaylistManager.PARAM_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_Core_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_Core_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, R.array.playlist_types)
                .putExtra(Audioplayer_Core_PlaylistManager.PARAM_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_Core_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** Fetches the track and shows its info; the toast follows if nothing comes back in time. */
    private void showTrackInfo(AudioItem item) {
        infoLoaded = false;
        // Dialog 3 is not cancelable, so the back key does not close it.
        showDialog(3);
        // Cancelling first leaves only one timeout pending when taps repeat; infoTimeout runs
        // after 30000 ms.
        cancelInfoTimeout();
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        // Passes cacheService as it stands, which is null if the binding has not connected yet.
        new TrackRequest(this, cacheService, item, new AudioItemTrackCallback(this, item)).start();
    }

    /** Reads the track file's tags off the main thread. */
    void onTrackLoaded(final AudioItem item, final TrackResult result) {
        // A new thread on each call, so setDataSource reads the file off the main thread.
        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(result.path);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Example: artist X with no album or genre gives TrackInfo(X, "", ""); info is
                // null only when all three tags are missing.
                final TrackInfo info = (artist == null && album == null && genre == null)
                        ? null : new TrackInfo(artist == null ? "" : artist, album == null ? "" : album,
                                genre == null ? "" : genre);
                handler.post(() -> new AudioItemMetadataCallback(this, item).onMetadata(info));
            } catch (RuntimeException e) {
                // A RuntimeException, such as setDataSource rejecting the path, posts
                // AudioItemRunnable for the item instead of metadata.
                handler.post(new AudioItemRunnable(this, item));
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing left to free
                }
            }
        }).start();
    }

    void cancelInfoTimeout() {
        handler.removeCallbacks(infoTimeout);
    }

    void updateInfoFields() {
        // Must run before dialog 2 is created, since the dialog copies infoText only at creation.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    void resetInfoDialog() {
        // The activity keeps a managed dialog once it has been created; removing it makes the next
        // showDialog(2) call onCreateDialog again with the current infoText.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.getting_track_info)
                    .setCancelable(false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener captures this row's item, and each bind replaces it, so a recycled view
            // acts for the track it now shows.
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
