package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

/**
 * The status of a Shoutcast stream, as its 7.html page gives it.
 */
final class ShoutcastInfo {

    // The one "no stream info" instance; callers compare against it by reference.
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Counts as the page gives them; no range is checked.
     */
    final int currentListeners;
    // 0 when the stream is down, 1 when it is up.
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String name;

    // Arguments in the order of the 7.html fields.
    ShoutcastInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * All counts 0 and the name empty, so onlineStatus reads as down.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title; empty when there is none.
     */
    String getName() {
        return name;
    }
}
