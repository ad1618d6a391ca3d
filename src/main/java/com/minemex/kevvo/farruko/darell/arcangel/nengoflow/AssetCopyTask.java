/*
 * Runs as a BaseInfoTask: doInBackground reads the tags of the descriptor's byte range and always
 * releases the retriever and closes the descriptor, even on failure; onPostExecute hands the
 * result, null when the asset is not readable media, to whichever of the receiver or listener was
 * given.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor (execute with the descriptor from
 * getAssets().openFd(path)); the descriptor is closed afterwards.
 */
final class AssetCopyTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {

    AssetCopyTask(Audio585900.TrackInfoReceiver receiver) {
        super(receiver, null);
    }

    AssetCopyTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because the descriptor can cover a file that holds more
            // than this one asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException exception) {
            // Not readable as media
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(trackInfo);
    }
}
