/*
 * Opens each of the two screens in turn on one Host and checks what shows once the services have
 * answered: the action bar title, the tints of the play and shuffle controls, both times at 0:00
 * and the title of the list's third row. Each screen is built with setup, and then host.run
 * delivers the intents it started, so the list and controls are filled before any assertion.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void eachScreenOpensWithItsTitleAndTracks() {
        assertScreen(Audio585900.class, "Nengo Flow Hits", "Tone Three");
        assertScreen(Audio585904.class, "Nengo Flow Radio", "Tone Two");
    }

    private void assertScreen(Class<? extends Activity> type, String title, String lastRow) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        // The screen's started intents reach the services only through host.run, so without this
        // call the checks would see the screen before any reply.
        host.run();
        assertEquals(title, screen.getActionBar().getTitle());
        // The controls take the toolbar theme's text colours: white (told as 0xFE white, -1
        // meaning "none" to the screens), and its secondary colour for shuffle and repeat while off.
        assertEquals(tint(0xFEFFFFFF), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint(0xB3FFFFFF), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list's playlist entry was expanded into its tracks.
        assertEquals(3, list.getAdapter().getItemCount());
        // getChildAt(2) is the third laid-out row, so the list must hold at least three children
        // here; lastRow names the track expected in it.
        assertEquals(lastRow, ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Builds the filter the controls are expected to carry: the given colour in SRC_IN mode.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
