package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's time texts.
 */
final class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int ms) {
        // Rounds down to whole seconds: 3725999 ms gives 3725 s, shown as "1:02:05"; 59999 ms
        // gives "0:59".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
