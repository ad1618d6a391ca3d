package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor (execute with the descriptor from
 * getAssets().openFd(path)); the descriptor is closed afterwards.
 */
final class AssetCopyTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetCopyTask(Audio585900.TrackInfoReceiver receiver) {
        super(receiver);
        this.listener = null;
    }

    AssetCopyTask(TrackInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException exception) {
            // Not readable as media
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                descriptor.close();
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
            // An asset has no stream info; the receiver shows null (asset not read) the same way.
            receiver.setTrackInfo(trackInfo != null ? ShoutcastInfo.empty() : null);
        }
    }
}
