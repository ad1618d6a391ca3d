/*
 * Drives the download cache end to end through each screen in SCREENS: a test saves a playlist of
 * addresses on a loopback HTTP server, opens the screen, picks entries from a row's context menu
 * by group id and then checks the statuses AudioCacheService broadcasts, the files left on disk
 * and the saved cache file. The path prefix picks the server's reply, so a track's directory
 * decides whether its download succeeds, fails, is refused or blocks. Background work runs inline
 * or is stepped by hand with latches and looper idling, so each test sees a fixed order of events.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache, driven through the screens' context menus against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served for every path and the expected size of each cached file: 30000 bytes.
     */
    private static final byte[] SONG = new byte[30000];
    /**
     * Most tests repeat over both screens; each screen gets its own addresses through uri, so
     * entries from the first pass can't satisfy the second.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio585900.class, Audio585904.class);
    /**
     * Replaced in the restart test, hence not final.
     */
    private Host host = new Host();
    private HttpServer server;
    private String base;
    /** "uri status" of every STATUS_CHANGE, and the ERROR broadcasts of the cache service. */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Assigned by the test thread and read by the server's handler thread, hence volatile; only
     * slow paths use them, so other tests leave them null.
     */
    private volatile CountDownLatch arrived, release;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread, so it is done when the call that
        // starts it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Records each data source the player opens and reports it as a 2000 ms track, so tests
        // can tell whether the cached file or the remote address was played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try {
                // A slow request signals its arrival, then blocks up to 10 seconds until the test
                // counts release down, keeping the download in progress while the test acts.
                if (path.startsWith("/slow/")) {
                    arrived.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // html paths get an HTML type with a charset and err paths a 500 status, yet every
            // reply carries the full body.
            ex.getResponseHeaders().add("Content-Type", path.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(path.startsWith("/err/") ? 500 : 200, SONG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        listen();
    }

    @After
    public void tearDown() {
        host.destroy();
        // Frees a handler still blocked on a slow path, so it doesn't hold the server for its full
        // 10-second wait.
        if (release != null)
            release.countDown();
        server.stop(0);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
        filter.addAction(AudioCacheService.ACTION_ERROR);
        // Intents without categories still match; the category also admits those sent with
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioCacheService.ACTION_ERROR.equals(intent.getAction()))
                    errors.add(intent);
                else
                    statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
                            + intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }, filter);
    }

    private String uri(Class<?> screen, String dir) {
        // For example dir ok and Audio585900 give base plus /ok/Audio585900.mp3.
        return base + "/" + dir + "/" + screen.getSimpleName() + ".mp3";
    }

    /** Opens the screen over a fresh saved playlist (the manager's JSON) of remote tracks in the given dirs. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen, String... dirs) throws Exception {
        List<String> tracks = new ArrayList<>();
        for (String dir : dirs)
            tracks.add(Host.track(dir, "", uri(screen, dir), dir.equals("live") ? "LIVE" : "REMOTE"));
        host.savePlaylist(screen, tracks.toArray(new String[0]));
        // Opened as from the playback notification, the screen doesn't start playing on its own.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                new Intent(host.app, screen).putExtra("fromNotification", true)).setup();
        host.run();
        return controller;
    }

    private ContextMenuBuilder menu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, position);
        return menu;
    }

    /** The cache groups (11, 12, 13, 19) the row's context menu offers. */
    private List<Integer> cacheGroups(Activity screen, int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            // && binds tighter than ||, so this keeps 11 to 13 and 19; in these tests 11 downloads
            // and plays, 12 downloads, 13 stops and 19 deletes.
            if (group >= 11 && group <= 13 || group == 19)
                groups.add(group);
        }
        return groups;
    }

    private void select(Activity screen, int position, int group) {
        ContextMenuBuilder menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " for row " + position);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private List<String> statusesOf(String uri) {
        List<String> list = new ArrayList<>();
        for (String s : statuses)
            if (s.startsWith(uri + " "))
                list.add(s.substring(uri.length() + 1));
        return list;
    }

    private void download(Activity screen, String uri) {
        // A fresh remote track offers download-and-play, then download, in that order.
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 0));
        select(screen, 0, 12);
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri).status);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, "ok").get();
            String uri = uri(type, "ok");
            download(screen, uri);
            // Exactly these three, in order, with no other status for this address.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
            assertEquals(SONG.length, new File(cache().getItemPath(uri)).length());
            // Once cached, the row offers only delete.
            assertEquals(Arrays.asList(19), cacheGroups(screen, 0));
            // The cache file was saved with the downloaded item.
            assertTrue(type.getSimpleName(), AudioCacheMap.read(host.app.openFileInput("audio_cache.dat")).hasItem(uri));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, "ok").get();
            String uri = uri(type, "ok");
            select(screen, 0, 11);
            host.run();
            AudioService player = host.service(AudioService.class);
            assertTrue(type.getSimpleName(), player.isPlaying());
            assertEquals(uri, player.getCurrentItem().uri);
            // The last source played must be the cache file's path, not the remote address.
            assertEquals(DataSource.toDataSource(cache().getItemPath(uri)), played.get(played.size() - 1));
        }
    }

    @Test
    public void stoppingADownloadCancelsItAndLeavesNoFile() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // New latches on each pass, since the first pass used up the old ones.
            arrived = new CountDownLatch(1);
            release = new CountDownLatch(1);
            Activity screen = open(type, "slow").get();
            String uri = uri(type, "slow");
            select(screen, 0, 12);
            // A queued download already offers stop in place of the download entries.
            assertEquals(Arrays.asList(13), cacheGroups(screen, 0));
            // The download starts and waits in the server until the test lets it go.
            FileDownloader downloader = host.service(FileDownloader.class);
            // Hands the start intent to the downloader by hand with start id 1; its request then
            // reaches the server and blocks there.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            // Runs the main looper so the screen has handled what the download has broadcast so
            // far.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(13), cacheGroups(screen, 0));
            select(screen, 0, 13);
            // The stop command goes in while the first request is still blocked in the server.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            release.countDown();
            // Lets the server answer, then drains the downloader's own looper, taken by reflection
            // from its private field, so both commands have run before the checks.
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            host.run();
            String path = cache().getItemPath(uri);
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statusesOf(uri));
            // Neither the finished file nor its .part file may remain.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 0));
        }
    }

    @Test
    public void deletingACachedTrackRemovesItsFile() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, "ok").get();
            String uri = uri(type, "ok");
            download(screen, uri);
            File file = new File(cache().getItemPath(uri));
            select(screen, 0, 19);
            host.run();
            assertFalse(file.exists());
            // The entry stays, back at READY rather than removed.
            assertEquals(CacheItem.Status.READY, cache().getItem(uri).status);
            assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 0));
        }
    }

    @Test
    public void theCacheSurvivesARestartAndTakesInTheScreensOwnFile() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // The screen's own file is named after it, for example Audio585900_cache.dat.
            String uri = uri(type, "ok"), old = uri(type, "old"), own = type.getSimpleName() + "_cache.dat";
            // A cache file of the screen's own, left from an earlier version, is merged at start.
            AudioCacheMap ownMap = new AudioCacheMap(10, null);
            ownMap.setStatus(old, CacheItem.Status.CANCELLED);
            AudioCacheSaver.writeCacheFile(host.app, own, ownMap);
            ActivityController<? extends Activity> controller = open(type, "ok");
            // Opening the screen has merged that file and removed it.
            assertFalse(host.app.getFileStreamPath(own).exists());
            download(controller.get(), uri);
            String path = cache().getItemPath(uri);
            // The process ends and the screen starts again.
            controller.pause().stop().destroy();
            host.destroy();
            host = new Host();
            Activity screen = open(type, "ok").get();
            assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri).status);
            assertEquals(path, cache().getItemPath(uri));
            assertEquals(Arrays.asList(19), cacheGroups(screen, 0));
            // The entry merged from the old own file is still there after the restart.
            assertEquals(CacheItem.Status.CANCELLED, cache().getItem(old).status);
            // What the first screen downloaded stayed through the second screen's merge.
            assertTrue(cache().hasItem(uri(SCREENS.get(0), "ok")));
        }
    }

    @Test
    public void aDownloadEndingAfterItsCacheFileWasLeftIsRecordedInThatFile() throws Exception {
        Activity screen = open(Audio585900.class, "ok").get();
        String uri = uri(Audio585900.class, "ok");
        select(screen, 0, 12);
        // Another cache file becomes current before the download has run.
        cache().setCurrentFile("other.dat");
        // The download runs only now, with other.dat current.
        host.run();
        assertFalse(cache().isReady(uri));
        // The result is still written to audio_cache.dat, the file that was current when the
        // download was queued.
        AudioCacheMap saved = AudioCacheMap.read(host.app.openFileInput("audio_cache.dat"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertEquals(SONG.length, new File(saved.getItemPath(uri)).length());
        assertTrue(saved.hasItem(uri));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedWhenTheServiceEnds() throws Exception {
        Activity screen = open(Audio585900.class, "ok").get();
        String uri = uri(Audio585900.class, "ok");
        select(screen, 0, 12);
        // The download runs; the save it ends with writes the file, and its reply waits.
        runOnly(FileDownloader.class);
        // Handles on the main thread what the download sent, which queues the saver for the
        // runOnly below.
        shadowOf(Looper.getMainLooper()).idle();
        runOnly(AudioCacheSaver.class);
        // A second later the cached file is deleted, before that reply arrives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        select(screen, 0, 19);
        host.run();
        // The process ends.
        host.destroy();
        // This run lets the save set off by the service's end finish before the file is read.
        host.run();
        // READY, not DOWNLOADED: the later deletion wins over the earlier save.
        assertEquals(CacheItem.Status.READY, AudioCacheMap.read(host.app.openFileInput("audio_cache.dat")).getStatus(uri));
    }

    /** Runs the next started service, which must be of this type, and none after it. */
    private void runOnly(Class<? extends IntentService> type) {
        Intent next = shadowOf(host.app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        host.service(type).onStartCommand(next, 0, 1);
        // Idling only this service's looper runs its queued work but leaves any service it starts
        // waiting in the started list.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(type), "mServiceLooper")).idle();
    }

    @Test
    public void failedAndRefusedDownloadsEndWithoutAFile() throws Exception {
        // Rows 0 to 3 are err, html, ok and live, in that order.
        Activity screen = open(Audio585900.class, "err", "html", "ok", "live").get();
        String err = uri(Audio585900.class, "err"), html = uri(Audio585900.class, "html");
        // A live stream can't be cached: no cache entries.
        assertEquals(Arrays.asList(), cacheGroups(screen, 3));
        // Drops any error already received, so the count below holds only the two downloads.
        errors.clear();
        select(screen, 0, 12);
        select(screen, 1, 12);
        host.run();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(err).status);
        assertEquals(CacheItem.Status.ERROR, cache().getItem(html).status);
        // One ERROR broadcast per failed download, err first as it was queued first.
        assertEquals(2, errors.size());
        // The service sends the downloader's message as the ERROR broadcast's EXTRA_ERROR_MESSAGE.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 500"));
        // The server sent text/html; charset=utf-8, and the message holds only the type without
        // its parameter.
        assertEquals("Unacceptable content type text/html", errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        for (String uri : new String[] {err, html})
            assertFalse(new File(cache().getItemPath(uri)).exists() || new File(cache().getItemPath(uri) + ".part").exists());
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 0));

        // Without storage nothing is queued or downloaded, and the service leaves the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(screen, 2, 12);
        host.run();
        String ok = uri(Audio585900.class, "ok");
        assertEquals(Arrays.asList(), statusesOf(ok));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Row 2 still offers download-and-play and download, as nothing was queued.
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 2));
    }
}
