/*
 * Cancel requests are marked in a shared concurrent set on the main thread by onStartCommand,
 * while onHandleIntent runs each queued intent in turn on the IntentService worker thread. A
 * download request goes through download, which checks the set before connecting, after each chunk
 * and once more before renaming. Replies go out through LocalBroadcastManager, so only receivers
 * in this process see them.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time. The file is written beside
 * the target with a ".part" suffix and renamed when complete, so a cancelled or failed download
 * leaves no file behind. Every broadcast carries the extras of the request back (uri, path,
 * cache file name, autoplay and its intent).
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a request that cancels the download of its EXTRA_FROM_URI; the BROADCAST_ actions
     * below are the replies this service sends.
     */
    static final String ACTION_CANCEL = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.FileDownloader.broadcast.ERROR";

    /**
     * Minimum gap between two progress broadcasts, so a fast stream sends at most about two a
     * second.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;

    /**
     * Uris asked to be cancelled. A cancel request is noted here as soon as it arrives, so the
     * running or a queued download of that uri sees it; the request itself, handled after them
     * in the queue, clears what is left.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a download that is
     * running on the worker sees the mark during its copy loop instead of only after it ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null)
                this.cancelled.add(uri);
        }
        // The cancel intent is still queued, so onHandleIntent can later clear whatever mark was
        // not used.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        // When a cancel reaches the worker, every download of that uri queued before it has
        // already run and used the mark; removing what is left keeps a later request for the same
        // uri from being cancelled.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.remove(uri);
            return;
        }
        download(intent, uri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    private void download(Intent request, String uri, String path) {
        // A download cancelled while it waited in the queue ends before any connection is made.
        if (this.cancelled.remove(uri)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, request);

        File target = new File(path);
        File part = new File(path + ".part");
        URLConnection connection = null;
        try {
            // Connecting may take up to 15 seconds, and each read may wait up to 30 seconds.
            connection = new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            // Only HTTP connections have a status; other schemes skip this check. A 404 with
            // message "Not Found" gives the error "HTTP 404 Not Found".
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    String message = http.getResponseMessage();
                    broadcastError(request, "HTTP " + code
                            + (message != null && message.length() > 0 ? " " + message : ""));
                    return;
                }
            }

            // The type is reduced to its bare lower-case form, so "Audio/MPEG; charset=x" is
            // matched as "audio/mpeg"; a response with no type is never refused.
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                ArrayList<String> refused =
                        request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(mimeType)) {
                    broadcastError(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // An unknown length (-1) is reported to listeners as a total of 0.
            long total = connection.getContentLengthLong();
            if (total < 0)
                total = 0;
            long done = 0;
            // Starting one interval in the past makes the first chunk read send progress at once.
            long lastReport = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL_MS;
            boolean wasCancelled = false;
            byte[] buffer = new byte[8192];
            // From Android 11 the app may not make its own external folder; this call has the
            // system make it.
            getExternalFilesDir(null);
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Cancellation is checked once per chunk, before writing, so the chunk that
                    // noticed it is dropped.
                    if (this.cancelled.remove(uri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(request, done, total);
                    }
                }
            }

            // The second check catches a cancel that arrived after the last chunk, so a cancelled
            // request never ends in DOWNLOADED.
            if (wasCancelled || this.cancelled.remove(uri)) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // An older file at the target is removed first so the finished part file takes its
            // place.
            if (target.exists())
                target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(request, "Unable to write " + path);
                return;
            }
            // With an unknown length the total becomes the bytes read, so 300000 bytes give a
            // final 300000 of 300000.
            broadcastProgress(request, done, total > 0 ? total : done);
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException | RuntimeException e) {
            // A failed transfer also removes the partial file; an exception with no message is
            // reported by its toString.
            part.delete();
            String message = e.getMessage();
            broadcastError(request, message != null && message.length() > 0 ? message : e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or refused type.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    private Intent reply(String action, Intent request) {
        // Receivers must list CATEGORY_DEFAULT in their filters for these replies to match.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
    }

    /**
     * Both counts are in bytes; total is 0 while the length is unknown.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(BROADCAST_PROGRESS, request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
    }

    private void broadcastError(Intent request, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(BROADCAST_ERROR, request)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }
}
