package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The screens' playlist jobs: open, refresh, leave and reopen; and the paths they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.SwappedArrays.class)
public class PlaylistTest {
    /**
     * Ends with a dot, so action and extra names are appended straight to it.
     */
    private static final String PKG = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.";
    /**
     * SCREENS, MANAGERS, FILES, TYPES and CRAWLED are read by the same index: entry s of each
     * belongs to one screen.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio585900.class, Audio585904.class);
    private static final List<Class<? extends Service>> MANAGERS =
            List.of(Audio585900_PlaylistManager.class, Audio585904_PlaylistManager.class);
    private static final int[] FILES = {R.array.Audio585900_track_files, R.array.Audio585904_track_files};
    private static final int[] TYPES = {R.array.Audio585900_track_types, R.array.Audio585904_track_types};
    /** The last track of each screen's expanded list: the one its M3U entry adds. */
    private static final String[] CRAWLED = {"Tone Three", "Tone Two"};
    /**
     * One hour in milliseconds; 25 * HOUR is 90,000,000 ms, past the 24-hour limit.
     */
    private static final long HOUR = 3600000L;

    private final Host host = new Host();

    @After
    public void tearDown() {
        // The map is static and outlives a test; clearing it keeps swapped arrays out of the next
        // test.
        SwappedArrays.swapped.clear();
        host.destroy();
    }

