package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info tasks. Results are delivered on the main thread in
 * onPostExecute; a cancelled task delivers nothing.
 */
abstract class BaseInfoTask<P, R> extends AsyncTask<P, Void, R> {

    // Audio585900's receiver; null when the task reports to an Audio585904 listener instead.
    final Audio585900.TrackInfoReceiver receiver;

    BaseInfoTask(Audio585900.TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
