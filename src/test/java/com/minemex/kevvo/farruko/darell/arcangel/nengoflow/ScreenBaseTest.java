/*
 * Tests behavior the two screens share: up navigation to a parent, and keeping the track-info
 * dialog, a pending info fetch, the now-playing title and refresh progress across a rotation or a
 * rebuilt process. It also tests the time formatter, the blink helper and the go-to-current-track
 * message. The screens are driven through Robolectric controllers, and every lifecycle step here
 * is followed by host.run(). setUp queues each AsyncTask in fetches instead of running it, so a
 * test can rotate between starting and finishing a fetch. ManagedDialogs sends the screens' dialog
 * calls to the framework, so its saved-state handling rebuilds an open dialog after recreate.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** AndromoActivity's part in both screens, and the helpers they share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenBaseTest.ManagedDialogs.class)
public class ScreenBaseTest {
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio585900.class, Audio585904.class);
    private final Host host = new Host();
    /** The info fetches (AsyncTasks), held until the test runs them. */
    private final List<Runnable> fetches = new ArrayList<>();

    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    /**
     * Robolectric keeps the screens' dialogs in a map of its own that is never saved; this lets
     * the framework manage them, so a rotation saves and restores them as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow belongs to, so each call reaches the
         * dialogs of the right screen.
         */
        @RealObject Activity real;

        /**
         * The one-argument form goes through the two-argument override with null args, so both
         * forms end in the framework.
         */
        @Implementation protected void showDialog(int id) { showDialog(id, null); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return reflector(FrameworkDialogs.class, real).showDialog(id, args); }
        @Implementation protected void dismissDialog(int id) { reflector(FrameworkDialogs.class, real).dismissDialog(id); }
        @Implementation protected void removeDialog(int id) { reflector(FrameworkDialogs.class, real).removeDialog(id); }
    }

    @Before
    public void setUp() {
        // While this executor is set, an executed AsyncTask is only added to fetches; nothing runs
        // until runFetches.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Each data source reports a 2000 ms duration and no preparation delay, so pressing play
        // can start playback at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private ActivityController<? extends Activity> launch(Class<? extends Activity> type) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        host.run();
        return screen;
    }

    private void rotate(ActivityController<? extends Activity> screen) {
        // recreate destroys the screen and builds a new one from its saved state, as a rotation
        // does; screen.get() then returns the new instance.
        screen.recreate();
        host.run();
    }

    private void runFetches() {
        // Runs a copy, so a fetch queued while this loop runs stays in fetches for the next call
        // instead of changing the list being walked.
        for (Runnable fetch : new ArrayList<>(fetches)) {
            fetches.remove(fetch);
            fetch.run();
        }
        // Delivers the results the fetches posted to the main looper, so the dialog is filled
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Picks "track info" (group 6) in the context menu of a row. */
    private static void trackInfo(Activity screen, int row) {
        // The item id carries the row index; group 6 picks the info entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String rowTitle(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt counts laid-out rows, so row is a list position only while the list is
        // scrolled to the top.
        return text(list.getChildAt(row).findViewById(R.id.title));
    }

    private static String infoTitle() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void upLeadsToTheParentWhereOneExists() {
        Activity child = launch(Audio585904.class).get();
        // The child screen shows the up arrow; picking home starts Audio585900 with CLEAR_TOP and
        // finishes the child.
        assertTrue((child.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio585900.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());

        // Audio585900 is the only parent listed, and a screen is not its own parent.
        Activity top = launch(Audio585900.class).get();
        // No up arrow on the top screen; home there starts nothing and leaves it open.
        assertEquals(0, top.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        top.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
    }

    @Test
    public void rotationKeepsInfoDialogPendingFetchTitleAndRefreshProgress() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> screen = launch(type);
            String first = rowTitle(screen.get(), 0);
            String second = rowTitle(screen.get(), 1);
            // Starts playback of row 0 so the now-playing title is set before the rotation.
            screen.get().findViewById(R.id.play).performClick();
            host.run();
            assertEquals(first, text(screen.get().findViewById(R.id.track_title)));

            trackInfo(screen.get(), 0);
            runFetches();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals(first, infoTitle());
            rotate(screen);
            // A new dialog object with the same title is showing: the framework rebuilt it from
            // the saved state.
            assertNotSame(shown, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(first, infoTitle());
            assertEquals(first, text(screen.get().findViewById(R.id.track_title)));
            ShadowDialog.getLatestDialog().dismiss();

            // The fetch cut off by the rotation is started again by the new screen.
            trackInfo(screen.get(), 1);
            rotate(screen);
            runFetches();
            assertEquals(second, infoTitle());
            ShadowDialog.getLatestDialog().dismiss();

            // So too when the process was ended meanwhile: no list is loaded when the fetch starts.
            trackInfo(screen.get(), 1);
            // The state is saved and the screen destroyed; clearing the managers' in-memory lists
            // (sharedPlaylist for one manager, lastPlaylist for the other) leaves only the bundle
            // when the screen is rebuilt with setup(saved).
            Bundle saved = new Bundle();
            screen.saveInstanceState(saved).pause().stop().destroy();
            ReflectionHelpers.setStaticField(Audio585900_PlaylistManager.class, "sharedPlaylist", null);
            ReflectionHelpers.setStaticField(Audio585904_PlaylistManager.class, "lastPlaylist", null);
            screen = Robolectric.buildActivity(type).setup(saved);
            host.run();
            runFetches();
            assertEquals(second, infoTitle());
            ShadowDialog.getLatestDialog().dismiss();

            // The playlist manager is still expanding the list when the screen turns.
            host.app.getSharedPreferences(getClass().getPackage().getName() + "." + type.getSimpleName()
                    + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
            rotate(screen);
            // An expanded action view on the refresh item is the progress indicator.
            assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void gotoCurrentTrackShowsItsMessage() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launch(type).get();
            ShadowToast.reset();
            // clickMenuItem returns true when the screen handles the item; with no track played
            // the toast is the no_current_track string.
            assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void timeSwitchesToHoursAtOneHour() {
        // Milliseconds are cut down to whole seconds: 999 gives 0:00 and 3,599,999 still gives
        // 59:59 in minute form; from 3,600,000 the hour form is used, and 36,069,000 (36,069 s =
        // 10 h, 1 min, 9 s) gives 10:01:09.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:01:09", TimeFormatter.format(36_069_000));
    }

    @Test
    public void blinkKeepsOneBeatAndStops() {
        AtomicInteger runs = new AtomicInteger();
        // The counter records how many times the controller runs its action.
        BlinkController blink = new BlinkController(runs::incrementAndGet);
        blink.start();
        // A second start, as each "paused" broadcast gives, must not add a beat.
        blink.start();
        // After one second the action has run twice; a second beat from the repeated start would
        // raise the count.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs.get());
        blink.stop();
        // After stop the count stays at 2 through another second, so no beat is left queued.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs.get());
    }
}
