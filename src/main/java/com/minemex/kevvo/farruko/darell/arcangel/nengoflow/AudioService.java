package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.RepeatMode;
import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}.
 * <p>
 * The screens bind to it (action START) to read its state, hand it their playlist, and start it
 * with the play, pause, stop, previous and next actions. It reports its state with local
 * broadcasts of category DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Paused,
        Playing,
        Preparing,
        Stopped
    }

    private static final String PREFIX = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The extra the screens read to know they were opened from the notification. */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /** The cache file the screens point the cache service at; its map holds the downloads. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the statics the playlist managers call. */
    private static volatile AudioService sInstance;

    /**
     * The track to play once the list named by a play request is loaded (see setPlayOnLoad). The
     * screens reset it to 0 when they hand over a list.
     */
    public int startIndex;

    private boolean playOnLoad;
    private String pendingPlaylistId;
    private String pendingTitle;
    private BroadcastReceiver loadReceiver;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    private MediaPlayer player;
    /** The track given to the player. */
    private AudioItem currentItem;
    /**
     * The player's position and length may be read only when this is true.
     */
    private boolean prepared;
    /** True when the player reads the track from its network address. */
    private boolean streaming;
    /** Tracks that failed in a row, so a list where nothing plays is not tried forever. */
    private int failures;

    private LocalBroadcastManager broadcaster;

    /**
     * A playlist manager loaded a list. If the service waits for it, it plays it; if it plays
     * another copy of it, it takes this one.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        takeNewerCopyLater(loaded);
    }

    /**
     * A playlist manager expanded a list (this is the expanded list); handled as
     * onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takeNewerCopyLater(expanded);
    }

    /** The managers call from their worker thread; the swap is done on the main thread. */
    private static void takeNewerCopyLater(final Playlist p) {
        // Checked again inside run, as the service may be destroyed before the post runs.
        if (p == null || sInstance == null) {
            return;
        }
        // Playlist and player fields are only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = sInstance;
                if (service != null) {
                    service.takeNewerCopy(p);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The last service created is the one the statics reach.
        sInstance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Channels exist from O; low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Created before any startForeground needs it.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for every bind.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // A request from the user starts a new count of failed tracks.
            failures = 0;

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    moveTo(playlist.previous());
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    moveTo(playlist.advance(Playlist.AdvanceTrigger.MANUAL));
                }
            }
        }
        // Not restarted after the system kills it; playback state lives only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWaitingForPlaylist();
        releasePlayer();
        stopForeground(true);
        // Cleared only when still this one, so a newer service is not lost.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the service plays from now on; it takes the service's playback state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list's state follows the service's, so screens reading either see the same.
            playlist.playbackState = state;
        }
    }

    /**
     * When true, the list a play request waits for is played from startIndex once its manager
     * has loaded it. Clearing it drops that request.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
        // Only the receiver is dropped; the pending id and title stay, but takeNewerCopy ignores
        // them while playOnLoad is false.
        if (!playOnLoad) {
            stopWaitingForPlaylist();
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** True while playing or preparing to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True when the player is idle (stopped): nothing is preparing, playing or paused, so a screen
     * may start a track without interrupting one.
     */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track is read from its network address rather than a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is given to the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /** The playback position in milliseconds, or -1 when there is none. */
    public int getPosition() {
        // The player is queried only once prepared, since it reports no position before that.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 when there is none. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not where the player landed.
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The title of the track given to the player (its address if it has no title), or "". */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /** The track given to the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced or released are ignored; the same holds in
        // onCompletion and onError.
        if (mp != player) {
            return;
        }
        prepared = true;
        failures = 0;
        // A pause during preparation keeps the track paused.
        if (state == PlaybackState.Preparing) {
            // Starts only while still Preparing; a track paused meanwhile waits for resume.
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The list says what comes next: the same track (ONE_TRACK), the next one in its order,
        // the first again (ALL_TRACKS), or nothing.
        if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.COMPLETION)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            trackFailed();
        }
        // Returning true keeps the player from calling onCompletion after the error.
        return true;
    }

    /**
     * Play the TRACK_INDEX of the list, resume it when it is the paused track, or, when the
     * request names a list the service does not hold, have its manager load it first.
     */
    private void play(Intent intent) {
        // -1 when the request names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);

        // A named list the service doesn't hold is loaded first, and played in takeNewerCopy.
        if (playlistId != null && !isPlaylist(playlist, playlistId)) {
            waitForPlaylist(intent, playlistId, index, title);
            return;
        }
        // A request for a list that is here replaces one still waiting for its list.
        setPlayOnLoad(false);
        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }

        // With a 5-track list and current index 2, a request for index 7 plays track 2; with no
        // valid current index, track 0.
        index = findTrack(playlist, index, title);
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        AudioItem item = playlist.getItem(index);
        // The same media is already loaded: it is not restarted; a paused track resumes and a
        // playing one goes on.
        if (hasTrack() && item.matches(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    private void resume() {
        // Not yet prepared: Preparing lets onPrepared start it.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only a Playing player is paused; a Preparing one turns Paused so that onPrepared
            // leaves it paused.
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends once no screen is bound to it.
        stopSelf();
    }

    /**
     * After previous or next moved the list: play its new current track, unless playback is
     * stopped, in which case only the screens are told.
     */
    private void moveTo(boolean moved) {
        if (!moved) {
            return;
        }
        // With playback stopped, only the list moves; no player is created.
        if (state == PlaybackState.Stopped) {
            sendTrackChanged();
            sendState();
        }
        else {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Give the track at index to a new player and prepare it; it starts once prepared. */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            reportError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);

        // The old player goes first, so only one player exists and callbacks from the old one are
        // ignored.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // TRACK_CHANGED goes before the state, and the state is Preparing before prepareAsync, so
        // onPrepared finds it.
        sendTrackChanged();
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));

        try {
            setDataSource(player, item);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            trackFailed();
        }
    }

    /**
     * An asset track is read from the app's assets under the list's folder; a remote track from
     * its cached file when it has been downloaded, else from its address, like a live stream.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isLocalAsset()) {
            // openFd works only for assets stored uncompressed; otherwise it throws and the track
            // counts as failed.
            AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                // The player needs the descriptor only while setDataSource runs.
                afd.close();
            }
            streaming = false;
        }
        else {
            // A downloaded file is preferred; without one the track streams from its address.
            String cachedPath = getCachedPath(item);
            if (cachedPath != null) {
                mp.setDataSource(cachedPath);
                streaming = false;
            }
            else {
                mp.setDataSource(item.uri);
                streaming = true;
            }
        }
    }

    /** The file of a downloaded track in the shared cache, or null. */
    private static String getCachedPath(AudioItem item) {
        if (!item.isCacheable()) {
            return null;
        }
        // Only the map of this cache file is used; while it isn't loaded, remote tracks stream.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        if (cache == null || !cache.hasItem(item.uri)) {
            return null;
        }
        String path = cache.getItemPath(item.uri);
        // A file deleted since its download falls back to the address.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    /**
     * Report the track that can't be played and go on with the next one. When playback ends
     * here, the error is reported after the stop, as the screens clear the title on a stop.
     */
    private void trackFailed() {
        // Built from currentItem, which releasePlayer leaves set.
        String error = getString(R.string.unable_to_play_track, getTitle());
        releasePlayer();

        failures++;
        // With 3 tracks, the third failure in a row stops playback. The count restarts when a
        // track prepares or on a new request; a list that won't advance stops at once.
        if (playlist != null && failures < playlist.size()
                && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
            reportError(error);
            playTrack(playlist.getCurrentIndex());
        }
        else {
            // Reset so the next request starts a fresh count.
            failures = 0;
            setState(PlaybackState.Stopped);
            reportError(error);
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendState();

        // Playing posts the notification and enters the foreground; Paused and Stopped leave it
        // and remove the notification. Preparing keeps whatever was there, so a change of track
        // keeps it.
        if (newState == PlaybackState.Playing) {
            showNotification();
        }
        else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private void sendState() {
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, state.name())
                // Every screen uses player type 0.
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void sendTrackChanged() {
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void reportError(String message) {
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** The notification of the playing track; a tap opens the list's screen. */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (playlist != null) {
            if (playlist.title != null) {
                builder.setContentText(playlist.title);
            }
            if (playlist.ownerClass != null) {
                Intent open = new Intent()
                        .setClassName(this, playlist.ownerClass)
                        .putExtra(EXTRA_FROM_NOTIFICATION, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Immutable from M; newer platforms refuse a pending intent without a
                    // mutability flag.
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // Request code 0 with UPDATE_CURRENT keeps a single pending intent whose extras
                // are replaced each time.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
            }
        }

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the type passed must be one the manifest declares for this service.
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Remember the track to play and have the list's manager load it (PLAYLIST_LOAD_INTENT); its
     * onPlaylistLoaded call then plays it. If the manager can't load it (PLAYLIST_NOT_LOADED
     * under PLAYLIST_MANAGER_PREFIX), that is reported.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index, String title) {
        // Only the latest request waits; an earlier receiver is dropped.
        stopWaitingForPlaylist();
        startIndex = index;
        playOnLoad = true;
        pendingPlaylistId = playlistId;
        pendingTitle = title;

        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // With the prefix "x." the action is "x.broadcast.PLAYLIST_NOT_LOADED".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A request that has been played or dropped ignores a late broadcast.
                    if (playOnLoad) {
                        setPlayOnLoad(false);
                        reportError(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcaster.registerReceiver(loadReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent, the service just waits for a manager to call onPlaylistLoaded.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                setPlayOnLoad(false);
                reportError(getString(R.string.error_no_playlist));
            }
        }
    }

    private void stopWaitingForPlaylist() {
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * A manager loaded or expanded p. The list a play request waits for is played; a copy of the
     * list being played replaces it, keeping the current track. An empty list, as an expand that
     * found no track, is ignored.
     */
    private void takeNewerCopy(Playlist p) {
        if (p.size() == 0) {
            return;
        }
        if (playOnLoad && isPlaylist(p, pendingPlaylistId)) {
            int index = findTrack(p, startIndex, pendingTitle);
            setPlayOnLoad(false);
            // Reset as the screens do when they hand over a list.
            startIndex = 0;
            setPlaylist(p);
            playTrack(index);
        }
        else if (playlist != null && p != playlist && playlist.isSame(p)) {
            if (currentItem != null) {
                // Found first by item, then by address.
                int index = p.indexOf(currentItem);
                if (index == -1) {
                    index = p.indexOf(currentItem.uri);
                }
                // The copy doesn't hold the track being played: keep the list it came from.
                if (!p.isValidIndex(index)) {
                    // The copy doesn't hold the track being played: keep the list it came from.
                    return;
                }
                p.setCurrentIndex(index);
            }
            // The user's repeat and shuffle choices carry over to the copy.
            p.repeatMode = playlist.repeatMode;
            p.shuffleMode = playlist.shuffleMode;
            setPlaylist(p);
        }
    }

    /**
     * The screens name a list by its id or by the class name of the screen that owns it.
     */
    private static boolean isPlaylist(Playlist p, String playlistId) {
        return p != null && playlistId != null
                && (playlistId.equals(p.id) || playlistId.equals(p.ownerClass));
    }

    /**
     * The index of the track, checked against its title when one is given: when the track at
     * index has another title, the first track with that title is taken.
     */
    private static int findTrack(Playlist p, int index, String title) {
        if (title == null || title.length() == 0) {
            return index;
        }
        AudioItem item = p.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        // With the title "B", index 2 holding "A" and index 4 holding "B", this gives 4; with no
        // "B", it gives 2. The first of several equal titles wins.
        for (int i = 0; i < p.size(); i++) {
            if (title.equals(p.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }
}
