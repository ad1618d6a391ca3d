package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and themes named by attributes of the app theme.
 */
final class ThemeUtil {

    /**
     * The colour an attribute of the context's theme holds, or 0 when it holds none.
     */
    static int resolveColor(Context context, int attr) {
        // 0 is also the value of transparent black, so a theme colour of that value can't be told
        // from none.
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The style resource an attribute of the context's theme names, or 0 when it names none.
     */
    static int resolveThemeResId(Context context, int attr) {
        // The array is recycled on every path; the value is read before recycle, after which it
        // can't be used.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with a style laid over it.
     */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        // A new theme, so the style isn't laid over the context's own theme, which its views
        // share.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // With force true the style's values replace those the context's theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary colour, or 0 when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, used for controls that are off, or the fallback.
     */
    static int getInactiveColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The theme's primary text colour, or the fallback.
     */
    static int getTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorPrimary, fallback);
    }

    /**
     * The fallback is returned when the theme doesn't set the attribute.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        }
        finally {
            a.recycle();
        }
    }
}
