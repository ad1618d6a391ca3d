package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service, which is not rebuilt: no ad is loaded and the ad layout is left
 * empty.
 */
final class AdHelper {

    /**
     * Load an ad into the layout; with no ad service the layout stays empty.
     */
    static void loadInto(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Resume the ad service; there is none.
     */
    static void resume() {
    }
}
