/*
 * Drives AudioService from each screen's buttons, options menu, row taps and row context menus,
 * and checks the service's state against what the screen shows. Each launch tears down the
 * previous Host and builds a new one, so every launch starts with new services and, unless kept,
 * cleared saved modes. After every action a helper calls host.run, so started intents reach the
 * service and its broadcasts reach the screen before anything is asserted. The idle helper also
 * moves the main looper's clock, which is how positions, the pause blink and track ends are
 * reached. Most tests repeat their steps for both screens.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioService.PlaybackState.Paused;
import static com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioService.PlaybackState.Playing;
import static com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Playing a screen's list through AudioService, driven from the screens' own controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the preferences file that launch clears, the one named after AudioActivity.
     */
    private static final String PKG = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.";
    /**
     * The order matters: the autoplay test picks the other screen with 1 - indexOf.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio585900.class, Audio585904.class);
    /**
     * Null until the first launch, which is why tearDown checks it.
     */
    private Host host;
    private Activity screen;

    /**
     * Runs before any launch, so the first player of each test already reads a 10000 ms track; the
     * failing-track test replaces the provider.
     */
    @Before
    public void setUp() {
        // Every track lasts 10 s (the stand-in MediaPlayer needs its media info).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.destroy();
        }
    }

    /** A fresh process: new services, saved modes cleared unless kept. */
    private void launch(Class<? extends Activity> type, Intent intent, boolean keepModes) {
        // The old Host's services get onDestroy before the new Host clears the process-wide
        // singletons, as a restart of the process would.
        tearDown();
        host = new Host();
        if (!keepModes) {
            // Clears the saved shuffle and repeat modes; the shuffle test passes keepModes true to
            // see them survive a relaunch.
            host.app.getSharedPreferences(PKG + "AudioActivity", 0).edit().clear().commit();
        }
        // setClass points the given intent at the screen, so extras such as fromNotification or
        // AutoPlayTrack arrive as its launch intent.
        screen = Robolectric.buildActivity(type, intent.setClass(host.app, type)).setup().get();
        host.run();
    }

    /** A launch from the notification: no autoplay. */
    private void launchIdle(Class<? extends Activity> type) {
        launch(type, new Intent().putExtra("fromNotification", true), false);
    }

    private AudioService service() {
        // The same instance the Host delivers intents to, so its state is that of the running
        // service.
        return host.service(AudioService.class);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        // A child index, not an adapter position; the two agree only while every row from the
        // first is laid out.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    /**
     * A bare RoboMenuItem carries only the id, so the screen's handling is tested without an
     * inflated menu.
     */
    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /**
     * Moves the main looper's clock by ms and runs the callbacks due in that span, then delivers
     * whatever they started.
     */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.run();
    }

    /** The row's context menu, as its long press builds it. */
    private List<MenuItem> contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu calls the row's context menu listener as a long press would, filling
        // the builder.
        row(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private List<Integer> mediaGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : contextMenu(position)) {
            // Groups 14 to 18 are the row's media actions, as the context menu test uses them: 14
            // play, 15 resume, 16 pause, 17 stop and 18 restart; other groups such as 4 (share)
            // are left out.
            if (item.getGroupId() >= 14 && item.getGroupId() <= 18) {
                groups.add(item.getGroupId());
            }
        }
        return groups;
    }

    private void select(int position, int group) {
        for (MenuItem item : contextMenu(position)) {
            if (item.getGroupId() == group) {
                // The screen must claim the item; if no item of the group is found, the loop ends
                // in the AssertionError below.
                assertTrue(screen.onContextItemSelected(item));
                host.run();
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + position);
    }

    private void assertPlaying(String title) {
        // Checks the service and the screen's title together, so a broadcast that has not reached
        // the screen fails here.
        assertEquals(Playing, service().getPlaybackState());
        assertEquals(title, service().getTitle());
        assertEquals(title, text(R.id.track_title));
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each call of sharedText reads the next
        // share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void pressingPlayOrTappingATrackPlaysItWithItsTimes() {
        for (Class<? extends Activity> type : SCREENS) {
            launchIdle(type);
            // launchIdle gives no autoplay, so the service has no track until play is pressed.
            assertFalse(service().hasTrack());
            click(R.id.play);
            assertPlaying(rowTitle(0));
            row(1).performClick();
            host.run();
            assertPlaying(rowTitle(1));
            // While playing, its notification opens this screen, marked as opened from there.
            Intent open = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(type.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));
            // The provider's 10000 ms shows as 0:10; after idle(2000) the current time reads 0:02.
            assertEquals("0:10", text(R.id.time_total));
            assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
            idle(2000);
            assertEquals("0:02", text(R.id.time_current));
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        for (Class<? extends Activity> type : SCREENS) {
            launch(type, new Intent(), false);
            // Plays for 3000 ms first, so the paused position is at least 3000 and shows 0:03.
            idle(3000);
            click(R.id.pause);
            assertEquals(Paused, service().getPlaybackState());
            assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
            int position = service().getPosition();
            assertTrue(position >= 3000);
            idle(500);
            // While paused the time blinks: hidden after 500 ms, shown again after another 500 ms.
            assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
            assertEquals("0:03", text(R.id.time_current));
            click(R.id.play);
            assertPlaying(rowTitle(0));
            // Play resumes from the paused position, not from zero; one more second then reads
            // 0:04, shown without blinking.
            assertTrue(service().getPosition() >= position);
            idle(1000);
            assertEquals("0:04", text(R.id.time_current));
            assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        }
    }

    @Test
    public void stopFromTheOptionsMenu() {
        for (Class<? extends Activity> type : SCREENS) {
            launch(type, new Intent(), false);
            menu(R.id.stop);
            assertEquals(Stopped, service().getPlaybackState());
            assertFalse(service().hasTrack());
            assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
            // Stop clears the title and time as well as the player.
            assertEquals("", text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
        }
    }

    @Test
    public void nextAndPreviousWithAndWithoutAPlayer() {
        for (Class<? extends Activity> type : SCREENS) {
            launch(type, new Intent(), false);
            click(R.id.next);
            assertPlaying(rowTitle(1));
            click(R.id.prev);
            assertPlaying(rowTitle(0));

            // Nothing playing: the list's current track moves, and play starts there.
            launchIdle(type);
            click(R.id.next);
            click(R.id.next);
            // idle(100) lets any delayed start run, so no track after it shows that next only
            // moved the list's current row.
            idle(100);
            assertFalse(service().hasTrack());
            assertTrue(row(1).isActivated());
            click(R.id.play);
            assertPlaying(rowTitle(1));
        }
    }

    @Test
    public void theSeekBarSeeks() {
        for (Class<? extends Activity> type : SCREENS) {
            launch(type, new Intent(), false);
            SeekBar bar = (SeekBar) view(R.id.seekbar);
            assertEquals(10000, bar.getMax());
            // Calls the listener directly with fromUser true, as a drag would: 6000 of the bar's
            // 10000 maximum, shown as 0:06.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
            host.run();
            assertEquals(6000, service().getPosition());
            assertEquals("0:06", text(R.id.time_current));
            idle(1000);
            assertTrue(service().getPosition() >= 7000);
        }
    }

    @Test
    public void shuffleAndRepeatAreSetKeptAndHonoured() {
        for (Class<? extends Activity> type : SCREENS) {
            launchIdle(type);
            // The repeat indicator steps OFF, ONE_TRACK, ALL_TRACKS; the menu item sets OFF
            // directly.
            click(R.id.indicator_repeat);
            assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
            click(R.id.indicator_repeat);
            assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
            menu(R.id.repeat_mode_off);
            assertEquals(RepeatMode.OFF, service().getRepeatMode());
            click(R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
            // The rows show the new order at once: a tapped row plays its own track.
            String before = rowTitle(1);
            // Reshuffles, at most 20 times, until the service's second track differs from the row
            // shown before, so the check below can tell the new order from the old one.
            for (int i = 0; i < 20 && before.equals(service().getPlaylist().getItem(1).title); i++) {
                menu(R.id.shuffle_mode_on);
            }
            String shown = rowTitle(1);
            row(1).performClick();
            host.run();
            assertPlaying(shown);
            menu(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
            menu(R.id.shuffle_mode_on);
            // Leaves shuffle on and single repeat set, for the relaunch below to read back.
            menu(R.id.repeat_mode_single);

            // After a restart the saved modes hold: the track that ends plays again.
            launch(type, new Intent(), true);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
            String first = service().getTitle();
            // 10500 ms passes the 10 s end by 500 ms; with single repeat the same track starts
            // again, so the position is exactly 500.
            idle(10500);
            assertPlaying(first);
            assertEquals(500, service().getPosition());

            // Shuffled without repeat: each track plays once, then it stops.
            menu(R.id.repeat_mode_off);
            List<String> played = new ArrayList<>(List.of(first));
            // Each idle of 10000 ms passes a whole track; three tracks played, all distinct, and
            // then a stop means each track played once.
            for (int i = 0; i < 3; i++) {
                idle(10000);
                if (service().isPlaying()) {
                    played.add(service().getTitle());
                }
            }
            assertEquals(Stopped, service().getPlaybackState());
            assertEquals(3, played.size());
            assertEquals(3, played.stream().distinct().count());
        }
    }

    @Test
    @Config(shadows = PlaylistTest.SwappedArrays.class)
    public void autoplayOnAFreshLaunchAndTheAutoPlayTrackExtra() {
        for (Class<? extends Activity> type : SCREENS) {
            launch(type, new Intent(), false);
            assertPlaying(rowTitle(0));
            assertEquals("0:10", text(R.id.time_total));
            launch(type, new Intent().putExtra("AutoPlayTrack", 2), false);
            assertPlaying(rowTitle(2));
            // A fresh launch of the other screen, its list built before the player answers, leaves this list playing.
            String title = rowTitle(2);
            // The shadow from the Config above swaps a resource array: the other screen's track
            // types all read asset for this launch, and the map is cleared right after, so later
            // launches read the real arrays.
            PlaylistTest.SwappedArrays.swapped.put(type == Audio585900.class ? R.array.Audio585904_track_types
                    : R.array.Audio585900_track_types, new String[] {"asset", "asset", "asset"});
            // Built on the same Host, not through launch, so the service playing this screen's
            // list stays.
            Robolectric.buildActivity(SCREENS.get(1 - SCREENS.indexOf(type))).setup();
            host.run();
            PlaylistTest.SwappedArrays.swapped.clear();
            assertEquals(Playing, service().getPlaybackState());
            assertEquals(title, service().getTitle());
        }
    }

    @Test
    public void shareWhatIsPlayingAndATrack() {
        for (Class<? extends Activity> type : SCREENS) {
            launch(type, new Intent(), false);
            menu(R.id.share);
            assertEquals("Listening to " + rowTitle(0), sharedText());
            // Group 4 on row 2 shares that row's track, not the one playing.
            select(2, 4);
            assertEquals("Listening to " + rowTitle(2), sharedText());
        }
    }

    @Test
    public void aRowsContextMenuPlaysPausesResumesRestartsAndStops() {
        for (Class<? extends Activity> type : SCREENS) {
            launchIdle(type);
            // With nothing playing, a row offers only play (14).
            assertEquals(List.of(14), mediaGroups(1));
            select(1, 14);
            assertPlaying(rowTitle(1));
            // Once row 1 plays, its menu offers pause, stop and restart, while row 0 still offers
            // only play.
            assertEquals(List.of(16, 17, 18), mediaGroups(1));
            assertEquals(List.of(14), mediaGroups(0));
            idle(3000);
            select(1, 16);
            assertEquals(Paused, service().getPlaybackState());
            assertEquals(List.of(15, 17, 18), mediaGroups(1));
            select(1, 18);
            // Restart (18) while paused puts the position back to 0.
            assertEquals(0, service().getPosition());
            assertEquals("0:00", text(R.id.time_current));
            select(1, 15);
            assertPlaying(rowTitle(1));
            select(1, 17);
            assertEquals(Stopped, service().getPlaybackState());
            assertEquals(List.of(14), mediaGroups(1));
        }
    }

    @Test
    public void aFailingTrackIsReportedAndSkipped() {
        // The first track given to the player can't be played.
        int[] calls = {0};
        // calls counts media info requests; only the first gets null, so Tone One fails and the
        // service goes on to Tone Two.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> calls[0]++ == 0 ? null : new MediaInfo(10000, 0));
        launch(Audio585900.class, new Intent(), false);
        assertPlaying("Tone Two");

        // Nothing of the list plays: with repeat all, each track is tried once, then the error
        // stays shown.
        menu(R.id.repeat_mode_all);
        // Every request now fails. Next from Tone Two tries Tone Three, Tone One and then Tone Two
        // again: three calls, and the last failure names Tone Two.
        calls[0] = 0;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            calls[0]++;
            return null;
        });
        click(R.id.next);
        assertEquals(Stopped, service().getPlaybackState());
        assertEquals(3, calls[0]);
        assertEquals("Unable to play Tone Two", text(R.id.track_title));
    }

    @Test
    public void theEndOfTheListWithEachRepeatMode() {
        launchIdle(Audio585900.class);
        int[] ids = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // What follows the end of the last row: nothing with repeat off, Tone Three again with
        // single, Tone One with all.
        String[] after = {null, "Tone Three", "Tone One"};
        for (int i = 0; i < ids.length; i++) {
            menu(ids[i]);
            // Tapping row 2 starts the last track each time, so idle(10000) reaches its end.
            row(2).performClick();
            host.run();
            idle(10000);
            if (after[i] == null) {
                assertEquals(Stopped, service().getPlaybackState());
                assertEquals("", text(R.id.track_title));
            } else {
                assertPlaying(after[i]);
            }
        }
    }

    @Test
    public void previousAndNextAtTheEndsOfTheList() {
        launch(Audio585900.class, new Intent(), false);
        // With repeat off, previous on the first track stays there, and next on the last stays on
        // Tone Three.
        click(R.id.prev);
        assertPlaying("Tone One");
        row(2).performClick();
        host.run();
        click(R.id.next);
        assertPlaying("Tone Three");
        // With repeat all, next and previous wrap round the ends of the list.
        menu(R.id.repeat_mode_all);
        click(R.id.next);
        assertPlaying("Tone One");
        click(R.id.prev);
        assertPlaying("Tone Three");
    }
}
