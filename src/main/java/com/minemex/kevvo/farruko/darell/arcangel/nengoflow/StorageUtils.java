package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.os.Environment;

/**
 * Reads the storage state on every call, so a change is seen at once.
 */
public final class StorageUtils {

    /** True when the external storage, which holds the download cache, is mounted writable. */
    public static boolean isStorageAvailable() {
        // Storage mounted read-only is a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued tracks may be downloaded on their own only where the cache can store them. */
    public static boolean isAutoDownloadAllowed() {
        return isStorageAvailable();
    }
}
