/*
 * Reads a remote track's tags with MediaMetadataRetriever in doInBackground and hands the
 * TrackInfo, or null when unreadable, to deliver in onPostExecute; each constructor sets one
 * result target and leaves the other null.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (execute with its http(s) address).
 */
final class TrackInfoTask extends BaseInfoTask<String, TrackInfo> {

    TrackInfoTask(Audio585900.TrackInfoReceiver receiver) {
        super(receiver, null);
    }

    TrackInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; with none, the array error is caught below and
            // gives null.
            retriever.setDataSource(sources[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException exception) {
            // Not readable as media
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(trackInfo);
    }
}
