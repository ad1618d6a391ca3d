/*
 * Handles one request at a time on the IntentService worker thread. It opens the named file,
 * parses it with AudioCacheMap.read and registers the map. It then sends exactly one local
 * broadcast, whose action tells the outcome.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files directory and registers the
 * map read under that name (AudioCacheService.putCache). The result broadcast carries the name and
 * echoes EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // FileNotFoundException is caught before IOException because it is a subclass, so a
        // missing file gets its own broadcast. The stream is closed on every path.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // The map is registered only after the whole file parsed, so a failed read leaves
            // whatever was registered under that name as it was.
            AudioCacheService.putCache(fileName, map);
            broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
        } catch (IOException e) {
            // Covers both truncated data and a file whose version number read rejects.
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        // The category is added so receivers whose filters list CATEGORY_DEFAULT match. Delivery
        // stays inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete));
    }
}
