package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.PendingIntent;

/**
 * The download cache as the screens use it: the current cache file, downloads and cached items,
 * all keyed by track URI.
 */
public interface PlaybackSession {

    /**
     * Gets a track's CacheItem status, keyed by the track URI like every method here.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setCurrentFile(String fileName);

    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pintent);

    boolean isReady(String uri);

    boolean hasItem(String uri);

    String getItemPath(String uri);

    String getItemName(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);
}