    /** A list that can't be expanded: built from the resources, without manager or refresh item. */
    @Test
    public void plainListIsBuiltFromTheResources() {
        // With every type "asset" nothing is marked for expanding, so each screen gets a plain
        // list.
        SwappedArrays.swapped.put(TYPES[0], new String[] {"asset", "asset", "asset"});
        SwappedArrays.swapped.put(TYPES[1], new String[] {"asset", "asset"});
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> c = open(type);
            // The M3U entry is a track of its own, not crawled.
            assertEquals("More Tones", last(c.get()));
            assertNull(shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh));
            close(c);
            // A plain list is never written out on close.
            assertFalse(json(type).exists());
        }
    }

    /** A saved list under 24 hours old is shown as saved; an older one is expanded and saved anew. */
    @Test
    public void openLoadsAFreshSavedListAndExpandsAStaleOne() throws Exception {
        for (int s = 0; s < 2; s++) {
            Class<? extends Activity> type = SCREENS.get(s);
            // "Saved" exists only in the file, so seeing it proves the list came from there.
            ActivityController<? extends Activity> c = openMarked(type);
            assertEquals("Saved", last(c.get()));
            close(c);
            long now = System.currentTimeMillis();
            // Backdated 25 hours, the list counts as stale and must be expanded again.
            mark(json(type), null, now - 25 * HOUR);
            c = open(type);
            assertEquals(CRAWLED[s], last(c.get()));
            assertEquals(CRAWLED[s], savedLast(type));
            // The new save's timestamp is taken at or after `now`, so it replaced the backdated
            // one.
            assertTrue(read(json(type)).getLong("timestamp") >= now);
            close(c);
        }
    }

    /** Refresh shows progress until the manager has expanded the list, which shows the crawled tracks. */
    @Test
    public void refreshExpandsTheListWithProgress() throws Exception {
        for (int s = 0; s < 2; s++) {
            Activity a = openMarked(SCREENS.get(s)).get();
            MenuItem refresh = refresh(a);
            a.onOptionsItemSelected(refresh);
            // The expanded action view is the progress shown while the manager works.
            assertTrue(refresh.isActionViewExpanded());
            // Lets the manager finish; progress must end only then.
            host.run();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(CRAWLED[s], last(a));
            assertEquals(CRAWLED[s], savedLast(SCREENS.get(s)));
        }
    }

    /** A refresh that ends after its screen stopped still reaches the player of that list. */
    @Test
    public void refreshEndingAfterTheScreenStoppedReachesThePlayer() {
        // Every source reports 2000 ms and no prepare delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (int s = 0; s < 2; s++) {
            ActivityController<? extends Activity> c = open(SCREENS.get(s));
            ((RecyclerView) c.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
            host.run();
            // The entry is no longer crawled: the refreshed list ends with the entry itself.
            SwappedArrays.swapped.put(TYPES[s], new String[] {"asset", "asset", "asset"});
            c.get().onOptionsItemSelected(refresh(c.get()));
            // The screen is stopped before the manager runs, so the result arrives with no screen
            // in front.
            c.pause().stop();
            host.run();
            AudioService player = host.service(AudioService.class);
            // The player holds the refreshed list, not the crawled one it started with.
            assertEquals("More Tones", player.getPlaylist().getItem(player.getPlaylist().size() - 1).title);
            assertTrue(player.isPlaying());
            // Cleared inside the loop so the next screen starts from the shipped arrays.
            SwappedArrays.swapped.clear();
        }
    }

    /** The list is saved on stop and reloaded on restart; a reopened screen is scrolled back. */
    @Test
    public void leaveAndReopenReloadsTheListAtItsPosition() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> c = open(type);
            Activity a = c.get();
            RecyclerView list = a.findViewById(R.id.recycler);
            list.scrollToPosition(2);
            // Lets the scroll lay out; position > 0 then proves the list moved.
            host.run();
            int position = firstVisible(a);
            assertTrue(position > 0);
            // With the file gone, the mark below only works if stop wrote it anew.
            assertTrue(json(type).delete());
            c.pause().stop();
            host.run();
            // Marked after the stop, so "Saved" after restart can only come from reloading the
            // file.
            mark(json(type), "Saved", null);
            c.restart().start().resume();
            host.run();
            assertEquals("Saved", last(a));
            close(c);
            // A new controller gets no saved instance state, so the scroll position must come from
            // what was saved on stop.
            Activity b = open(type).get();
            assertEquals("Saved", last(b));
            assertEquals(position, firstVisible(b));
        }
    }

    /** A saved file that is missing, from the future or not a playlist: the manager says why, the screen expands. */
    @Test
    public void unusableSavedListIsExpandedAgain() throws Exception {
        final List<String> statuses = new ArrayList<>();
        for (int s = 0; s < 2; s++) {
            Class<? extends Activity> type = SCREENS.get(s);
            // Each screen's manager sends under its own action, so the receiver for one screen
            // never hears the other.
            IntentFilter filter = new IntentFilter(PKG + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // A filter matches only if it lists every category the intent carries.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getStringExtra(PKG + "PlaylistManager.extra.STATUS"));
                }
            }, filter);
            File file = json(type);
            // The order matters: the NOT_FOUND pass has no file, and its close writes the file the
            // next two passes change.
            for (String expected : new String[] {"NOT_FOUND", "STALE", "ERROR_LOADING"}) {
                if (expected.equals("STALE")) {
                    // An hour in the future counts as stale, just like one over a day old.
                    mark(file, "Saved", System.currentTimeMillis() + HOUR);
                } else if (expected.equals("ERROR_LOADING")) {
                    Files.write(file.toPath(), "not a playlist".getBytes(UTF_8));
                }
                statuses.clear();
                ActivityController<? extends Activity> c = open(type);
                // Each open reports exactly one status.
                assertEquals(List.of(expected), statuses);
                assertEquals(CRAWLED[s], last(c.get()));
                assertEquals(CRAWLED[s], savedLast(type));
                close(c);
            }
        }
    }

    /** A cancel that reaches the manager while it loads or expands: nothing is shown or saved. */
    @Test
    public void cancelledLoadAndExpandAreDropped() throws Exception {
        for (int s = 0; s < 2; s++) {
            Class<? extends Activity> type = SCREENS.get(s);
            // An explicit intent aimed at this screen's manager class.
            Intent cancel = new Intent(PKG + type.getSimpleName() + ".PlaylistManager.action.CANCEL", null,
                    host.app, MANAGERS.get(s));
            saveMarked(type);
            // The cancel reaches onStartCommand while the load waits: the fresh saved list is
            // dropped, and the expand then asked for stops; nothing is shown or saved.
            Activity a = Robolectric.buildActivity(type).setup().get();
            // Called directly, not started, so the cancel lands before host.run lets the pending
            // load go on.
            host.service(MANAGERS.get(s)).onStartCommand(cancel, 0, 0);
            host.run();
            RecyclerView list = a.findViewById(R.id.recycler);
            assertNull(list.getAdapter());
            a.onOptionsItemSelected(refresh(a));
            host.run();
            assertNull(list.getAdapter());
            // The file still holds the mark: neither the load nor the expand wrote it.
            assertEquals("Saved", savedLast(type));
        }
    }

    /** Expand with an M3U entry that can't be read: it is left out; with nothing left, an error ends the progress. */
    @Test
    public void expandLeavesOutAnEntryThatCannotBeRead() {
        for (int s = 0; s < 2; s++) {
            Activity a = open(SCREENS.get(s)).get();
            // The only entry can't be read, so the expand has nothing left and must end with an
            // error.
            SwappedArrays.swapped.put(FILES[s], new String[] {"gone.m3u"});
            SwappedArrays.swapped.put(TYPES[s], new String[] {"playlist"});
            MenuItem refresh = refresh(a);
            a.onOptionsItemSelected(refresh);
            host.run();
            assertFalse(refresh.isActionViewExpanded());
            // The failed refresh leaves the list shown at open in place.
            assertEquals(CRAWLED[s], last(a));
            // One readable track beside the unreadable entry: the expand keeps just that one.
            SwappedArrays.swapped.put(FILES[s], new String[] {"tone1.ogg", "gone.m3u"});
            SwappedArrays.swapped.put(TYPES[s], new String[] {"asset", "playlist"});
            a.onOptionsItemSelected(refresh);
            host.run();
            assertEquals(1, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        // host.run lets the manager's queued work finish before the test looks at the list.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        host.run();
        return c;
    }

    /** Has the screen save its list, then marks the saved list's last track "Saved". */
    private void saveMarked(Class<? extends Activity> type) throws Exception {
        // Opening and closing makes the screen write the file that mark needs.
        close(open(type));
        mark(json(type), "Saved", null);
    }

    private ActivityController<? extends Activity> openMarked(Class<? extends Activity> type) throws Exception {
        saveMarked(type);
        return open(type);
    }

    private void close(ActivityController<? extends Activity> c) {
        // The stop is what saves the list.
        c.pause().stop().destroy();
        host.run();
    }

    private File json(Class<? extends Activity> type) {
        // For example Audio585900_playlist.json in the app's files directory.
        return new File(host.app.getFilesDir(), type.getSimpleName() + "_playlist.json");
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    private static JSONArray items(JSONObject saved) throws Exception {
        // The file holds {"timestamp": ..., "playlist": {"items": [{"title": ...}, ...]}}.
        return saved.getJSONObject("playlist").getJSONArray("items");
    }

    private String savedLast(Class<? extends Activity> type) throws Exception {
        JSONArray items = items(read(json(type)));
        // An empty items array throws here rather than returning null.
        return items.getJSONObject(items.length() - 1).getString("title");
    }

    /** Changes the saved file's last title and/or timestamp. */
    private static void mark(File file, String title, Long timestamp) throws Exception {
        JSONObject saved = read(file);
        JSONArray items = items(saved);
        if (title != null) {
            items.getJSONObject(items.length() - 1).put("title", title);
        }
        if (timestamp != null) {
            // The cast chooses put(String, long) over put(String, Object).
            saved.put("timestamp", (long) timestamp);
        }
        Files.write(file.toPath(), saved.toString().getBytes(UTF_8));
    }

    private static String last(Activity a) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        return adapter.getItem(adapter.getItemCount() - 1).title;
    }

    private static int firstVisible(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A row cut off at the top does not count as the first visible one.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static MenuItem refresh(Activity a) {
        // Null on a screen with no refresh item.
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Lets a test change what a resource array holds; the shipped arrays stay as they are. */
    @Implements(Resources.class)
    public static class SwappedArrays extends ShadowResources {
        /**
         * Keyed by resource id; static because Robolectric creates the shadow, not the test.
         */
        static final Map<Integer, String[]> swapped = new HashMap<>();
        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = swapped.get(id);
            // @Direct calls the real method past this shadow, so an id that isn't swapped does not
            // loop back here.
            return array != null ? array : Reflector.reflector(Real.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
