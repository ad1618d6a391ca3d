package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;

/**
 * Strings of the app shown by the player screens.
 */
final class AppStrings {

    /**
     * The resource that holds the player's name.
     */
    static int getNowPlayingIndex(Context context) {
        // The context is not read; the resource is always app_name.
        return R.string.app_name;
    }

    /**
     * The player's name, from the resource given by getNowPlayingIndex.
     */
    static String getPlayerName(Context context, int resId) {
        return context.getString(resId);
    }
}
