package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

/**
 * Receives the tags read by TrackInfoTask or AssetCopyTask, on the main thread; null when the
 * track could not be read.
 */
interface TrackInfoListener {
    /**
     * trackInfo is null when the track could not be read, so it must be handled.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
