package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track is copied
 * into the shared folder for that kind of sound (Ringtones, Notifications or Alarms), added to
 * the media store and set as the default. RINGTONE_SET is broadcast when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Full class name as prefix, so these keys can't clash with other extras or actions.
     */
    private static final String PREFIX = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.";

    /** The AudioItem to use. */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /** The asset folder of the item's playlist. */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the service is restarted; nothing is broadcast then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra a ringtone is set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A missing item is reported as ERROR, like any failed step.
        boolean done = item != null && setSound(item, folder, type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Copy, register and set the sound; false when a step fails.
     */
    private boolean setSound(AudioItem item, String folder, int type) {
        String dirName;
        String flagColumn;
        // Any type other than notification or alarm gets the ringtone folder and flag; setting the
        // default still uses the type as given.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                dirName = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }

        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = item.title;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // The media store entry, a sound of the chosen kind only
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // All four flags are written so the entry is exactly one kind of sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Must come after the four false values, or it would be overwritten.
        values.put(flagColumn, true);

        // Copy the track into the shared folder for its kind and add it to the media store
        Uri soundUri;
        // The input is closed on every path, also when saving throws.
        try {
            InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    soundUri = saveToMediaStore(in, fileName, dirName, values);
                }
                else {
                    soundUri = saveToFile(in, fileName, dirName, values);
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            return false;
        }
        // The media store refused the entry.
        if (soundUri == null) {
            return false;
        }

        // Make it the default sound
        try {
            // Fails without permission to write system settings; the copied file and its media
            // store entry stay then.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        catch (SecurityException e) {
            // Settings may not be written
            return false;
        }
        return true;
    }

    /**
     * Open the item's audio: an asset of the playlist folder, or a remote file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up relative to the playlist's folder; any other uri must be a URL that
        // java.net.URL can open, and a malformed one fails as an IOException.
        if (item.isLocalAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Since Android 10 the media store makes the file in the shared folder and the audio is
     * written through it; the entry is removed again when the copy fails.
     */
    private Uri saveToMediaStore(InputStream in, String fileName, String dirName,
                                 ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        // These keys are added to the caller's values.
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, dirName);
        // Pending keeps the entry hidden from other apps until the audio is written; it is cleared
        // below only after a full copy.
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            try {
                copy(in, out);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            // The partly written entry is removed, then the error ends setSound with false.
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Audio.Media.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    /**
     * Before Android 10 the file is written in the shared folder, then added to the media store
     * by its path.
     */
    private Uri saveToFile(InputStream in, String fileName, String dirName,
                           ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The folder is made when missing; if it can't be made nothing is written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        // A file of the same name in the folder is overwritten.
        File file = new File(dir, fileName);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            // The partly written file is removed before the error goes on.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        // The path lets the media store find the file; the content uri is chosen for the volume
        // that holds it.
        values.put(MediaStore.Audio.Media.DATA, path);
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    /**
     * Copies until end of stream; neither stream is closed here, the callers close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
