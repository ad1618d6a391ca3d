package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: the item EXTRA_KEY gets
 * the path EXTRA_PATH and becomes downloaded, and the file named by EXTRA_AUDIO_CACHE_FILENAME is
 * saved. The map held in memory for that name is updated when there is one, so a later switch
 * back to it keeps the change; otherwise the file is read. The result broadcast carries the
 * extras of the request (key, path, autoplay and its intent). It runs in the foreground as the
 * saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    // The updater's own results; they hide the saver's names.
    static final String BROADCAST_SAVED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        // A notification id of its own, apart from the saver's.
        super("AudioCacheUpdater", 0x0AC0DA7E);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        try {
            // The map in memory is changed when there is one, so a later save of that map keeps
            // this download.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A missing file starts an empty map rather than failing; a file that can't be
                // read ends in ERROR.
                if (getFileStreamPath(fileName).exists()) {
                    try (InputStream in = openFileInput(fileName)) {
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setItemPath creates the item if needed; it must come before setDownloaded, which
            // ignores unknown uris.
            map.setItemPath(key, path);
            // Tells the map's statusListener, when it has one.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.setDownloaded(key, true);
            writeCacheFile(this, fileName, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }
}
