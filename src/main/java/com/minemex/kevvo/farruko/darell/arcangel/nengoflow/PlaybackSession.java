package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.PendingIntent;

/**
 * The download cache as the screens use it: the current cache file, downloads and cached items,
 * all keyed by track URI.
 */
public interface PlaybackSession {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    void setCurrentFile(String fileName);

    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pintent);

    boolean isReady(String uri);

    boolean hasItem(String fileName);

    String getItemPath(String fileName);

    String getItemName(String fileName);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);
}
