/*
 * Launches every activity that the app's package lists for MAIN with the LAUNCHER category and
 * prints a text summary of each. For each one it builds the activity from an explicit copy of the
 * launcher intent and runs it through setup, then calls host.run() and reads the views. It prints
 * the action bar title, the attached list rows, the now-playing fields with seek progress, and the
 * visibility and enabled state of each playback control. The media info provider is set before any
 * screen is built, so every track loaded during setup reports the 2000 ms length.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric, its host here: launches each screen that the manifest lists
 * as a launcher entry, as Android does, and prints what the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The host's media player stand-in learns each track's length (the shipped tones last 2 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The query is limited to this package, so only the app's own launcher entries are
        // visited; if there are none, nothing is printed and only destroy runs.
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Copying main keeps its action and category, and setClassName makes the intent
            // explicit for this one entry.
            Intent launch = new Intent(main).setClassName(host.app, entry.activityInfo.name);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            // Views are read only after host.run() returns, so the printout shows the state after
            // it.
            host.run();
            System.out.println("== " + screen.getActionBar().getTitle() + " (" + entry.activityInfo.name + ")");
            RecyclerView list = screen.findViewById(R.id.recycler);
            // getChildCount counts only the rows attached to the RecyclerView after layout, not
            // every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + (i + 1) + ". " + text(row, R.id.title) + " - " + text(row, R.id.description));
            }
            System.out.println("  now playing: '" + text(screen, R.id.track_title) + "'  time "
                    + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                    + "  seek " + ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
            for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next,
                    R.id.indicator_shuffle, R.id.indicator_repeat}) {
                View control = screen.findViewById(id);
                System.out.println("  [" + screen.getResources().getResourceEntryName(id) + "] "
                        + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + (control.isEnabled() ? "" : ", disabled"));
            }
        }
        // Torn down once, after all screens have been printed.
        host.destroy();
    }

    /**
     * Finds the view by id under either an Activity or a View. Anything that is missing or is not
     * a TextView yields an empty string, so such a row prints as "title - ".
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
