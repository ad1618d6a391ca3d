package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {

    /** The preference that holds the name of the player type. */
    private static final String PREF_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type chosen by the user, STREAM when none was chosen.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
