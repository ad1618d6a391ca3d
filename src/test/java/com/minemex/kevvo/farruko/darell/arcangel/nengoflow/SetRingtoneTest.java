/*
 * Tests setting a track as ringtone, notification or alarm sound from a row's context menu on both
 * screens. A pick reaches SetRingtoneService, whose outcome is seen through local broadcasts: the
 * receiver strips PREFIX from each action and keeps the name in results. Default sound URIs from
 * RingtoneManager and the insert and delete statements of the shadow content resolver show what
 * was written. setUp mounts external storage and grants the storage permission, so a pick succeeds
 * unless a test takes one of these away. One test serves a file from a local HttpServer to cover
 * copying a remote track and the failures of reading it or writing it.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Every result action is PREFIX plus a name, so results holds bare names such as RINGTONE_SET
     * or ERROR.
     */
    private static final String PREFIX = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.";
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio585900.class, Audio585904.class);
    private final Host host = new Host();
    private final List<String> results = new ArrayList<>();
    /**
     * Only the remote-copy test creates a server; tearDown stops it when set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter());
    }

    private static IntentFilter filter() {
        // One filter takes both the success and the error action, so results keeps their order.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        return filter;
    }

    @After
    public void tearDown() {
        host.destroy();
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void setsEachKindOfSoundFromRowMenuOnBothScreens() throws Exception {
        // The four arrays are parallel by index: n = 1 picks group 2, which must set
        // TYPE_NOTIFICATION, write relative_path Notifications and mark only is_notification.
        int[] groups = {1, 2, 3};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            for (int n = 0; n < 3; n++) {
                select(screen, 0, groups[n]);
                host.run();
                assertSound(types[n], type);
                ContentValues values = lastInsert().getContentValues();
                assertEquals(dirs[n], values.getAsString("relative_path"));
                for (int f = 0; f < 3; f++) {
                    // The flag name is the failure message; exactly the flag of the chosen kind is
                    // true.
                    assertEquals(flags[f], f == n, values.getAsBoolean(flags[f]));
                }
            }
        }
        // Two screens times three kinds gives six successes and no error.
        assertEquals(Collections.nCopies(6, "RINGTONE_SET"), results);
    }

    @Test
    public void writeSettingsConfirmDialogOpensSettingsAndResumesOnlyWithPermission() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // With WRITE_SETTINGS refused in AppOps, the notification pick (group 2) asks for
            // confirmation before doing anything.
            canWriteSettings(false);
            // Cancel: nothing opens
            select(screen, 0, 2);
            // The cancel button closes the dialog, whose message is the permission request string,
            // and no settings screen is started.
            assertEquals(screen.getString(R.string.write_settings_permission_request), confirm(DialogInterface.BUTTON_NEGATIVE));
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            // OK, then back without the permission: the request is dropped
            select(screen, 0, 2);
            confirm(DialogInterface.BUTTON_POSITIVE);
            // The confirm button opens the app's own page of the write-settings screen with
            // request code 50.
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
            assertEquals(50, settings.requestCode);
            // A result that arrives while the permission is still refused starts no service.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(host.app).peekNextStartedService());
            // OK, then back with the permission: the notification sound is set
            select(screen, 0, 2);
            confirm(DialogInterface.BUTTON_POSITIVE);
            // The permission is granted before the result comes back, so the waiting pick goes on
            // and sets the notification sound.
            canWriteSettings(true);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            host.run();
            assertEquals(List.of("RINGTONE_SET"), results);
            assertSound(TYPE_NOTIFICATION, type);
            results.clear();
        }
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutPhoneAndSoundWithoutStorage() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // Row 0 is an asset track and row 1 a live stream.
            host.savePlaylist(type, Host.track("Tone One", "", "tone1.ogg", "ASSET"), Host.track("Live", "", "http://127.0.0.1:9/live", "LIVE"));
            Activity screen = open(type);
            // Row 1, group 3: an alarm from a live stream must be refused.
            select(screen, 1, 3);
            assertRefused("A live stream can't be set as alarm sound");

            // The ringtone item is taken while the phone type still allows it, so it can be picked
            // after the menu would drop it.
            MenuItem ringtone = item(screen, 0, 1);
            TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // With no phone the menu leaves out the ringtone entry (item returns null); picking
            // the item kept from before must still be refused.
            assertNull(item(screen, 0, 1));
            screen.onContextItemSelected(ringtone);
            assertRefused("A ringtone can't be set on a device with no phone");
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // With storage unmounted even an asset track can't be set; storage is mounted again
            // for the next screen.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(screen, 0, 2);
            assertRefused("No storage is mounted to set the notification sound");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        // No refusal sends any broadcast.
        assertEquals(List.of(), results);
    }

    @Test
    public void copiesRemoteFileAndSetsNothingWhenCopyFails() throws Exception {
        // The served file holds the bytes of an asset, so the copy can be compared with it.
        byte[] tone = read(host.app.getAssets().open("Audio585904/playlist_1/tone4.ogg"));
        // Port 0 binds a free port; the URL below reads the port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone4.ogg");
            // Only /tone4.ogg is found; any other path gets 404 with length -1, which means no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
            if (found) {
                exchange.getResponseBody().write(tone);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Rows: 0 an asset, 1 a file the server has, 2 a file it lacks.
        host.savePlaylist(Audio585900.class, Host.track("Tone One", "", "tone1.ogg", "ASSET"),
                Host.track("Remote", "", url + "tone4.ogg", "REMOTE"), Host.track("Missing", "", url + "missing.ogg", "REMOTE"));
        Activity screen = open(Audio585900.class);
        // Row 1, group 1: the downloaded bytes become the default ringtone.
        select(screen, 1, 1);
        host.run();
        Uri remote = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE);
        assertArrayEquals(tone, read(host.app.getContentResolver().openInputStream(remote)));
        // The remote file can't be read
        select(screen, 2, 1);
        host.run();
        // The shared storage can't be written: the new media store entry (the test's second) is
        // removed again
        ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        // Writing to this entry throws, so the copy of row 0 fails after its media store entry is
        // made.
        Uri entry = Uri.parse("content://media/external/audio/media/2");
        resolver.registerOutputStream(entry, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left");
            }
        });
        select(screen, 0, 1);
        host.run();
        // One success, then the error of the missing file, then the error of the failed write, in
        // that order.
        assertEquals(List.of("RINGTONE_SET", "ERROR", "ERROR"), results);
        // The failed entry is deleted, and the ringtone set first stays the default.
        assertEquals(entry, resolver.getDeleteStatements().get(0).getUri());
        assertEquals(remote, RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    private Activity open(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    /** The row's context menu entry of the given group, as the screen builds it. */
    private static MenuItem item(Activity screen, int row, int group) {
        // The row view fills a real context menu through the screen's own menu code, as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when the menu has no item of that group, as for the ringtone entry on a device with
        // no phone.
        return null;
    }

    private static void select(Activity screen, int row, int group) {
        screen.onContextItemSelected(item(screen, row, group));
    }

    /** Clicks a button of the confirm dialog and returns its message. */
    private static String confirm(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, then the main looper runs what the click posted.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    private void assertRefused(String message) {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refusal starts no service; the toast is reset so the next check sees only its own
        // message.
        assertNull(shadowOf(host.app).peekNextStartedService());
        ShadowToast.reset();
    }

    /** The default sound of that type holds row 0's audio: tone1.ogg, or tone4.ogg on Audio585904. */
    private void assertSound(int soundType, Class<?> screen) throws IOException {
        // Row 0 differs per screen: tone1.ogg on Audio585900, tone4.ogg on Audio585904.
        String asset = screen == Audio585900.class ? "Audio585900/playlist_0/tone1.ogg" : "Audio585904/playlist_1/tone4.ogg";
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, soundType);
        assertArrayEquals(read(host.app.getAssets().open(asset)), read(host.app.getContentResolver().openInputStream(sound)));
    }

    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED refuses WRITE_SETTINGS for this app's uid and package; MODE_ALLOWED grants
        // it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private ShadowContentResolver.InsertStatement lastInsert() {
        // Read from the service's content resolver; the last insert is the one made by the pick
        // just handled.
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.service(SetRingtoneService.class).getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1);
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
