package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (execute with its http(s) address).
 */
final class TrackInfoTask extends BaseInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    TrackInfoTask(Audio585900.TrackInfoReceiver receiver) {
        super(receiver);
        this.listener = null;
    }

    TrackInfoTask(TrackInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException exception) {
            // Not readable as media
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
        else {
            // A file has no stream info; the receiver shows null (file not read) the same way.
            receiver.setTrackInfo(trackInfo != null ? ShoutcastInfo.empty() : null);
        }
    }
}
