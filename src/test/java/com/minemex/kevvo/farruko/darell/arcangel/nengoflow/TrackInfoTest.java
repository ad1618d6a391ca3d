/*
 * Tests the "track info" context-menu action on Audio585900 and Audio585904 against a JDK
 * HttpServer on loopback that serves a status page at /7.html. Each test opens a screen on a
 * four-track saved playlist and long-presses a row. It then runs the queued background work on a
 * PausedExecutorService, idles the main looper, and reads the visible fields of the resulting
 * dialog. Tests set the page field before a fetch that should succeed, and use the requests
 * counter to check whether the server was asked at all. The parse test calls MetadataTask.parse
 * directly, without a screen.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The rows' "track info" entry, on both screens, with status pages from a local server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    // Runs the info tasks' background work when the test says so.
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Counts hits to /7.html across screens; liveStreamShowsItsStatusPage resets it after each
     * screen, and the other tests never do.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it.
     */
    private volatile String page;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(UTF_8);
            // The content length is the UTF-8 byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Zero delay stops the server without waiting for open exchanges.
        server.stop(0);
        executor.shutdownNow();
        host.destroy();
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = open(type);
            page = "<html><body>5,1,9,100,4,128,Song A</body></html>";
            trackInfo(screen, 0);
            // Worked trace: the page fields 5,1,9,100,4,128,Song A appear as 5 listeners, 4
            // unique, peak 9, maximum 100, 128 kbps and title Song A, with the stream shown as
            // online.
            assertEquals("Radio\n\nSong A\nThe stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps\nLive radio\n", shownInfo(screen));
            // Only Audio585904 is checked for the bad-address rule.
            if (type == Audio585904.class) {
                // A page that is not a status page marks the address bad: it is not asked again.
                page = "<html><body>Not here</body></html>";
                trackInfo(screen, 0);
                assertEquals("Radio\nLive radio\n", shownInfo(screen));
                trackInfo(screen, 0);
                assertEquals("Radio\nLive radio\n", shownInfo(screen));
                // On Audio585904, the first fetch and the "Not here" fetch make 2 requests, and
                // the third menu pick makes none.
                assertEquals(2, requests.get());
            }
            requests.set(0);
        }
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        // Each openFd gives a new descriptor: any descriptor stands for the one asset read here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Ana", "First", "2001");
        tags(DataSource.toDataSource(base + "/song.ogg"), "Bo", "Second", "2002");
        for (Class<? extends Activity> type : screens()) {
            Activity screen = open(type);
            // Only Audio585904 shows the artist, album and year; Audio585900 shows just the title
            // and description.
            boolean tags = type == Audio585904.class;
            // No message of an earlier action shows again when the info arrives.
            screen.findViewById(R.id.indicator_repeat).performClick();
            int toasts = ShadowToast.shownToastCount();
            trackInfo(screen, 2);
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(tags ? "Tone One\nAna\nFirst\n2001\nA tone\n" : "Tone One\nA tone\n", shownInfo(screen));
            trackInfo(screen, 1);
            assertEquals(tags ? "Song\nBo\nSecond\n2002\nA remote song\n" : "Song\nA remote song\n", shownInfo(screen));
        }
    }

    @Test
    public void missingAssetIsNotAvailableAndCancelStopsTheFetch() throws Exception {
        for (Class<? extends Activity> type : screens()) {
            Activity screen = open(type);
            trackInfo(screen, 3);
            // Row 3 is the missing asset. Audio585900 reports it in an alert dialog, while
            // Audio585904 uses a toast.
            if (type == Audio585900.class) {
                assertEquals("No info is available for Gone",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            } else {
                assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            }

            page = "<html><body>5,1,9,100,4,128,Song A</body></html>";
            select(screen, 0);
            // Cancelling the progress dialog before the executor runs must stop the queued fetch
            // from ever reaching the server or opening the info dialog.
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            executor.runAll();
            ShadowLooper.idleMainLooper();
            // Zero holds for both screens: the missing-asset lookup never hits the server, and
            // each cancelled fetch made no request.
            assertEquals(0, requests.get());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void parserRejectsPagesThatAreNotStatusPages() {
        // Null is returned for six fields with no title, for a non-numeric status field, and for
        // text outside a body element.
        assertNull(MetadataTask.parse("<body>5,1,9,100,4,128</body>"));
        assertNull(MetadataTask.parse("<body>5,up,9,100,4,128,Song</body>"));
        assertNull(MetadataTask.parse("5,1,9,100,4,128,Song"));
        // The title is the rest of the line, commas and all.
        assertEquals("Song, B", MetadataTask.parse("<body>5,1,9,100,4,128,Song, B</body>").getName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        // A generic array cannot be created directly, hence the raw array and the unchecked
        // suppression.
        return new Class[] {Audio585900.class, Audio585904.class};
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Launches the screen on a saved playlist: a live stream, a remote file, an asset, a missing asset. */
    private Activity open(Class<? extends Activity> type) throws Exception {
        // Row order matters to the tests: 0 is the live stream, 1 the remote file, 2 the asset and
        // 3 the missing asset.
        String[] items = {Host.track("Radio", "Live radio", base + "/stream", "LIVE"),
                Host.track("Song", "A remote song", base + "/song.ogg", "REMOTE"),
                Host.track("Tone One", "A tone", "tone1.ogg", "ASSET"),
                Host.track("Gone", "A lost tone", "gone.ogg", "ASSET")};
        host.savePlaylist(type, items);
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        // Set after launch, so AsyncTasks started later, such as the info fetches, wait in
        // executor until a test calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return screen;
    }

    /** Long-presses the row and picks "track info" from the menu the screen builds for it. */
    private static void select(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and then idling lays the row out, because findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        // Group 6 confirms that the first menu item is the track info entry before it is picked.
        assertEquals(6, info.getGroupId());
        screen.onContextItemSelected(info);
        // The progress dialog must already be up, because the fetch is still queued on the
        // executor.
        assertTrue(progressShowing());
    }

    private void trackInfo(Activity screen, int row) {
        select(screen, row);
        // runAll performs the background work, and idling the main looper then delivers the result
        // that shows the info dialog.
        executor.runAll();
        ShadowLooper.idleMainLooper();
    }

    private static boolean progressShowing() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Checking for ProgressDialog keeps the info dialog from counting as progress.
        return latest instanceof ProgressDialog && latest.isShowing();
    }

    /** The visible fields of the track info dialog, one a line; the dialog is then closed. */
    private static String shownInfo(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden fields are skipped, so absent tags remove whole lines, giving for example
            // "Tone One\nA tone\n" on Audio585900.
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('\n');
            }
        }
        // Robolectric prepares a managed dialog only when it creates it (Android does so on every
        // show) and its removeDialog does not dismiss: the test closes the dialog and drops it.
        dialog.dismiss();
        screen.removeDialog(2);
        ShadowLooper.idleMainLooper();
        return text.toString();
    }
}
