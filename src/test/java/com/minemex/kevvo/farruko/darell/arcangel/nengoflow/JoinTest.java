package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** The parts of the first commit meet, through the screens and services as they run. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    private static final String SAVED = "Audio585900_playlist.json";
    /**
     * It is made with the test instance, before setUp, so the singletons are cleared before
     * anything runs.
     */
    private Host host = new Host();
    private HttpServer server;

    @Before
    public void setUp() {
        // The screens' sync tasks and the cache's deleter run at once, so each step is finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Code that checks the external storage state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowMediaPlayer needs media info for each data source; here every source lasts 2000 ms
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        host.destroy();
        // Only the test that needs a server starts one.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Screen -> Audio585900's playlist manager (LOAD, SAVE, EXPAND) and back; screen -> cache
     * service (DOWNLOAD, DELETE, sent while it is not bound); audio service -> screen.
     */
    @Test
    public void eachKindOfIntentArrivesWhereItIsSent() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length 4 matches the four bytes written.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("OggS".getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg";
        // A list saved an hour ago, with an asset track and a remote one.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // These match the id and owner that Audio585900's saved list uses.
        expander.fileName = "Audio585900/playlist_0";
        expander.ownerClass = Audio585900.class.getName();
        // The arrays are per track: index 0 is the asset track and index 1 is the remote one, so
        // the remote row is at position 1.
        new Playlist.PlaylistLoader(expander.expand(new String[] {"tone1.ogg", remote},
                new String[] {"Tone One", "Song"}, new String[2], new String[] {"asset", "remote"})
                .getPlaylist()).save(host.app, SAVED);
        // 3,600,000 ms is one hour.
        long hourAgo = System.currentTimeMillis() - 3600000;
        File saved = host.app.getFileStreamPath(SAVED);
        // Only the first timestamp is set back, so the check below that the stored timestamp is
        // greater than hourAgo shows the screen saved the list again.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + hourAgo).getBytes(UTF_8));
        // The cache service is not bound, so the screen reaches it by intents.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));

        Audio585900 screen = Robolectric.buildActivity(Audio585900.class).setup().get();
        host.run();
        // LOAD gave PLAYLIST_LOADED: the saved list shows; the screen then had it SAVEd again.
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Two rows, one per saved track, before EXPAND adds more.
        assertEquals(2, list.getAdapter().getItemCount());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, SAVED);
        assertTrue(loader.timestamp > hourAgo);

        // Context menu groups 12 (download) and 19 (delete cached file) on the remote row.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Position 1 is the remote track.
        select(screen, 12, 1);
        File song = new File(cache.getItemPath(remote));
        assertTrue(song.exists());
        assertTrue(cache.getItem(remote).available);
        select(screen, 19, 1);
        assertFalse(song.exists());
        assertFalse(cache.getItem(remote).available);

        // The screen's PLAY (it plays on start) and PAUSE reach the audio service, whose
        // broadcasts set the screen's title and controls.
        assertEquals("Tone One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // EXPAND gives PLAYLIST_EXPANDED: the list of the resources and its M3U file.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        // EXPAND takes the list from 2 rows to 3.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /**
     * Each screen binds the cache service and keeps it as its session; a change the cache reports
     * and a new binding each run the screen's sync, which keeps the available flag of a downloaded
     * track whose file is in the cache folder and takes it from one whose file is gone; stopping
     * unbinds.
     */
    @Test
    public void eachScreenBindsTheCacheAndSyncsItByPath() throws Exception {
        // Each pass gets a new Host, so no service or singleton from the other screen remains.
        for (Class<? extends Activity> type : Arrays.asList(Audio585900.class, Audio585904.class)) {
            host.destroy();
            host = new Host();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            host.run();
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertSame(cache, ReflectionHelpers.getField(controller.get(),
                    type == Audio585900.class ? "mSessionRef" : "cacheMonitor"));

            // The cache reports two downloaded tracks: one file in the cache folder, one gone.
            AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
            File dir = new File(cache.getCacheDirectory());
            File kept = new File(dir, "kept.ogg");
            dir.mkdirs();
            // One byte is enough for the file to exist.
            Files.write(kept.toPath(), new byte[1]);
            map.setItemPath("tone1.ogg", kept.getPath());
            map.setItemPath("tone2.ogg", new File(dir, "gone.ogg").getPath());
            for (String uri : new String[] {"tone1.ogg", "tone2.ogg"}) {
                map.setDownloaded(uri, true);
                map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            }
            // This delivers the cache's change report, whose sync sets the available flags.
            host.run();
            assertTrue(type.getSimpleName(), map.getItem("tone1.ogg").available);
            assertFalse(type.getSimpleName(), map.getItem("tone2.ogg").available);

            controller.stop();
            assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
            // While stopped the kept file goes too; the sync of the new binding sees it.
            kept.delete();
            controller.restart();
            host.run();
            assertFalse(type.getSimpleName(), map.getItem("tone1.ogg").available);
            controller.stop();
        }
    }

    private void select(Activity screen, int group, int position) {
        // The item id carries the row position and the group id carries the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }
}
