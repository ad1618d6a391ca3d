package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;

/**
 * The podcast settings; the app offers no way to change them.
 */
final class PodcastPreferences {

    /**
     * The player type: tracks are always streamed.
     */
    static PlayerType getPlayerType(Context context) {
        // Always STREAM, whatever the context holds.
        return PlayerType.STREAM;
    }
}
