/*
 * Deletes each given path on a background thread, then hands the listener, on the main thread, one
 * flag that is true unless some existing file could not be deleted.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class MediaFilesDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onCompleted(boolean mediaFilesDeleted);
    }

    private final Listener listener;

    public MediaFilesDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Null or empty paths are skipped and do not clear the flag.
            if (path == null || path.length() <= 0)
                continue;
            File f = new File(path);
            // A missing file counts as gone, so paths {"", "/a"} with /a absent give true.
            if (f.exists() && !f.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.listener != null)
            this.listener.onCompleted(deleted);
    }
}
