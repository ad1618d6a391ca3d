/*
 * Runs playlist loading, expanding and saving one queued intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * in the status field and in private shared preferences, so other components can poll progress
 * through the static getStatus and is... checks. A successful load or expand puts its playlist in
 * the static lastPlaylist. A later expand reads and replaces that playlist, and a save writes it
 * out, so both need a playlist stored there first. A cancel intent is handled in onStartCommand on
 * the main thread. It sets volatile flags that the worker checks after each load or expansion.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist file in a background thread.
 * <p>
 * To load a specific playlist, generate an intent using
 * {@link Audio585904_PlaylistManager#createLoadIntent} and start the service with
 * {@link android.content.Context#startService(Intent)}.
 * <p>
 * To cancel, call {@link android.content.Context#startService(Intent)} with an intent carrying the
 * cancel action.
 * <p>
 * To save the last loaded playlist, call {@link android.content.Context#startService(Intent)} with an
 * intent carrying the save action.
 */
public class Audio585904_PlaylistManager extends IntentService {
    /**
     * Action names. onHandleIntent dispatches the load, expand and save actions. The cancel action
     * takes effect in onStartCommand, before the intent is queued.
     */
    private static final String LOAD_ACTION =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them. The not-loaded and error broadcasts carry the status name in
     * STATUS_EXTRA so receivers can tell the reason.
     */
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast names, so getActionPrefix
     * does not cover them.
     */
    private static final String FILENAME_EXTRA =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds. A value of 0 or less skips the age check in
     * loadPlaylist.
     */
    private static final String MAX_AGE_MILLISECS =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when FILENAME_EXTRA is not the empty string. The expanded playlist is then
     * saved under that name.
     */
    private static final String SAVE_AFTER_EXPANDING =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file. Its STATUS key holds the PlaylistStatus name last
     * written by setStatus.
     */
    private static final String PREFERENCES_NAME =
            "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Generates an intent for this service to perform the action "load this playlist.".
     *
     * @param context the calling context.
     * @param filename the name of the source playlist.
     * @return the intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent, so it is delivered only to this service class.
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio585904_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        // 0 disables the age check
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist file.
     *
     * @param filename the string identifying the playlist file.
     * @param maxAgeMillis maximum age of a playlist to load.
     * @return the resulting playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // A new loader replaces the field on every call, so onStartCommand and onDestroy always
        // cancel the load that is currently running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load starts, so age is measured from when loading
                // began, not from when it finished.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load falls through with a null result; a failed one sets
                // ERROR_LOADING below. The caller then decides between the cancelled and
                // not-loaded outcomes.
                if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                    // Worked example with the 24-hour default (86,400,000 ms): a playlist stamped
                    // 25 hours earlier gives an age of 90,000,000, which is above the maximum, so
                    // the load ends as STALE. A timestamp later than now gives a negative age and
                    // is treated the same way.
                    long age = now - loader.timestamp;

