/*
 * Loads the app-private cache file named by EXTRA_FILENAME into an AudioCacheMap, registers it
 * with AudioCacheService under that same name, and broadcasts the outcome locally. IntentService
 * handles each request in turn on its worker thread.
 */
package com.galdalia.ramezgalal;

import static com.galdalia.ramezgalal.AudioCacheService.*;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache app file FILENAME and registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The action stays the error action unless the load succeeds or the file is missing, so an
        // IOException still ends in a broadcast.
        String action = BROADCAST_LOADER_ERROR;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
            action = BROADCAST_LOADER_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_LOADER_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The merge-and-delete flag is passed back, defaulting to false, so the receiver of the
        // result can act on it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
