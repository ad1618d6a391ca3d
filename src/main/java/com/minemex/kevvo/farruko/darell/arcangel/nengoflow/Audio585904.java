/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of remote tracks. The list is either built at
 * once from string-array resources or requested from Audio585904_PlaylistManager by intent.
 * Replies from that manager and from the playback, cache and ringtone services come back as local
 * broadcasts, whose receivers swap the list, hand it to the service and redraw the rows. onStart
 * binds the services and registers the receivers, and onStop undoes both, so service references
 * and cached views hold only between those calls. A CacheSyncTask reconciles cache states off the
 * main thread.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio585904 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * One helper is shared by all instances. In this class only isParentReachable uses it, passing
     * the "material" key.
     */
    private static AndromoActivity.ThemeHelper sHelper = new AndromoActivity.ThemeHelper();

    // Dialog ids
    static final int ID_METADATA = 2;
    /**
     * Showing ID_INFO_PROGRESS does more than draw a spinner: its onPrepareDialog branch starts
     * the background task that fetches track info. Later, notifyNewMetadata removes it and shows
     * ID_METADATA.
     */
    static final int ID_INFO_PROGRESS = 3;

    // Request codes for setting a track as ringtone, notification sound or alarm sound
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * The write-settings screen is started with startActivityForResult, so its code comes back
     * through onActivityResult. It is kept apart from 1 to 3, which serve as storage permission
     * request codes answered in onRequestPermissionsResult and are also stored in the requestCode
     * field as the pending operation.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Every entry added for a row uses one of these as its group id and the row position as its
     * item id. onContextItemSelected therefore reads the action from the group and the row from
     * the item id.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The cache groups are offered only for remote tracks that are not live. Which of them appear
     * depends on the track's cache status at the moment the menu opens.
     */
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY_TRACK_AT_POSITION = 11;
    private static final int GROUP_CACHE_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CACHE_STOP_DOWNLOAD_TRACK = 13;
    private static final int GROUP_MEDIA_PLAY_TRACK_AT_POSITION = 14;
    private static final int GROUP_MEDIA_RESUME_TRACK_AT_POSITION = 15;
    private static final int GROUP_MEDIA_PAUSE_TRACK_AT_POSITION = 16;
    private static final int GROUP_MEDIA_STOP_TRACK_AT_POSITION = 17;
    private static final int GROUP_MEDIA_RESTART_TRACK_AT_POSITION = 18;
    private static final int GROUP_CACHE_DELETE_TRACK = 19;

    /**
     * Background color from the toolbar swatch, painted behind the music controls. It stays 0
     * until onToolbarSwatchReady delivers a background other than -1.
     */
    private int toolbarColor;

    /**
     * The views below are looked up lazily and cached. onStop and playTrackAt set some of them
     * back to null so the next use finds them again, and refreshPlaybackUi treats a null
     * trackTitleView as a cue to take the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * rotation and compared with the no_track string to decide whether a real title is being
     * shown.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null until onServiceConnected and cleared in onDestroy. Every use is guarded either by a
     * null check or by isCurrentPlaylistPlaying, which checks it.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and nulls the field, so at most one registration of each exists at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it as well.
     */
    private CacheSyncTask syncTask;
    private boolean cacheBound;
    /**
     * Points at the cache service while it is connected and is set back to null when it
     * disconnects.
     */
    private PlaybackSession cacheMonitor;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when absent. It is consumed
     * once, either when the service connects or when the list is first shown with the service
     * already bound.
     */
    private int autoPlayRequest = -1;
    /**
     * True only on a fresh launch that was not opened from the notification. It asks for track 0
     * once both the list and the service are ready, and is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item. It is set when the list can be expanded and saved across
     * rotation, because onCreateOptionsMenu removes the item whenever this is false.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a list that the playlist manager expands in the
     * background. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    // Type of operation and list position pending while a permission is requested
    private int requestCode = -1;
    /**
     * -1 in either field means nothing is pending. Every path that completes or abandons the
     * operation sets both back to -1, and onActivityResult resumes the operation only when both
     * are set.
     */
    private int pendingPosition = -1;

    /**
     * -1 until onCreate reads the stored index. It is only used to name the player in fallback
     * share text.
     */
    int nowPlayingIndex = -1;

    /**
     * Read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Dialog for shoutcast/icecast stream metadata
    private View trackInfoView;
    /**
     * The fields below hold the contents of the track info dialog. onSaveInstanceState stores them
     * and onCreate restores them, so after a rotation the dialog reopens with the same text and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment ID_METADATA is shown until its OK button or a cancel clears it.
     * onCreate uses it to pass a zero maximum age instead of loading a fresh playlist.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable, so the restored progress dialog's onPrepareDialog can start the fetch again
     * after rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. The progress dialog's cancel and onDestroy both cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    BaseInfoTask infoTask;

    // Last stream address for which shoutcast metadata failed to load
    volatile String lastBadHtml;

    /**
     * One Toast is reused by showToast, so each message updates the same toast instead of creating
     * another.
     */
    private Toast toast = null;
    private boolean retainingInstance;

    /**
     * Tint for the play controls and the active indicators. applyThemeColors replaces it with a
     * toolbar color when one is available, and derives indicatorColor as its inactive tone.
     */
    private int playColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Feature switches, all true here. Each one gates both its context menu entry and the handler
     * for that entry, and shareActionEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private int displayRotation = -1;

    /**
     * bindRequested is set as soon as bindService is called, while serviceBound is set only once
     * the connection arrives. onStop unbinds based on bindRequested because a binding exists from
     * the call onward, even before it connects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // The binder exposes the service through its service field. The code after this still
            // allows audioService to be null.
            AudioServiceBinder binder = (AudioServiceBinder)serviceBinder;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Draws the controls from the service state first, before the playlist hand-over
            // below.
            refreshPlaybackUi();

            // A paused service that holds this list makes the current time blink, the same cue the
            // STATE_CHANGED receiver gives for Paused.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Use the service playlist if it is the same as this one, otherwise give this playlist to the service.
            if (playlist != null && audioService != null) {
                // Example: the service already plays this list at track 3, so this activity adopts
                // the service's object along with its current index 3. If the service holds a
                // different non-empty list, neither branch changes anything and the service keeps
                // playing it. An empty or missing service list receives this one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class sets startIndex to 0 and calls
                        // setPlayOnLoad(false). Playback itself starts only through the play
                        // intents this class sends.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An explicit AutoPlayTrack index wins over the pending default and is played here
                // without checking the service state. Both flags are cleared so that
                // refreshPlaylistView will not start playback a second time.
                if (autoPlayRequest >= 0) {
                    playTrackAt(autoPlayRequest);
                    autoPlayRequest = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshPlaylistView: autoplay only on a stopped service, or one paused on another list.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because the list may just have been swapped for the
            // service's object.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService keeps its last value and bindRequested
            // stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };


    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            AudioServiceBinder binder = (AudioServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // setCurrentFile and loadAndMergeFile run before syncCache, so the sync task reads
            // cache items that already include the merged file.
            cacheMonitor = audioCacheService;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio585904_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its last value here, and the menu and sync code test that
            // field rather than cacheBound.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * then shows the progress, and showRefreshAction clears the flag.
     */
    private boolean progressWhenReady;

    /**
     * Null until it is built from resources or delivered by the playlist manager. It is replaced
     * on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and by the service's own object when
     * both hold the same list.
     */
    private Playlist playlist;

    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted here run on that thread
     * and may touch views.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585904_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585904_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking the stub's, and a null result hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The two buttons are kept in fields because updatePlayPauseButtons toggles between them.
        // The null checks allow the layout to omit any control.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not alter its own dimensions,
        // so it can skip the extra layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only while still unset, which -1 marks.
        if (nowPlayingIndex == -1) {
            nowPlayingIndex = AppStrings.getNowPlayingIndex(this);
        }

        boolean showingTrackInfoDetails = false;
        // These keys must match the ones written in onSaveInstanceState; renaming a key on either
        // side loses that value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingTrackInfoDetails becomes true when the info dialog was open or a fetch was
            // under way. That later selects the zero maximum age for the playlist load.
            showingTrackInfoDetails = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfoDetails = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved null leaves the title for refreshPlaybackUi to fill in.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotificationIntent = false;

        // Get autoplay request
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayRequest = intent.getIntExtra("AutoPlayTrack", -1);
            isNotificationIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start has no saved state and no fromNotification extra, so autoplay
        // is pending. A rotation restores state and a notification tap sets fromNotification, and
        // both cases leave playback as it is.
        autoPlayPending = (savedInstanceState == null && !isNotificationIntent);

        // While the manager is already loading or expanding, no second request is sent, because
        // its broadcast will deliver the list. Only the flags are set up here, plus the refresh
        // progress when the manager is expanding.
        if (Audio585904_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Computed only on a fresh start, since after a rotation both flags were restored
                // from saved state.
                needRefreshAction = playlistExpandable = Playlist.canExpand(this, R.array.Audio585904_track_types, R.array.Audio585904_track_files);
            }

            if (Audio585904_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {

            // If the playlist is expandable, load the saved playlist in the background.
            // Otherwise build the playlist from the track resources.

            playlistExpandable = Playlist.canExpand(this, R.array.Audio585904_track_types, R.array.Audio585904_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh start passes 86400000 ms, which is 24 hours, as the maximum
                // age. When the info dialog was open or its fetch was running, 0 is passed
                // instead.
                boolean loadFresh = (!showingTrackInfo && !showingTrackInfoDetails);
                loadPlaylistIfStale(loadFresh ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the parallel track
                // arrays and shown at once. It carries the saved shuffle and repeat modes and
                // names this class as owner.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This id must match the one used in expandPlaylist so isSame treats both
                // builds as the same playlist.
                playlistExpander.fileName = "Audio585904/playlist_1";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        R.array.Audio585904_track_files, R.array.Audio585904_track_titles,
                        R.array.Audio585904_track_descriptions, R.array.Audio585904_track_types);
                trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.getPlaylist();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, (LinearLayout)adLayout);

        // The display rotation is recorded once, at creation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme. onToolbarSwatchReady
        // calls it again later with the swatch's foreground color.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON list, with maxAgeMillis as the maximum age.
     * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second of these starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.LOAD",
                null, this, Audio585904_PlaylistManager.class);
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME",
                "Audio585904_playlist.json");
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called.
     * onPrepareDialog runs before every showing, so content that changes must be set there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_METADATA:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills in its children and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later save does not record the
                        // dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case ID_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel background loading of track info
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog rather than dismissing it means the next info
                            // request builds a fresh progress dialog, whose prepare step starts a
                            // new fetch.
                            removeDialog(ID_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_METADATA:
                // Each section below shows its heading, divider and text when the value is
                // non-empty, and sets all three to GONE otherwise. Example: a trackInfoYear of ""
                // hides the three year views, so no empty row is left.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTV = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTV != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // rather than hiding the row.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTV.setText(titleText);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; before layout, the ScrollView has no content height to
                                // scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case ID_INFO_PROGRESS: {
                // The item is copied to a local because showTrackInfo and the error path clear the
                // field. Three routes follow: live streams get a metadata task, local assets get a
                // copy task on the opened file descriptor, and all other tracks get a
                // TrackInfoTask on the uri.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        // isNewBadHtml compares the address with lastBadHtml, which is restored
                        // from saved state under the LastBad7Html key. A match skips the fetch,
                        // and the posted EmptyTrackInfoRunnable reports the track without stream
                        // info.
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            MetadataTask shoutcastTask = new MetadataTask(new TrackLoadCallback(this, trackItem));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                        } else if (handler != null) {
                            handler.post(new EmptyTrackInfoRunnable(this, trackItem));
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new TrackInfoCallback(this, trackItem);

                        if (trackItem.isLocalAsset()) {
                            AssetCopyTask copyTask = new AssetCopyTask(listener);
                            infoTask = copyTask;
                            try {
                                // Example: list folder "Audio585904/playlist_1" and uri
                                // "intro.mp3" open the asset "Audio585904/playlist_1/intro.mp3". A
                                // null or empty folder opens the uri alone.
                                String path = trackItem.uri;
                                // After a rotation the playlist is not loaded yet; the manager
                                // still holds the list the item came from, unless the process was ended.
                                Playlist list = (playlist != null ? playlist
                                        : Audio585904_PlaylistManager.getLastPlaylist());
                                String folder = list != null ? list.folder : "Audio585904/playlist_1";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + trackItem.uri;
                                }
                                copyTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // openFd throws when the asset can't be opened. The fetch state is
                                // then cleared so nothing is saved as pending, and the error
                                // runnable is posted.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new UnableToGetTrackInfoRunnable(this));
                                }
                            }
                        } else {
                            TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for instance after a restore without one, the dialog
                    // is removed by a posted runnable that runs after the current show call has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(ID_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Cancelling here keeps the task's onPostExecute from running against a destroyed screen. The
     * service reference is dropped without unbinding, since onStop already unbound it.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row so that refreshPlaylistView can scroll back to it.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on return. An expanded list is expanded again, a
        // saved one is reloaded with the 24-hour maximum age, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio585904_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in progress, so onCreate's null check tells whether to
        // resume it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color. The foreground still goes to
        // applyThemeColors, where -1 selects the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    // Event name used for analytics
    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", which gives "audio_event". Callers discard the
        // result.
        return "Audio".toLowerCase() + "_event";
    }

    // Build the "listening to" text for sharing a track
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)",
        // and a remote item then appends a space and its uri. Without a title the uri alone is
        // used, and with neither the inner text is empty. The result always passes through the
        // listening_to format string.
        String trackText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear =  (year != null && year.length() > 0);

            // Show (artist, album, year metadata)
            if (hasArtist || hasAlbum || hasYear) {
                // Details are joined with commas in artist, album, year order, skipping the
                // missing ones. For example, album "Live" and year "2001" without an artist give "
                // (Live, 2001)".
                trackText = item.title;

                String details = " (";
                if (hasArtist) {
                    details += artist;
                    if (hasAlbum) {
                        details += ", " + album;
                    }
                    if (hasYear) {
                        details += ", " + year;
                    }
                } else if (hasAlbum) {
                    details += album;
                    if (hasYear) {
                        details += ", " + year;
                    }
                } else if (hasYear) {
                    details += year;
                }
                details += ")";

                trackText += details;
            } else {
                trackText = item.title;
            }

            // Append the track location
            if (item.isRemote()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackText = item.uri;
        }

        // Surround with 'Listening to %1$s' text
        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored, and ids not listed below fall through without action.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands this list to the service and asks it to start the list's current
                // track, or index 0 when there is no list. Nothing happens before the service
                // connects.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service holds this list it moves to the previous track itself.
                // Otherwise only this list's cursor moves and the rows redraw to show the new
                // current track, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so the toggle always leads from it
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service, which keeps track of playback info and maintains current media player.
        if (!serviceBound && !bindRequested) {
            // Combined with the guard above, this stops a second bind when onStart runs again
            // before the first connection has arrived.
            bindRequested = true;

            Intent intent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.audio.action.START", null,
                    Audio585904.this, AudioService.class);
            intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded only by cacheBound, which onStop always clears, so each onStart binds afresh.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach receivers to handle state changes and notifications from services
        if (cacheServiceReceiver == null) {
            // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive, and only between onStart and onStop.
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
            filter.addAction(AudioCacheService.ACTION_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.STATE_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.POSITION_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.TRACK_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this shows the stopped, no-track state; onServiceConnected
        // redraws with real values.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy saving or expanding. An expansion started
        // here already asks the manager to save its result.
        if (playlistExpandable && !Audio585904_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's service fields, so it is stopped here before the
        // services are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect service and receivers.
        // Playback can continue in service without an activity bound to it. A binding is undone
        // also before it connected or after its service disconnected.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart bound the cache service, connected or not.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are cleared so the next lookup finds them again. With seekBar null,
        // progressRunnable returns without touching it.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the pending flag, so the progress is not
        // replayed when the menu is rebuilt.
        hideRefreshAction();
    }

    // Initialize options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are removed here rather than hidden, so later lookups for them get null and must
        // check for it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for showRefreshAction, and progress that was requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the checked items follow the current modes, including
        // changes made with the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, (LinearLayout)adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write settings screen, the operation stored in requestCode and
        // pendingPosition resumes only if permission was granted; otherwise it is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            // The result code from the settings screen is not used; instead the permission is
            // checked again. Example: a ringtone request for row 5 that gains the permission
            // continues as saveToStorageWithPermission(1, 5).
            if (canWriteSettings()) {
                // Continue the pending operation
                if (this.requestCode != -1 && this.pendingPosition != -1) {
                    saveToStorageWithPermission(this.requestCode, this.pendingPosition);
                }
            } else {
                this.requestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Play the track selected in the playlist
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid row. The header shows the track title, with a track info
        // entry when the item exists. Then come the feature entries, the cache entries and the
        // playback entries, each carrying the row position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, the same check setAsRingtone applies.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries fit the cache state of a remote track that isn't live.
            if (item != null && audioCacheService != null && item.isRemote() && !item.source.isLive()) {
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                // Queued or downloading items offer to stop the download and cached ones offer
                // deletion. Anything else offers a download, either on its own or followed by
                // playback.
                if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(GROUP_CACHE_STOP_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_stop_download);
                } else if (cacheItem.available) {
                    menu.add(GROUP_CACHE_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete_cached_file);
                } else {
                    menu.add(GROUP_CACHE_DOWNLOAD_AND_PLAY_TRACK_AT_POSITION, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_CACHE_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Media entries: play for a track that is not current, the others for the current one.
            if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)
                    && audioService.getPlaybackState() != AudioService.PlaybackState.Stopped) {
                // A paused current track offers resume, and any other non-stopped state offers
                // pause. Stop and restart are added in both cases.
                if (audioService.isPaused()) {
                    menu.add(GROUP_MEDIA_RESUME_TRACK_AT_POSITION, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(GROUP_MEDIA_PAUSE_TRACK_AT_POSITION, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(GROUP_MEDIA_STOP_TRACK_AT_POSITION, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_MEDIA_RESTART_TRACK_AT_POSITION, position, 0, R.string.audio_context_menu_restart);
            } else {
                menu.add(GROUP_MEDIA_PLAY_TRACK_AT_POSITION, position, 0, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // This screen answers the jump request with the no_current_track message in every
            // case.
            case R.id.goto_current_track:

                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes the item also goes
            // to the superclass.
            case R.id.shuffle_mode_on: {
                setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items count as handled only when a list exists; without one they reach the
            // superclass unchanged.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:

                // The scroll is stored first so that the rebuilt list can return to the same row.
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            case R.id.share:

                // The text source, in order: the service's title unless it is the no_track text,
                // plus the uri of a remote item. Failing that, the current playlist item through
                // buildNowPlayingText. Failing both, the player name for nowPlayingIndex.
                String nowPlayingText = "";

                // Get now playing metadata text from service
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getTitle();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrent();
                    nowPlayingText = buildNowPlayingText(playlistItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppStrings.getPlayerName(this, nowPlayingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runtime storage permission results resume the ringtone operation whose request code matches;
     * the pending position was stored in pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are reset after any result, whether granted, denied or passed to the
        // superclass.
        this.requestCode = -1;
        this.pendingPosition = -1;
    }

    // Handle playlist item context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 marks an entry that did not come from the
        // playlist menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case GROUP_TRACK_INFO:

                // Setting pendingTrackItem before showDialog matters, because the progress
                // dialog's onPrepareDialog reads it to choose and start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(ID_INFO_PROGRESS);
                    }
                }
                break;
            case GROUP_RINGTONE:
                // Each sound target first needs the write-settings permission. With it, the
                // storage permission step follows; without it, the user is asked, and the
                // operation waits in requestCode and pendingPosition.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String shareText = buildNowPlayingText(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppStrings.getPlayerName(this, nowPlayingIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_CACHE_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // When the cache service is not bound, the same request goes out as a DOWNLOAD
                    // intent, which starts the service if it is not running.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Download the track into the cache
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent loadIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            loadIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI", audioItem.uri);
                            loadIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY", false);
                            startService(loadIntent);
                        }
                    }
                }
                break;
            case GROUP_CACHE_DOWNLOAD_AND_PLAY_TRACK_AT_POSITION:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Fresh request codes from IdGenerator keep the play and playlist-load
                        // PendingIntents apart from earlier ones with equal intents. With flags 0,
                        // those earlier ones would otherwise be returned together with their old
                        // extras.
                        int playIntentId = IdGenerator.next();
                        Playlist trackPlaylist = playlist;

                        String title = audioItem.title;

                        // Start playing when the download completes
                        Intent serviceIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            serviceIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        serviceIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio585904_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TITLE", title);
                        }

                        // Load the playlist for the service
                        Intent playlistIntent = Audio585904_PlaylistManager.createLoadIntent(this, "Audio585904_playlist.json");
                        // The play intent carries a second PendingIntent, a load request for the
                        // saved JSON list, under the PLAYLIST_LOAD_INTENT extra.
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        serviceIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYLIST_LOAD_INTENT",
                                pendingPlaylistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the play PendingIntent directly with the
                            // download. Otherwise a DOWNLOAD intent carries it as AUTOPLAY_INTENT,
                            // with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent loadIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                loadIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI", audioItem.uri);
                                loadIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY", true);
                                loadIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(loadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_MEDIA_PLAY_TRACK_AT_POSITION:
            case GROUP_MEDIA_RESUME_TRACK_AT_POSITION:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_MEDIA_RESTART_TRACK_AT_POSITION:
                // Rewind the selected track to the start
                if (audioService != null && playlist != null) {
                    boolean changedPlaylist = false;
                    // Only the service's current track on this list is rewound with seekTo(0). For
                    // any row, the cache service's stored size is reset to 0, and the rows redraw
                    // whenever either happened.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changedPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changedPlaylist = true;
                    }
                    if (changedPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_MEDIA_PAUSE_TRACK_AT_POSITION:
                // Pause playback if the selected track is playing
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_MEDIA_STOP_TRACK_AT_POSITION:
                // Stop playback if the selected track is playing
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_CACHE_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CACHE_STOP_DOWNLOAD_TRACK:
                // Stopping a download needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group returns true even when its guards skipped the action, so the
        // superclass never sees these entries.
        return true;
    }

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    // Give the service the new playlist, keeping the current track and player state of the service playlist
    private void syncServicePlaylist(Playlist thisPlaylist) {
        // Example: the service's older copy marks index 7 as current but is playing uri X. X is
        // searched first as an item and then by uri in the new list; if it is found at 2, index 2
        // becomes current. If it is missing, -1 fails isValidIndex and the current index stays as
        // it was.
        if (audioService == null || thisPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            if (!servicePlaylist.matches(playlist)) {
                // Lists with a different identity are left alone, and the service keeps playing
                // its own list.
                if (!servicePlaylist.isSame(thisPlaylist)) {
                    return;
                }

                // If the current track of the service playlist is not the service's track, find it in this playlist.
                int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                if (serviceTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                    int index = -1;
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        index = thisPlaylist.indexOf(trackItem);
                        if (index == -1) {
                            index = thisPlaylist.indexOf(trackItem.uri);
                        }
                    }
                    serviceTrackIndex = index;
                }

                if (thisPlaylist.isValidIndex(serviceTrackIndex)) {
                    thisPlaylist.setCurrentIndex(serviceTrackIndex);
                }
            }

            // The service's playback state is copied onto the new list before the service takes
            // the new object.
            thisPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(thisPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Sets the current index, then takes the item from the adapter. Nothing is played before
     * refreshPlaylistView has set an adapter, or for a row the adapter cannot supply.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem playlistItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            playlistItem = adapter.getItem(position);
        }

        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            // The play intent names the track by index only, since the service already holds the
            // list from setPlaylist.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TRACK_INDEX", position);
            startService(intent);

            // With the view cache cleared, refreshPlaybackUi will take the title from the service.
            trackTitleView = null;

            // Without a connection, the play intent itself is used for binding, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Modify player control colors to match the toolbar theme
    private void applyThemeColors(int color) {
        // -1 means no explicit color. The toolbar theme's primary color is used when the theme
        // attribute resolves; otherwise playColor keeps its value. indicatorColor then becomes the
        // theme's inactive tone of playColor, or playColor itself when there is no theme.
        if (color == -1) {
            int themeId = ThemeUtil.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtil.getPrimaryColor(ThemeUtil.resolveTheme(this, themeId));
                this.playColor = color;
            }
        } else {
            this.playColor = color;
        }

        indicatorColor = this.playColor;
        int themeId = ThemeUtil.resolveThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            indicatorColor = ThemeUtil.getInactiveColor(ThemeUtil.resolveTheme(this, themeId), this.playColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.playColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.playColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.playColor);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The operation is stored before the dialog opens, since the settings screen's result
        // returns in onActivityResult without it. OK opens the system write-settings screen for
        // this package, while Cancel, the back key or an outside tap drop the operation.
        this.requestCode = requestCode;
        this.pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String packageName = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio585904.this.requestCode = -1;
                        Audio585904.this.pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio585904.this.requestCode = -1;
                Audio585904.this.pendingPosition = -1;
            }
        };

        showConfirmDialog(message, l, cancelListener);
    }

    private void saveToStorageWithPermission(int requestCode, int position) {
        // The operation is stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingPosition. Without the grant, a rationale
        // dialog comes first when the platform asks for one. With it, the sound is set at once and
        // both fields reset.
        this.requestCode = requestCode;
        this.pendingPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored operation code becomes the permission request code,
                                // so the answer is routed by operation type.
                                ActivityCompat.requestPermissions(Audio585904.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio585904.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio585904.this.requestCode = -1;
                                Audio585904.this.pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio585904.this.requestCode = -1;
                        Audio585904.this.pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, l, cancelListener);

            } else {

                // Request permission for app to save media to storage
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission granted

            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.requestCode = -1;
            this.pendingPosition = -1;
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // The checks run in order: external storage mounted, a list, a valid row, not a live
        // stream, and telephony for ringtones. Each failure shows a toast naming the problem. The
        // work itself goes to SetRingtoneService with the item, the list's folder and the ringtone
        // type.
        if (!isExternalStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // Receives results from the ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives playback state changes from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String nowPlayingText;
            int position;
            AudioService.PlaybackState playbackState;

            // Every broadcast is ignored unless the service holds this list, so notices about
            // another list leave these controls alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a null or unknown name.
                String stateName = intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.STATE");
                intent.getIntExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);

                playbackState = AudioService.PlaybackState.valueOf(stateName);
                // Paused shows the play button and blinks the time. Playing redraws from the
                // service and stops the blinking. Preparing shows the service's title with the
                // time reset to 0:00. Stopped resets the bar and clears a shown title.
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The bar is looked up again when it is not cached.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title other than the no_track text is blanked rather than replaced,
                        // and no_track stays in place when it is already shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.POSITION_CHANGED".equals(action)) {

                // Updates run only while the bar is cached. The SEEK_POSITION extra defaults to 0
                // and is shown as text through TimeFormatter.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.NOW_PLAYING_TEXT");
                // Example: a non-empty text while the service is stopped and a real title is shown
                // becomes "". Empty or missing text becomes the no_track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives notifications from the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status change or load notice triggers a full resync of every row.
            syncCache();
        }
    }

    // Starts a task that brings the cache states in line with playback, replacing one still running.
    private void syncCache() {
        // Cancellation is cooperative: the old task stops at its next per-track isCancelled check,
        // and its onPostExecute returns early.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    // Receives notifications from the playlist manager that the playlist has been loaded, expanded or saved, or an error occurred.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean syncServicePlaylistWithCurrent = false;
                // Decided before the playlist is replaced, because after the swap isSame
                // would compare against the new object.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    syncServicePlaylistWithCurrent = true;
                }

                // The modes are read before the swap and copied onto the new list, so the modes in
                // force stay after loading.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio585904_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right away, with the current index that
                    // syncServicePlaylist may have set.
                    savePlaylist();

                    // The flag decided before the swap lets a service with no list, or with the
                    // old object, take the new one.
                    if (syncServicePlaylistWithCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are redrawn, and a paused service on this list restarts the
                    // blinking, as on connection.
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to an expansion from the track resources.
                expandPlaylist();
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, with two differences: nothing is saved here, since the
                // expansion request asked the manager to save, and the refresh progress is
                // collapsed.
                boolean syncServicePlaylistWithCurrent = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    syncServicePlaylistWithCurrent = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio585904_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncServicePlaylistWithCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to collapse the refresh progress.
                // The STATUS extra must name a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Check whether the cached file for a track still exists.
    private static boolean isCachedFilePresent(Audio585904 activity, String filename) {
        // A null or empty file name, or no cache service, counts as absent. Otherwise the file is
        // looked up in the cache directory.
        boolean isPresent = false;
        if (activity.audioCacheService != null && filename != null && filename.length() > 0) {
            File cachedFile = new File(activity.audioCacheService.getCacheDirectory(), filename);
            isPresent = cachedFile.exists();
        }
        return isPresent;
    }

    /**
     * A raw AsyncTask whose activity field must be set before execute. doInBackground reads the
     * activity's list and services off the main thread, and only onPostExecute touches views.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio585904 activity;

        @Override
        protected final void onCancelled() {
        }

        // Make sure the cache status of each track matches the playlist and the player, and check that cached files are still present.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Example per track: an item marked available whose file is gone gets unmarked. A
            // DOWNLOADED item not marked available is marked when its file exists and reset to
            // NONE when it does not. Both cases set hasChanged so the rows redraw, and an
            // unavailable cache folder counts every file as absent.
            boolean hasChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean isCacheFolderAvailable = StorageUtils.isStorageAvailable();
                boolean isDownloadAllowed = StorageUtils.isAutoDownloadAllowed();

                // With the service bound, each track's play state is also set. Queued downloads
                // start when auto-download is allowed, PLAYING or STREAMING on a track no longer
                // playing becomes STOPPED, and the playing track becomes STREAMING, PLAYING or
                // PAUSED.
                if (activity.audioService != null) {
                    // Is the service playing from this playlist, and (if so) what is playing
                    boolean isPlaylistActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // With another list playing, isPlaylistActive is false. That alone keeps the
                    // play-state updates below from marking any row here, and it sends PLAYING or
                    // STREAMING rows to STOPPED.
                    AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {

                        // Check if task was cancelled by another event
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemURI = audioItem.uri;
                        boolean isPlaying = audioItem.matches(currentItem);
                        CacheItem.Status itemStatus;

                        if (activity.audioCacheService.isReady(itemURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
                            if (cacheItem.available) {

                                boolean isFilePresent = isCacheFolderAvailable && isCachedFilePresent(activity, cacheItem.fileName);
                                if (!isFilePresent) {
                                    activity.audioCacheService.setItemFlag(itemURI, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                boolean isFilePresent = isCacheFolderAvailable && isCachedFilePresent(activity, cacheItem.fileName);
                                if (isFilePresent) {
                                    activity.audioCacheService.setItemFlag(itemURI, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemURI, CacheItem.Status.NONE);
                                }
                                hasChanged = true;
                            }

                            itemStatus = cacheItem.status;

                            // Start queued downloads
                            if (isDownloadAllowed && itemStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else {

                                // Update status if changed
                                if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) && (!isPlaylistActive || !isPlaying)) {
                                    activity.audioCacheService.setItemState(itemURI, CacheItem.Status.STOPPED);
                                    hasChanged = true;
                                }

                            }
                        }

                        // hasChanged is set for the active row on every pass where it plays or is
                        // paused, so the rows redraw after such a sync.
                        if (isPlaylistActive && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(itemURI, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(itemURI, CacheItem.Status.PLAYING);
                                }
                                hasChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(itemURI, CacheItem.Status.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and play states are left as
                    // they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {

                        // Check if task was cancelled by another event
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemURI = item.uri;

                        if (activity.audioCacheService.isReady(itemURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
                            if (cacheItem.available) {

                                boolean isFilePresent = isCacheFolderAvailable && isCachedFilePresent(activity, cacheItem.fileName);
                                if (!isFilePresent) {
                                    activity.audioCacheService.setItemFlag(itemURI, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                boolean isFilePresent = isCacheFolderAvailable && isCachedFilePresent(activity, cacheItem.fileName);
                                if (isFilePresent) {
                                    activity.audioCacheService.setItemFlag(itemURI, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemURI, CacheItem.Status.NONE);
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task returns before touching the views, and the rows redraw only when a
            // state changed.
            boolean hasChanged = (Boolean)result;
            if (isCancelled()) {
                return;
            }

            if (hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Saved repeat mode, or the repeat mode of the playlist or service
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Because it falls back to the OFF name when unset, the list
        // and service fallbacks run only when no preferences object is available.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // Uses this activity's own preferences, not the named file from getPrefs. Example: a
        // stored listIndex of 12 scrolls row 12 into view, and a missing value means row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        int index = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);

        if (playlist != null) {
            // The playlist's playback state must be non-null here, because name() is called on it.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = settings.getString("PLAYLIST_MODE", defaultValue);
            // valueOf throws if the stored name matches no constant; setPlaylistShuffleMode writes
            // the names with name().
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String name = settings.getString("REPEAT_MODE", defaultValue);
            // Same rule for the repeat mode, whose names setPlaylistRepeatMode writes.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that isSame reports as this one, whether it is
        // playing, paused or stopped. False without a service or a list.
        boolean isPlayingSelection = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingSelection = playlist.isSame(servicePlaylist);
        }
        return isPlayingSelection;
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Exactly one of the two buttons ends up visible when both exist: pause only when asked
        // for and the service holds this list, play otherwise.
        boolean showPauseButton = (showPause && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it is saved with the state and shown
        // once the view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Fill in the track info dialog fields from the track and its stream metadata, then show the dialog
    void notifyNewMetadata(final AudioItem item, final ShoutcastInfo metadata) {
        // showTrackInfo runs on the calling thread and clears the fetch state. The rest is posted
        // to the main thread, where the progress dialog is removed, the fields are filled and
        // ID_METADATA is shown.
        showTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(ID_INFO_PROGRESS);

                    String trackTitle,  shoutcast = "";
                    // The empty marker is compared by reference. Example: item title "Radio One"
                    // with server name "Main" gives "Radio One", two line separators and "Main" as
                    // the title. The server text is the status, listener, peak, maximum and
                    // bitrate lines joined by line separators.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {

                        String newline = System.getProperty("line.separator");
                        trackTitle = (metadata.getName().length() > 0) ? item.title + newline + newline + metadata.getName() : item.title;

                        String onlineStatus = getString((metadata.onlineStatus != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        shoutcast = onlineStatus + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    } else {
                        trackTitle = item.title;
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty here, so those sections are hidden. The
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    showingTrackInfo = true;
                    showDialog(ID_METADATA);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before the request, the manager's last playlist is set to one built with the same file name,
     * modes and owner but without the track resources. The arrays travel as resource ids,
     * SAVE_AFTER_EXPANDING asks for the result to be saved, and the refresh progress shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
     */
    private void expandPlaylist() {

        Intent playlistIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio585904_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.fileName = "Audio585904/playlist_1";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio585904_PlaylistManager.setLastPlaylist(playlistExpander.getPlaylist());

        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio585904_track_files);
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio585904_track_titles);
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio585904_track_descriptions);
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio585904_track_types);
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME",
                "Audio585904_playlist.json");
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as click and context menu listener, and
        // is later only given the new list. The saved scroll is restored each time.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio585904));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Playlist loaded. If autoplay is pending, play the track now.
        if (playlist != null && audioService != null) {
            // Autoplay here needs a stopped service, or one paused on another list. Example:
            // AutoPlayTrack 2 while the service is playing another list is dropped, because that
            // service is neither stopped nor paused.
            if (autoPlayRequest >= 0) {
                boolean isPlaylistCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrackAt(autoPlayRequest);
                }
                autoPlayRequest = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // With neither a request nor the pending flag, there is nothing to clear. Without
                // a service, both flags stay set for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Export playlist to JSON file for later reuse
    private void savePlaylist() {
        // The list goes to the manager through setLastPlaylist; the intent carries only the file
        // name.
        Intent playlistIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585904.PlaylistManager.action.SAVE",
                null, this, Audio585904_PlaylistManager.class);
        playlistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME",
                "Audio585904_playlist.json");
        Audio585904_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                // SHUFFLE only changes the tint to playColor and keeps the current icon. The other
                // modes reset the icon and use the inactive tint.
                case SHUFFLE:
                    indicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and
                // differ only in tint, with playColor marking the active mode.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showRefreshAction() {
        // Before the menu exists, the request is stored in progressWhenReady, which
        // onCreateOptionsMenu and the saved state carry forward.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void stopBlinking() {
        // Both the controller and the time view are needed, and the time is left visible so that
        // stopping during the hidden phase does not leave it blank.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as already known. Example: with lastBadHtml null, uri "stream-a" gives
        // true; once lastBadHtml holds "stream-a", the same uri gives false.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void refreshPlaybackUi() {

        // The bar is looked up fresh on every call, which also caches it again after onStop
        // cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds this list, the bar is enabled, scaled to the duration and set
            // to the position, and a position of -1 shows as 0:00. Otherwise every control resets
            // to the no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown one only when no view is cached, no
                    // text was set, or the no_track text is up. In every other case an earlier
                    // text, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getTitle();
                        setTrackTitle(trackTitle);
                    }

                    int currentTime = audioService.getPosition();
                    String timeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalTime = audioService.getDuration();
                    timeText = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(timeText);

                    // Periodically update progress
                    if (audioService.isPlaying()) {
                        // The runnable keeps rescheduling itself for as long as the service plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek to user position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A new listener is set on each call. Only user drags seek, and only while
                        // the service holds this list; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips blinkVisible, so successive runs toggle the current time between
            // VISIBLE and INVISIBLE.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Example: after it is first posted it updates the bar, then again 1000 ms later, and so on
     * while the service plays. The chain stops once the service reference is gone, onStop has
     * cleared the bar, or playback stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int currentTime = audioService.getPosition();
            String timeText;
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                timeText = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(currentTime);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Looked up once and kept; the receiver, the blink runnable and stopBlinking all rely on this
     * cached view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single Toast is created on first use, and its
        // text is replaced each time.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // The track info callbacks call this as the info arrives. No new message comes with it, and the
    // reused toast still holds an earlier action's text, so nothing is shown.
    void showToast() {
    }

    // Clearing these first marks the info request finished before the dialog is shown, which opens
    // scrolled to the top.
    void showTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The mode goes to the service, the list and the indicator, then to the named preferences that
     * getRepeatMode reads first, and finally to a toast when a message is given.
     */
    private void setPlaylistRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This list is shuffled when shuffle is turned on. The service's list is shuffled too, unless
     * isIdentical reports it as this list, which was already shuffled above.
     */
    private void setPlaylistShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffle = true;
                if (playlist != null && servicePlaylist.isIdentical(playlist)) {
                    canShuffle = false;
                }
                if (canShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // A shuffle reorders the list the rows show
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Save shuffle mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioActivity", MODE_PRIVATE);
    }
}