                    if (maxAgeMillis > 0L) { // skip if maxAgeMillis is 0ms
                        if ((age < 0L) ||
                                (age > maxAgeMillis)) {
                            // playlist is either from the future, or too old
                            setStatus(PlaylistStatus.STALE);
                            result = null;

                            return result; // EARLY RETURN
                        }
                    }

                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Retrieve a {@link PlaylistStatus} value from preferences.
     *
     * @param context the context to use.
     * @return the status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Returned when the key has never been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                final String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());

                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * The prefix of this service's action and preference names.
     */
    public static String getActionPrefix() {
        // Matches the start of the action, broadcast and preference-name constants.
        return "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.";
    }

    /**
     * Static, so the value outlives a single service instance and is shared with every caller in
     * the process.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Save the last loaded playlist.
     * @param playlist the playlist to save.
     * @param filename the name of the playlist file to create.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Saving an empty or null name, or a null playlist, fails at once. The error broadcast
        // then carries no filename extra when filename is null.
        if ((playlist == null) ||
                (filename == null) ||
                (filename.equals(""))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    filename,
                    null
            );
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader is stored in the field here too. onDestroy leaves it running while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(
                            filename,
                            null
                    );
                }
            }
        }
    }

    /**
     * Every broadcast that includes STATUS_EXTRA reads this field, so setStatus must be called
     * before broadcastError or the not-loaded broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Write a preference containing the given loading status.
     * @param key the preference name.
     * @param status the loading status.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls getStatus after the
                // following broadcast already sees this value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assumes status is not null. It starts as UNKNOWN, and every setStatus call in this class
        // passes a constant.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Check I/O status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it works from any component without a reference to the
        // running service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check I/O status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check I/O status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * 86,400,000 ms. It applies only to load intents without the MAX_AGE_MILLISECS extra; intents
     * built by createLoadIntent always set 0.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours


    /**
     * Written on a successful load or expand and read by expand and save. The static field keeps
     * it across service instances.
     */
    private static Playlist lastPlaylist;

    public Audio585904_PlaylistManager() {
        super("Audio585904_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast path in onHandleIntent uses
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone here, so a write in progress is not cut off when
        // the service is destroyed. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() ||
                        loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // abort if currently loading
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, so loads, expansions
     * and saves never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The int default widens to long. Intents from createLoadIntent carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra(
                        MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS
                );

                if ((filename == null) ||
                        ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null
                    );
                } else {
                    final Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillis
                    );

                    // A cancel can come from three places: the service-wide flag, the loader state
                    // set from the main thread, or a still-referenced expander from an earlier
                    // expand. Any one of them turns the outcome into CANCELLED_LOADING.
                    if ((!cancelled) &&
                            ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        // status tells why: STALE, NOT_FOUND or ERROR_LOADING as set in
                        // loadPlaylist.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                            notLoadedIntent.putExtra(FILENAME_EXTRA, filename);

                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before sending, so a receiver calling
                                // getLastPlaylist gets this playlist.
                                setLastPlaylist(playlist);
                                loadedIntent.putExtra(FILENAME_EXTRA, filename);
                                loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null
                        );
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist, not on anything in the intent.
                Playlist playlist = lastPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null
                    );
                } else {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    Playlist result = null;

                    // Resource ids default to 0 when the extra is absent.
                    int filesArrayId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);

                    // A null filename passes this test, so with the flag set, savePlaylist is
                    // still called and reports ERROR_SAVING.
                    if ((!"".equals(filename)) &&
                            (intent.getBooleanExtra(
                                    SAVE_AFTER_EXPANDING,
                                    false
                            ))) {
                        saveAfterExpanding = true;
                    }

                    // The flag is only ever set, never cleared, so after one cancel, every later
                    // load or expand in this instance ends as cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                playlist.id
                        );
                        return; // EARLY RETURN
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // A new expander replaces any earlier one, so the cancel check below
                            // reflects only this expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                // Each id must name an existing string-array resource;
                                // getStringArray throws Resources.NotFoundException otherwise,
                                // including for the 0 default.
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                // Carries the source playlist's metadata over, so only the track
                                // list differs in the result.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expander.ownerClass = playlist.ownerClass;
                                result = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).getPlaylist();
                            }
                        }
                    }

                    // Checked after expand returns, because a cancel from the main thread can land
                    // while expand is running.
                    if ((expander != null) && expander.isCancelled()) {
                        // we have an incomplete tracklist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                playlistId
                        );
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, lastPlaylist and the broadcast id all get the expanded
                        // result.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(result);
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Runs after the expanded broadcast and uses the same filename extra that
                        // enabled it.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    result,
                                    filename
                            );
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                                null,
                                playlistId
                        );
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever lastPlaylist holds now. That is the result of the most recent
                // successful load or expand, or of a setLastPlaylist call.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        getLastPlaylist(),
                        intent.getStringExtra(FILENAME_EXTRA)
                );
            } else if (CANCEL_ACTION.equals(action)) {
                // handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can interrupt the load or
     * expansion the worker is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // abort load if currently loading
                }

                // Cancels any expander still referenced, even one from a finished expansion.
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        // Queues every intent, cancel intents included, for onHandleIntent, where the cancel
        // action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) writes these fields while the
     * worker thread reads them. broadcaster is assigned once in onCreate, before any intent is
     * handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
}
