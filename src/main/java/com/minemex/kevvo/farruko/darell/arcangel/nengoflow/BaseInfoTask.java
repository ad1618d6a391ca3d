package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info tasks. Results are delivered on the main thread in
 * onPostExecute; a cancelled task delivers nothing.
 */
abstract class BaseInfoTask<P, R> extends AsyncTask<P, Void, R> {

    // Audio585900's receiver; null when the task reports to an Audio585904 listener instead.
    final Audio585900.TrackInfoReceiver receiver;
    // Audio585904's listener of TrackInfoTask and AssetCopyTask; null otherwise.
    private final TrackInfoListener listener;

    /**
     * One of receiver and listener should be non-null: deliver falls back to receiver whenever
     * listener is null.
     */
    BaseInfoTask(Audio585900.TrackInfoReceiver receiver, TrackInfoListener listener) {
        this.receiver = receiver;
        this.listener = listener;
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each tag is null when the file does not carry it.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * A failure while releasing is ignored, since the retriever is not used again.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /**
     * Hands the tags read by TrackInfoTask or AssetCopyTask to the listener or the receiver.
     */
    void deliver(TrackInfo trackInfo) {
        // The listener gets the tags themselves, null included; the receiver gets only whether the
        // file was read.
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
        else {
            // A file has no stream info; the receiver shows null (file not read) the same way.
            receiver.setTrackInfo(trackInfo != null ? ShoutcastInfo.empty() : null);
        }
    }
}
