package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.getCache) to the file of
 * that name in the app's files directory. It is started as a foreground service, so it shows a
 * small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCacheSaver.broadcast.ERROR";

    private final int notificationId;

    public AudioCacheSaver() {
        // Each cache service has its own notification id.
        this("AudioCacheSaver", 0x0AC5A7E);
    }

    /** For AudioCacheUpdater, which runs in the foreground in the same way. */
    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    /** The notification of a cache service in the foreground, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to the named file in the app's files directory. */
    static void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // Serialised before the file is opened, since opening it in MODE_PRIVATE empties it; a
        // failure here leaves the old file whole.
        byte[] bytes = map.toByteArray();
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted on every start, before the request is queued, since a service started in the
        // foreground must show its notification soon after starting.
        startForeground(notificationId, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The IntentService stops itself once its queue is empty, and the notification goes with
        // it.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            writeCacheFile(this, fileName, AudioCacheService.getCache(fileName));
            // The result carries every extra of the request, not just the file name.
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    /** Broadcasts the action with the extras of the request. */
    void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
