/*
 * Runs an audio playlist screen. It builds or requests a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloads
 * of remote tracks. Playlists come either straight from string-array resources or from a playlist
 * manager service that loads, expands and saves a JSON file; the manager hands its result back
 * through a static shared playlist plus a local broadcast that PlaylistManagerReceiver acts on.
 * onCreate sets up the views and starts getting a playlist, onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters them. Fields such as
 * mPlaylist, audioService and audioCacheService are shared by the UI callbacks, the receivers and
 * a background CacheSyncTask. The track info and set-sound features run as chains of dialogs,
 * async tasks and permission callbacks, tied together by pending-state fields.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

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

import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioService.PlaybackState;
import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.LoadPolicy;
import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.PlaylistExpander;
import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.RepeatMode;
import com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the playlist adapter's
 * listener for row taps and row context menus, so all user input from the list and the controls
 * arrives in methods of this class.
 */
public class Audio585900 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /** The name of an intent extra that specifies a track index */
    private static final String ARG_AUTOPLAY_TRACK = "AutoPlayTrack";

    /** The name of an intent extra that determines whether the intent came from a notification */
    private static final String ARG_FROM_NOTIFICATION = "fromNotification";

    /** The name of a bundle item that contains the scroll position of the track info dialog. */
    private static final String ARG_SCROLLY = "TrackInfoScrollY";

    /** The name of a bundle item that contains the track info dialog state. */
    private static final String ARG_SHOWINGTRACKINFO = "ShowingTrackInfo";

    /** The name of a bundle item that contains the item whose track info is being fetched. */
    private static final String ARG_GETTINGTRACKINFO = "GettingTrackInfo";

    /** The name of a bundle item that contains the last bad metadata source. */
    private static final String ARG_LASTBADHTML = "LastBad7Html";

    /** The name of a bundle item that contains the title text of the track info display. */
    private static final String ARG_TRACKINFOTITLE = "TrackInfoTitle";

    /** The name of a bundle item that contains the album text of the track info display. */
    private static final String ARG_TRACKINFOALBUM = "TrackInfoAlbum";

    /** The name of a bundle item that contains the artist text of the track info display. */
    private static final String ARG_TRACKINFOARTIST = "TrackInfoArtist";

    /** The name of a bundle item that contains the year text of the track info display. */
    private static final String ARG_TRACKINFOYEAR = "TrackInfoYear";

    /** The name of a bundle item that contains the shoutcast text of the track info display. */
    private static final String ARG_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";

    /** The name of a bundle item that contains the description text of the track info display. */
    private static final String ARG_TRACKINFODESCRIPTION = "TrackInfoDescription";

    /** The name of a bundle item that contains a flag that indicates that the progress
        animation should start when a refresh action is ready. */
    private static final String ARG_STARTPROGRESSWHENREADY = "StartProgressWhenActionReady";

    /** The name of a bundle item that contains a flag that indicates that a
        refresh action is needed. */
    private static final String ARG_NEEDACTION = "NeedRefreshAction";

    /** The name of a bundle item that contains a flag that indicates that the
        playlist can be expanded. */
    private static final String ARG_AUTOEXPAND = "PlaylistIsExpandable";

    /** The name of a bundle item that contains the text displayed as the track title. */
    private static final String ARG_STATUSTEXT = "StatusText";

    /** The name of a preference that saves the scroll position of the list. */
    private static final String SAVED_POSITION_PREF = "listIndex";
    /**
     * Keys that saveListPosition stores next to SAVED_POSITION_PREF in the activity's own
     * preferences file: the name of the playlist's playback state and its current track index.
     */
    private static final String SAVED_PLAYER_STATE_PREF = "playerState";
    private static final String SAVED_CURRENT_TRACK_PREF = "currentTrack";

    /** An id for the track info dialog. */
    private final static int ID_DIALOG_TRACK_INFO = 2;

    /** An id for the 'getting track info' progress dialog. */
    private final static int ID_DIALOG_GETTING_TRACK_INFO = 3;

    /** Set to true to enable context menu action for ringtone. */
    private boolean mRingtoneEnabled = true;

    /** Set to true to enable context menu action for notifications. */
    private boolean mNotificationEnabled = true;

    /** Set to true to enable context menu action for alarms. */
    private boolean mAlarmEnabled = true;

    /** Set to true to enable context menu action for sharing tracks. */
    private boolean mShareTrackEnabled = true;

    /** Set to true to enable a general share menu action. */
    private boolean mShareMenuEnabled = true;

    /** Decides whether the parent activity can be reached */
    private static AndromoActivity.ThemeHelper mThemeHelper = new AndromoActivity.ThemeHelper();

    /** The last value assigned to the track title text */
    private String mCurrentTrackTitle;

    /** An index used to look up the player name */
    int mNowPlayingIndex = -1;

    /** The background color of the music controls. */
    private int mNowPlayingColor;

    /** The color of the playback controls */
    private int mAccentColor = 0xDFFFFFFF;

    /** The color of the mode indicators */
    private int mInactiveColor = 0xDFFFFFFF;

    /** The recyclerview that handles the playlist */
    protected RecyclerView mRecyclerView;

    /** The layout manager for the playlist */
    protected LinearLayoutManager mLayoutManager;

    /** The refresh action, or null if not set */
    private MenuItem mRefreshAction;

    /** True if a refresh icon is needed for the action bar */
    private boolean mNeedRefreshAction;

    /** True if the playlist can be expanded. */
    private boolean mPlaylistIsCrawlable;

    /** True if the refresh progress should be shown once the refresh action exists. */
    private boolean mStartProgressWhenReady;

    /** A playlist that has been loaded or expanded */
    private Playlist mPlaylist;

    /**
     * Holds the cache service as a PlaybackSession from the moment cacheConnection connects until
     * it disconnects, and is null otherwise.
     */
    private PlaybackSession mSessionRef;

    /** The seekbar control for the activity. */
    private SeekBar mSeekBar;

    /** The text view that shows current playback position. */
    private TextView mCurrentTimeView;

    /** The text view that shows the total track time. */
    private TextView mTotalTimeView;

    /** The text view that indicates the current track title. */
    private TextView mTrackTitleView;

    /** The playback control that starts playing a track. */
    private ImageButton mPlayButton;

    /** The playback control that pauses playing a track. */
    private ImageButton mPauseButton;

    /** Set during creation to automatically play a track.
        This is an index of the track to play when the activity starts. */
    private int mAutoPlayTrack = -1;

    /** Set during creation to automatically play a track. */
    private boolean mAutoPlayOnStart;

    /** True while the track info dialog is shown. */
    boolean mShowingTrackInfo;

    /** The title of the track info dialog. */
    String mTrackInfoTitle;

    /** The album name of the track info dialog. */
    String mTrackInfoAlbum;

    /** The artist name of the track info dialog. */
    String mTrackInfoArtist;

    /** The year of the track info dialog. */
    String mTrackInfoYear;

    /** The shoutcast status text of the track info dialog. */
    String mTrackInfoShoutcast;

    /** The description of the track item for which info dialog is shown. */
    String mTrackInfoDescription;

    /** An item whose track information should be obtained. */
    AudioItem mPendingTrackItem;

    /** The current metadata task. */
    BaseInfoTask mPendingTask;

    /** A source for which metadata is not fetched again. */
    volatile String mLastBadHtml;

    /** The request code of a pending ringtone request. */
    private int mPendingRequestCode = -1;

    /** The index of a playlist item waiting to set as a ringtone. */
    private int mPendingItemId = -1;

    /** The player type from the podcast preferences. */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /** The last toast message shown */
    private Toast mToast = null;

    /** The vertical scroll offset of the inflated track info body view */
    int mTrackInfoScrollY;

    /** Set while the service is bound */
    private boolean mServiceBound = false;

    /** Set while a bind to the service has been requested */
    private boolean mBindRequested = false;

    /** Set to true while the activity configuration is changing */
    private boolean mConfigChanging;

    /** A track playing service, or null */
    private AudioService audioService;

    /** An audio cache service, or null */
    private AudioCacheService audioCacheService;

    /** True if the cache service is bound */
    private boolean mCacheBound;

    /** A BroadcastReceiver for AudioService */
    private AudioServiceReceiver mServiceReceiver;

    /** A BroadcastReceiver for AudioCacheService */
    private AudioCacheServiceReceiver mCacheServiceReceiver;

    /** A BroadcastReceiver for SetRingtoneService */
    private SetRingtoneReceiver mSetRingtoneReceiver;

    /** A BroadcastReceiver for PlaylistManager */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /** A manager to broadcast messages to receivers */
    private LocalBroadcastManager mBroadcastManager;

    /** A view that can show the track info contents. */
    private View mTrackView;

    /** A task that synchronizes the cache with current playback status. */
    private CacheSyncTask mCacheSyncTask;

    /** True while the current time text is hidden by the blinking */
    private boolean mCurrentTimeHidden = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the track info error paths post through it, so dialogs are changed on the main thread
     * whichever thread delivers a task's result.
     */
    private final Handler mHandler = new Handler();

    /** Restore the display rotation at creation. */
    private int mLastRotation = -1;

    /** A connection that monitors the state of the service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on each connection of audioConnection, whether the bind came from onStart or from
        // playTrack. It takes the service reference, refreshes the controls and reconciles this
        // activity's playlist with the one the service holds. It then carries out any pending
        // autoplay request and finally redraws both mode icons.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be an AudioServiceBinder holding a reference to the service;
            // service.get() can yield null, so the code below checks audioService before using
            // it even though mServiceBound is already set.
            audioService = (AudioService) ((AudioServiceBinder) binder).service.get();
            // Set before the UI refresh below; playTrack reads this flag to choose between binding
            // again and only refreshing the UI.
            mServiceBound = true;

            // Update the UI based on the player's current state
            updatePlaybackUi();

            // Restarts the paused-state blink when the service is paused on this activity's list,
            // because a newly created activity starts with the time text steady.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty list that isSame as this one, the
            // activity adopts the service's instance and gives it to the adapter, so both sides
            // read one current index and one playback state. A non-empty service list that fails
            // isSame is left alone. When the service has no list, or an empty one, it receives
            // this activity's list instead.
            if (mPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (mPlaylist.isSame(serviceList)) {
                        mPlaylist = serviceList;
                        // Reset together, as at every other hand-off of a playlist to the service
                        // in this class.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Assign our playlist to the service
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An explicit track from the launching intent wins over autoplay on start. Both
                // requests are cleared once handled, so a later reconnection after onStop and
                // onStart does not start playback a second time.
                if (mAutoPlayTrack >= 0) {
                    // play the requested track
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayOnStart = false;
                }
                else if (mAutoPlayOnStart) {
                    // play the first track if the service is stopped, or paused on another list
                    if (audioService.isStopped() || audioService.isPaused() && !mPlaylist.isSame(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    // Cleared even when the condition above kept playback as it was, so a track
                    // paused on this list is not restarted by a later connection.
                    mAutoPlayOnStart = false;
                }
            }

            // Ensure the mode icons are correct
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only mServiceBound is cleared. audioService keeps its last reference and mBindRequested
        // stays set, so onStart does not bind again until onStop has unbound and reset both flags.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mServiceBound = false;
        }
    };

    /** A connection that monitors the state of the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache binder has the same wrapper type as the audio service's binder. The service is
        // first told which cache file to use and then merges in this activity's own cache file,
        // and a CacheSyncTask starts right away so the rows show the current cache state.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).service.get();
            mSessionRef = audioCacheService;
            mCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Audio585900_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // mCacheBound false lets the next onStart bind again; audioCacheService itself keeps
            // its reference here.
            mCacheBound = false;
            mSessionRef = null;
        }
    };

    /** Toggles the visibility of the current time text */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Flips the current time between visible and invisible on each tick of the
        // BlinkController, with mCurrentTimeHidden recording the state it was left in. Nothing
        // happens while the time view has not been looked up yet.
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                if (mCurrentTimeHidden) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mCurrentTimeHidden = !mCurrentTimeHidden;
            }
        }
    });

    /** Updates the seek bar and the current time while playing */
    private Runnable progressRunnable = new Runnable() {
        // Runs once per second while the service is playing: it copies the player position into
        // the seek bar and the time text, then reposts itself on the seek bar. The chain ends on
        // the first tick where the service is not playing, where audioService is null, or where
        // onStop has cleared mSeekBar; updatePlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null) {

                if (mSeekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 gets no formatted time; the text shows 0:00 instead.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        mSeekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
    * Fill the track info texts from an item and its shoutcast info
    */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Prepares the fields onPrepareDialog reads for the track info dialog. Without shoutcast
        // info the title is just the item title and the shoutcast section stays empty. With it, a
        // non-empty station name is appended after a blank line, so title Song and name Radio give
        // Song, an empty line, then Radio. Artist, album and year are always set to empty strings,
        // which makes onPrepareDialog hide those sections.
        String shoutcastText;
        // The == test matches only the very instance empty() returns, not some other object with
        // the same contents.
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            shoutcastText = "";
            mTrackInfoTitle = audioItem.title;
        }
        else {
            String lineSep = System.getProperty("line.separator");

            if (shoutcastInfo.getName().length() > 0) {
                mTrackInfoTitle = audioItem.title + lineSep +
                        lineSep + shoutcastInfo.getName();
            }
            else {
                mTrackInfoTitle = audioItem.title;
            }
            // Builds five lines from string resources, joined with the platform line separator:
            // offline when onlineStatus is 0 and online for any other value, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(shoutcastInfo.onlineStatus == 0 ?
                    R.string.metadata_status_offline :
                    R.string.metadata_status_online) +
                    lineSep + getString(R.string.metadata_current_listeners,
                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) +
                    lineSep + getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) +
                    lineSep + getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
        }

        // Show shoutcast info
        mTrackInfoShoutcast = shoutcastText;

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";

        mTrackInfoDescription = audioItem.description;
    }

    /**
    * Show the track info dialog for an item with the given shoutcast info
    */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clear the retained tasks
        mPendingTask = null;
        // Called with the result of a metadata, track info or asset task. The pending task and
        // item are cleared at once, so onSaveInstanceState no longer saves the item and a
        // recreated activity does not start the same fetch again.
        mPendingTrackItem = null;

        // The dialog work is posted to the main thread because it swaps the progress dialog for
        // the info dialog and the caller may be a task callback.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also discards the progress dialog instance, so a later request
                    // builds a new one through onCreateDialog.
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audioItem, shoutcastInfo);

                    // A fresh result always opens scrolled to the top; only a dialog restored from
                    // instance state uses a saved offset.
                    mTrackInfoScrollY = 0;

                    // Show the track info dialog
                    mShowingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);

                    // A stream whose status page could not be read is not asked for it again.
                    if (shoutcastInfo == null && audioItem.source.isLive() && isNewBadHtml(audioItem.uri)) {
                        mLastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
    * Set the shuffle mode for the playlist
    */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // Applies a shuffle mode to both the local list and the service's list, redraws the icon
        // and the rows, and saves the mode under PLAYLIST_MODE for loadSavedShuffleMode. message
        // becomes a toast only when it is non-empty. Only SHUFFLE reorders a list; SEQUENTIAL just
        // records the mode on each list.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (mPlaylist != null) {
                    // The service's list is shuffled separately only when isIdentical reports it
                    // differs from the local list, which was already shuffled above. With no local
                    // list it is shuffled on its own.
                    if (!pl.isIdentical(mPlaylist)) {
                        pl.shuffle();
                    }
                }
                else {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // A shuffle reorders the list the rows show
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Persist it
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning. getShuffleMode reads this key
                // back on every call, so the icon, the menu check marks and expandPlaylist all
                // follow the value written here.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
    * Update the shuffle mode icon
    */
    private void updateShuffleIcon(ShuffleMode mode) {
        // Colors the shuffle indicator. SHUFFLE keeps whatever drawable the button already shows
        // and gets the accent color; SEQUENTIAL resets to the shuffle drawable and keeps the
        // inactive color the local starts with; any other mode takes the inactive color and
        // returns early.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = mInactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = mAccentColor;
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
    * Update the repeat mode icon
    */
    private void updateRepeatIcon(RepeatMode mode) {
        // Picks the repeat drawable and color: ONE_TRACK shows the repeat-one drawable in the
        // accent color, ALL_TRACKS the plain repeat drawable in the accent color, and OFF the
        // plain drawable in the inactive color. The last setColorFilter call with SRC_IN sets the
        // color each of these cases ends with.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = mInactiveColor;
            switch (mode) {
                case ONE_TRACK:
                    color = mAccentColor;
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtil.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(primaryColor);
                    color = mAccentColor;
                    break;

                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
    * Set the repeat mode
    */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Tells the service first, then the local list, so both agree. The icon is redrawn and the
        // mode saved under REPEAT_MODE, the key loadSavedRepeatMode reads. A toast appears only
        // for a non-empty message, so the options menu items, which pass null, change the mode
        // silently.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Persist it
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
    * Show a dialog to ask the user to confirm an action
    */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {
        // Builds a two-button alert. Both buttons report to the same listener, so callers tell
        // them apart by the which argument, BUTTON_POSITIVE against anything else; dismissing with
        // back or a touch outside the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
    * Handle the visibility of playback controls.
    */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
        // service holds this activity's list; while another list is being played, play stays
        // visible here. The buttons are looked up lazily because they live in the controls
        // inflated from the stub.
        boolean playing = isPlaying && isPlaylistPlaying();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
    * Determine whether a source differs from the last bad one.
    *
    * Metadata is only fetched for a source that differs from the last bad one.
    */
    private boolean isNewBadHtml(String html) {
        // True only for a non-null html that differs from mLastBadHtml. With mLastBadHtml holding
        // a stream's uri, asking again for that uri returns false and the empty info is shown
        // without a fetch; a null uri also returns false.
        return (html != null && !html.equals(mLastBadHtml));
    }

    /**
    * Request permission to write to external storage, then set the sound.
    * The request codes 1, 2 and 3 stand for ringtone, notification and alarm.
    */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        // First link of the set-sound chain. The code and the item are kept in the pending fields
        // so that a later callback can finish the job. With permission already granted the sound
        // is set at once and the pending state cleared; otherwise a rationale dialog or the system
        // prompt follows, and onRequestPermissionsResult reads mPendingItemId when the answer
        // arrives.
        mPendingRequestCode = requestCode;
        mPendingItemId = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show rationale and request permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system answer comes back in onRequestPermissionsResult under
                                // the same request code, 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio585900.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        mPendingRequestCode);
                                break;

                            default:
                                // Reset any pending request.
                                mPendingRequestCode = -1;
                                mPendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset any pending request.
                        mPendingRequestCode = -1;
                        mPendingItemId = -1;
                    }
                });
                return;
            }

            // No rationale is due, as on a first request or after the user chose not to be asked
            // again, so the system prompt is requested directly; the pending fields stay set for
            // the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Reached only with the permission granted. Each code maps to its RingtoneManager type;
        // any other code sets nothing but still clears the pending state below.
        switch (requestCode) {
            case 1:
                startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        mPendingRequestCode = -1;
        mPendingItemId = -1;
    }

    /**
    * Request permission to allow the app to change settings */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Save the request in case the user agrees the permission is needed
        mPendingRequestCode = requestCode;
        // Asks the user to open the system screen where this app can be allowed to write settings.
        // Callers reach it only when canWriteSettings is false, which happens only on Android M
        // and later, where ACTION_MANAGE_WRITE_SETTINGS exists. The pending code and item survive
        // until onActivityResult sees request code 50.
        mPendingItemId = itemIndex;

    // Show rationale and request permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User has agreed a permission for a setting is needed, so open the system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page of this application's package
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.minemex.kevvo.farruko.darell.arcangel.nengoflow"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Reset any pending request.
                        mPendingRequestCode = -1;
                        mPendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset any pending request.
                mPendingRequestCode = -1;
                mPendingItemId = -1;
            }});
    }

    /**
    * Display a toast message.
    */
    private void showToast(String text) {
        // One Toast is created lazily and reused, so each new message replaces the text of the
        // toast on screen instead of queuing another toast behind it. Null or empty text is
        // ignored.
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
    * Initialize colors for playback controls.
    */
    private void applyThemeColors(int newColor) {
        // Sets mAccentColor and mInactiveColor and paints the controls with them. A newColor of -1
        // means none was supplied, so the accent comes from the primary color of the toolbar
        // theme; when that theme attribute resolves to 0 the previous accent is kept. The inactive
        // color starts as the accent and is replaced by the theme's inactive variant whenever the
        // theme resolves.
        int theme = 0;

        if (newColor == -1) {
            theme = ThemeUtil.resolveThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Get the primary color from the theme
                newColor = ThemeUtil.getPrimaryColor(ThemeUtil.resolveTheme(this, theme));
                mAccentColor = newColor;
            }
        }
        else {
            mAccentColor = newColor;
        }

        mInactiveColor = mAccentColor;
        theme = ThemeUtil.resolveThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mInactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.resolveTheme(this, theme), mAccentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(mAccentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mAccentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive color here; updateShuffleIcon and updateRepeatIcon
        // recolor them for an active mode the next time they run.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mAccentColor);
        }
    }

    /**
    * Start a service to set the selected item as a sound, usually ringtone or alarm tone.
    */
    private void startSetSound(int indexOfSelectedItem, int setAction) {
        // Sends one playlist item to SetRingtoneService after checks in this order: external
        // storage mounted, a playlist present, a valid index holding an item, a track that is not
        // a live stream, and, for a ringtone only, a device with telephony. Each failed check ends
        // in a long toast instead. The outcome arrives later as a broadcast to
        // SetRingtoneReceiver.
        if (isStorageMounted()) {
            if (mPlaylist != null) {
                // Get the selected item
                AudioItem selectedTrack = null;
                if (mPlaylist.isValidIndex(indexOfSelectedItem)) {
                    selectedTrack = mPlaylist.getItem(indexOfSelectedItem);
                }
                if (selectedTrack != null) {
                    if (!selectedTrack.source.isLive()) {
                        if (!hasTelephony() && setAction == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service that will set the selection as a sound
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item itself, the playlist's folder and the
                            // RingtoneManager type as extras.
                            setRingtoneIntent.putExtra(
                                    "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.AUDIO_ITEM",
                                    selectedTrack);
                            setRingtoneIntent.putExtra(
                                    "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.RINGTONE_TYPE",
                                    setAction);

                            startService(setRingtoneIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(setAction)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(setAction)), Toast.LENGTH_LONG).show();
        }
    }

    /**
    * Initialize the total time text field.
    */
    private void setTotalTimeText(String timeText) {
        // The view sits in the controls inflated from the stub, so it is looked up on first use;
        // before it exists the text is dropped.
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(timeText);
        }
    }

    /**
    * Start playing a track */
    private void playTrack(int trackIndex) {
        // Makes trackIndex current on the local list first. Then, when the adapter has an item at
        // that index and the service is known, the service gets this list and a play intent
        // carrying the index. Nothing is sent while audioService is still null, for example before
        // the first connection, though the local index has already moved.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);

        if (item != null) {
            if (audioService != null) {
                // Assign the playlist to the audio service
                audioService.setPlaylist(mPlaylist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                // Play the selected track
                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TRACK_INDEX", trackIndex);
                // Start the service
                startService(i);

                // Cleared so setTrackTitle looks the title view up again; updatePlaybackUi then
                // treats the title as unset and fills it from the service.
                mTrackTitleView = null;

                // Bind if necessary
                if (!mServiceBound) {
                    // audioService keeps its reference across a disconnect, so the same play
                    // intent is used to bind again; onServiceConnected refreshes the UI when the
                    // connection arrives.
                    mBindRequested = true;
                    // Bind to AudioService
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // refresh the playback UI
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
    * Initialize the current time text field.
    */
    private void setCurrentTimeText(String timeText) {
        // Same lazy lookup as setTotalTimeText; the blink runnable and stopBlinking use
        // mCurrentTimeView only after a call here has filled it.
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeText);
        }
    }

    /**
    * Return the analytics event name
    */
    private static String getAnalyticsEventName() {
        // Lower-cases the prefix and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
    * Get the name of a sound type.
    */
    private String getSoundTypeName(int setAction) {
        // Maps a RingtoneManager type to its display name for the error toasts; any other value
        // throws IllegalArgumentException. startSetSound, the only caller, is given just the three
        // types by this class.
        int nameResId;
        switch (setAction) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setAction);
        }

        return getString(nameResId);
    }

    /**
    * Set the text in the track title field */
    private void setTrackTitle(String track) {
        // Stores the text in mCurrentTrackTitle even when the view is not found, so
        // onSaveInstanceState keeps it and updatePlaybackUi can compare it with the no_track
        // string.
        mCurrentTrackTitle = track;

        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(track);
        }
    }

    /**
    * Load the saved playlist if it is not older than the given age
    */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load Audio585900_playlist.json, passing
        // maxAgeMillisecs as the allowed age. The answer comes as a PLAYLIST_LOADED broadcast,
        // which swaps in the shared playlist, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.action.LOAD",
                null, this, Audio585900_PlaylistManager.class);
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME",
                "Audio585900_playlist.json");
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
    * Expand the playlist and display it
    */
    private void expandPlaylist() {
        // Starts a rebuild of the playlist by the manager service. An expander without resources
        // sets the file name, automatic load policy, current modes and owner class, and its
        // playlist goes into the manager's shared slot before the service starts. The four
        // resource array ids travel as extras, and SAVE_AFTER_EXPANDING asks the service to write
        // the JSON file when done. The refresh progress shows until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        Intent intent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(),
                    Audio585900_PlaylistManager.class);

        // Configure the expander
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.fileName = "Audio585900/playlist_0";
        expander.loadPolicy = LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio585900_PlaylistManager.setSharedPlaylist(expander.getPlaylist());

        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio585900_track_files);
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio585900_track_titles);
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio585900_track_descriptions);
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio585900_track_types);
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME",
                "Audio585900_playlist.json");
        intent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
    * Load the playlist and refresh the view.
    */
    private void refreshPlaylistView() {
        // Binds mPlaylist to the list. The adapter is created on the first call and only given the
        // new playlist afterwards, so rows are reused. The saved scroll position is restored each
        // time, then a pending autoplay runs if the service is known; without the service the
        // autoplay flags stay set for onServiceConnected.
        if (mRecyclerView == null) {
            // Setup is not complete yet
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, mPlaylist, R.layout.audio_list_row_audio585900);
            mRecyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreListPosition();

        if (mPlaylist != null && audioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean isSameList = mPlaylist.isSame(audioService.getPlaylist());
                // Precedence: isStopped() || (isPaused() && !isSameList). Autoplay happens when the
                // service is stopped, or paused on a different list; a paused service on this same
                // list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    // play the requested track
                    playTrack(mAutoPlayTrack);
                }
                // Cleared even when the service kept playing, so the same request is not repeated
                // by a later refresh or connection.
                mAutoPlayTrack = -1;
                mAutoPlayOnStart = false;
            }
            else if (mAutoPlayOnStart) {
                // Start playing automatically
                boolean isSameList = mPlaylist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    // play the first track
                    playTrack(0);
                }
                mAutoPlayOnStart = false;
            }
        }
    }

    /**
    * Get a reference to the shared preferences.
    */
    private SharedPreferences getAudioPreferences() {
        // Preferences under one fixed name holding the shuffle and repeat modes; the list position
        // lives separately in the activity's own getPreferences file.
        return getSharedPreferences("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
    * Get the repeat mode preference.
    */
    private RepeatMode getRepeatMode() {
        // Returns the saved repeat mode. loadSavedRepeatMode supplies OFF when nothing was saved,
        // so the playlist, service and OFF fallbacks below apply only when no preferences object
        // is returned.
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
    * Get the shuffle mode preference.
    */
    private ShuffleMode getShuffleMode() {
        // Works like getRepeatMode: the saved PLAYLIST_MODE value, defaulting to SEQUENTIAL, and
        // the list or service mode only without a preferences object.
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
    * Load the repeat mode preference.
    */
    private RepeatMode loadSavedRepeatMode() {
        // Reads REPEAT_MODE with the OFF name as default. valueOf throws IllegalArgumentException
        // for a string that names no constant; setRepeatMode stores only mode.name() values.
        RepeatMode mode = null;

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            mode = RepeatMode.valueOf(
                    pref.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
    * Load the shuffle mode preference.
    */
    private ShuffleMode loadSavedShuffleMode() {
        // Same scheme for PLAYLIST_MODE with SEQUENTIAL as the default; setShuffleMode writes the
        // value.
        ShuffleMode mode = null;

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            mode = ShuffleMode.valueOf(pref.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
    * Scroll the list to the last known position.
    */
    private void restoreListPosition() {
        // Scrolls to the index saveListPosition stored, or to the top row 0 when nothing was
        // saved. Mode 0 is MODE_PRIVATE for the activity's own preferences file.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int position = prefs.getInt(SAVED_POSITION_PREF, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
    * Save the current list view position.
    */
    private void saveListPosition() {
        // Stores the first fully visible row, with NO_POSITION, as for an empty list or when no
        // row is fully on screen, stored as 0. Runs from onPause and before a refresh, so
        // restoreListPosition brings the user back to the same place after the list is rebuilt.
        if (mLayoutManager != null) {
            int index =
                mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_POSITION_PREF, index);
                    if (mPlaylist != null) {
                        editor.putString(SAVED_PLAYER_STATE_PREF, mPlaylist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK_PREF, mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
    * Reset the seek bar and the current time text.
    */
    private void resetSeekBarAndTime() {
        // Looks the seek bar up again when needed, since onStop clears mSeekBar; a Stopped
        // broadcast uses this to zero the bar and the time.
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
    * Determine whether the playlist is playing.
    */
    private boolean isPlaylistPlaying() {
        // Consider the playlist playing if the player uses the same playlist
        return audioService != null &&
                mPlaylist != null &&
                mPlaylist.isSame(audioService.getPlaylist());
    }

    /**
    * Determine whether settings can be set by the app. The user can allow
    * this in an app properties page on Android M and up.
    */
    private boolean canWriteSettings() {
        // By operator precedence this is (M or later and canWrite) or earlier than M, so below
        // Android M it is always true and the write settings screen is never requested.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Settings.System.canWrite(this) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    /**
    * Determine whether the device has telephony capability.
    */
    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // turns ringtone setting off, both in the row menu and in startSetSound.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasTelephony = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
    * Determine whether shared storage is mounted.
    */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
    * Determine whether a cached file exists.
    */
    private boolean cacheFileExists(String fileName) {
        // False without a cache service or without a file name; otherwise it checks for the file
        // inside the service's cache directory. CacheSyncTask calls this from its background
        // thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
    * Show the refresh progress.
    */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has kept the refresh item, the request is stored in
        // mStartProgressWhenReady and replayed when the menu is built. Once the item exists its
        // action view is expanded right away and the stored request is cleared.
        boolean showProgress = true;
        if (mRefreshAction != null) {
            MenuItemCompat.expandActionView(mRefreshAction);
            showProgress = false;
        }
        mStartProgressWhenReady = showProgress;
    }

    /**
    * Hide the refresh progress
    */
    private void hideRefreshAction() {
        // Collapses the action view when there is one and drops any stored request, so a menu
        // built later does not start the progress.
        if (mRefreshAction != null) {
            MenuItemCompat.collapseActionView(mRefreshAction);
        }
        mStartProgressWhenReady = false;
    }

    /**
    * Hand a newly loaded playlist to the service, keeping the current track.
    */
    private void syncServicePlaylist(Playlist playlist) {
        // Gives a newly loaded or expanded playlist to the service while keeping the service's
        // current track. A service without a list gets the new one directly. When the service's
        // list does not match mPlaylist, its current track is located in the new list, unless
        // isSame rejects the new list, which ends the method with no hand-off.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first as
                    // an item and then by uri: an item playing from uri x at position 5 of the new
                    // list gives index 5. A result of -1 or out of range leaves the new list's
                    // index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Reached when the lists match, or when they differ but isSame holds; the new list
                // takes the service's playback state before the hand-off.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Type and title strings the base activity uses for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585900_activity_title);
    }

    /**
    * Update the seek bar, times, title and buttons from the player state.
    */
    private void updatePlaybackUi() {
        // Brings the seek bar, times, title and buttons in line with the service; the seek bar is
        // looked up on every call because onStop clears mSeekBar. When the service holds this
        // list, the bar follows the track's duration and position, and the once-per-second updates
        // start while it plays. Otherwise every control returns to the idle state and the rows are
        // redrawn.
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                mSeekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    mSeekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing is shown yet or the
                    // no_track text is, so a now-playing text set by a broadcast is not
                    // overwritten.
                    if (mTrackTitleView == null || mCurrentTrackTitle == null ||
                        mCurrentTrackTitle.equals(getString(R.string.no_track))) {
                        // Tell the user what's playing
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts a progressRunnable chain one second ahead; the runnable keeps
                        // reposting itself while the service plays.
                        mSeekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }

                // Reinstalled on each refresh. Only changes made by the user act: the service
                // seeks only while it still holds this list, but the time text follows the thumb
                // either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If this change was made by the user
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Display new position
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // There is no active player
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
    * Build the now playing text for an item
    */
    private String getNowPlayingText(AudioItem item) {
        // Builds share text for an item. Non-empty artist, album and year follow the title in
        // parentheses, comma-separated: title Song, artist A and year 2000 give Song (A, 2000),
        // and title Song with only album B gives Song (B). A stream adds its uri after a space, an
        // item without a title uses its uri alone, and the result always passes through the
        // listening_to format.
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String titleText = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtistText = artist != null && artist.length() > 0;
                boolean hasAlbumText = album != null && album.length() > 0;
                boolean hasYearText = year != null && year.length() > 0;

                if (hasArtistText || hasAlbumText || hasYearText) {
                    String descriptionText = titleText + " (";

                    if (hasArtistText) {
                        descriptionText += artist;
                        if (hasAlbumText) {
                            descriptionText += ", " + album;
                        }
                        if (hasYearText) {
                            descriptionText += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbumText) {
                            descriptionText += album;
                            if (hasYearText) {
                                descriptionText += ", " + year;
                            }
                        }
                        else if (hasYearText) {
                            descriptionText += year;
                        }
                    }
                    descriptionText += ")";
                    titleText = descriptionText;
                }

                if (item.isStream()) {
                    // Separate text with a space
                    nowPlayingText = (titleText.length() > 0 ? titleText + " " : titleText) + item.uri;
                }
                else {
                    nowPlayingText = titleText;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
    * Save the playlist
    */
    private void savePlaylist() {
        // The shared slot is filled before the service starts, so the manager writes this
        // activity's current list to Audio585900_playlist.json; PlaylistManagerReceiver takes no
        // action on the PLAYLIST_SAVED broadcast that follows.
        Intent savePlaylistIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.action.SAVE",
                        null, this, Audio585900_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.FILENAME",
                "Audio585900_playlist.json");
        Audio585900_PlaylistManager.setSharedPlaylist(mPlaylist);

        startService(savePlaylistIntent);
    }

    /**
    * Start blinking the current time
    */
    private void startBlinking() {
        // Used when the service is paused on this list; the BlinkController was built with
        // blinkTimer's runnable, which toggles the time text.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
    * Stop blinking the current time and show it
    */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the blinking and
        // forces the text visible whatever phase the blink was in.
        if (blinkTimer != null && mCurrentTimeView != null) {
            blinkTimer.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that row's track through playTrack; negative positions such as
     * RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id is the row
     * position, which onContextItemSelected reads back through getGroupId and getItemId. Nothing
     * is added for an invalid position, and a null item still gets the sound and share entries but
     * no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem track = mPlaylist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, the same rule startSetSound applies.
            if (mRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache groups are offered for a remote track that isn't live, as fits its cache
            // state: 11 and 12 to download, 13 to stop a download, 19 to delete the cached file.
            if (track != null && audioCacheService != null && track.isRemote() && !track.source.isLive()) {
                CacheItem cacheItem = audioCacheService.getItem(track.uri);
                if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
                }
                else if (cacheItem.available) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Play for a track that is not current; resume or pause, stop and restart for the
            // current one.
            if (isPlaylistPlaying() && mPlaylist.isCurrent(position)
                    && audioService.getPlaybackState() != PlaybackState.Stopped) {
                if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The playback controls are not part of this layout; onCreate inflates them into its
     * music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
    * Get the names of the possible parent activity classes.
    */
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. When
     * the user allowed writing and a request is pending, the chain continues with the storage
     * permission for the same code and item; otherwise the pending request is dropped. Every code
     * also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingItemId != -1) {
                    // Request storage permission now that settings may be written
                    this.requestStoragePermission(mPendingRequestCode, mPendingItemId);
                }
            }
            else {
                // The user has not granted the permission to change settings. Reset
                // pending ringtone requests, if any.
                mPendingRequestCode = -1;
                mPendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop send intents only
     * once audioService is known; prev and next move the service when it holds this list and
     * otherwise move just the local cursor; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play always hands this list over first and starts its current index, or 0
                // without a list.
                if (audioService != null) {
                    // Assign the playlist to the audio service
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;

                    // Play the current track
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    i.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TRACK_INDEX",
                            mPlaylist != null ?
                            mPlaylist.getCurrentIndex() : 0);
                    i.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Request the player to pause the current track
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // Request the player to stop the current track
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                    startService(i);
                }
                else if (mPlaylist != null){
                    // Without this list in the service, prev and next only move the local current
                    // index; the rows are redrawn to reflect it, and a later press of play starts
                    // from there.
                    mPlaylist.previous();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                    startService(i);
                }
                else if (mPlaylist != null){
                    mPlaylist.advance(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                ShuffleMode mode = getShuffleMode();
                // Reverse the current setting
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, the action set in onCreateItemContextMenu, with
     * the item id as the playlist position. Item id -1 and unknown groups go to the superclass;
     * every handled group returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();

        if (selectedIndex != -1) {
            // A valid item has been selected
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 each start the set-sound chain. On Android M and later without
                // write settings access the settings screen comes first; otherwise the chain goes
                // straight to the storage permission.
                case 1:
                    if (mRingtoneEnabled) {
                        // Assign the selected track to ringtone
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selectedIndex);
                        }
                        else {
                            // Request permission to write system settings
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;

                case 2:
                    if (mNotificationEnabled) {
                        // Assign the selected track to notification sound
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedIndex);
                        }
                        else {
                            // Request permission to write system settings
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;

                case 3:
                    if (mAlarmEnabled) {
                        // Assign the selected track to alarm sound
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedIndex);
                        }
                        else {
                              // Request permission to write system settings
                              requestWriteSettingsPermission(3, selectedIndex);
                              }
                    }
                    break;

                case 4:
                    // Share the selected track with another app
                    if (mShareTrackEnabled) {
                        Intent shareIntent = null;

                        // errorResId stays 0 only when a share intent was built, so the toast
                        // below always gets a real message id.
                        int errorResId = 0;
                        String nowPlayingText = "";

                        if (mPlaylist != null) {
                            AudioItem selectedTrack = mPlaylist.getItem(selectedIndex);
                            if (selectedTrack != null) {
                                nowPlayingText = getNowPlayingText(selectedTrack);

                                // getNowPlayingText wraps its text in the listening_to format, so
                                // this fallback to the player name runs only if that result is
                                // empty.
                                if (nowPlayingText.length() == 0) {
                                    // If not available, use the player name
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppStrings.getPlayerName(this, mNowPlayingIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            }
                            else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorResId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                              startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this, errorResId,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case 6:
                    if (mPlaylist != null) {
                        // Get info on the selected track
                        AudioItem track = mPlaylist.getItem(selectedIndex);
                        if (track != null) {
                            // onPrepareDialog for the progress dialog reads mPendingTrackItem to
                            // start the fetch, so it must be set before showDialog.
                            mPendingTrackItem = track;
                            showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download and play. A PendingIntent for the audio service's play action is built
                // with the track index, playlist id, manager prefix, title and a nested load
                // intent, then handed to the cache service with the download request: directly
                // when bound, or inside a DOWNLOAD intent otherwise.
                case 11:
                    if (mPlaylist != null) {
                        // Queue download of the selected track and play it
                        AudioItem selectedTrack = mPlaylist.getItem(selectedIndex);
                        if (selectedTrack != null && selectedTrack.isRemote() &&
                            !selectedTrack.source.isLive()) {
                            // Create an unique request id
                            int requestCode = IdGenerator.next();

                            // Create an intent to play a track
                            final Playlist pl = mPlaylist;
                            final String title = selectedTrack.title;
                            Intent playIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TRACK_INDEX",
                                    selectedIndex);
                            playIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                String id = pl.ownerClass;
                                playIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYLIST_ID", id);
                            }

                            playIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio585900_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.TITLE", title);
                            }

                            // Include an intent to load the playlist to make
                            // sure the playlist manager has the latest content
                            Intent loadIntent = Audio585900_PlaylistManager.
                                    createLoadIntent(this, "Audio585900_playlist.json");
                            playIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flags 0, a second request with the same code and an equal intent
                            // would return the existing PendingIntent with its old extras.
                            PendingIntent playTrackIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playTrackIntent != null) {
                                // Queue the track and ask the cache service to play it
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            selectedTrack.uri, false, true, playTrackIntent);
                                }
                                else {
                                    // Start an intent to queue the selection
                                    Intent queueIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI",
                                            selectedTrack.uri);
                                    queueIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY_INTENT",
                                        playTrackIntent);
                                    startService(queueIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Download only: the same request without an autoplay intent, sent with AUTOPLAY
                // false when the cache service is not bound.
                case 12:
                    if (mPlaylist != null) {
                        // Queue download of the selected track
                        AudioItem selectedTrack = mPlaylist.getItem(selectedIndex);
                        if (selectedTrack != null && selectedTrack.isRemote() &&
                                !selectedTrack.source.isLive()) {
                            if (audioCacheService != null) {
                                // Queue the track and ask the cache service to cache it
                                audioCacheService.download(selectedTrack.uri);
                            }
                            else {
                                // Start an intent to queue the track for download
                                Intent boundIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                boundIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI",
                                        selectedTrack.uri);
                                boundIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.AUTOPLAY", false);
                                startService(boundIntent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (mPlaylist != null && audioCacheService != null) {
                        // Cancel the download of the selected track
                        AudioItem selectedTrack = mPlaylist.getItem(selectedIndex);
                        if (selectedTrack != null) {
                            audioCacheService.cancelDownload(selectedTrack.uri);
                        }
                    }

                    break;

                // Play and resume both go through playTrack with the chosen row.
                case 14:
                case 15:
                    // Starts playing the selected track
                    playTrack(selectedIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the chosen row is the current track and the service
                // holds this list; for any other row they do nothing.
                case 16: {
                    // Pause the selected track if it is the current one
                    if (audioService != null && mPlaylist != null) {
                        boolean isSameList = mPlaylist.isSame(audioService.getPlaylist());
                        boolean isCurrentTrack = isSameList && mPlaylist.isCurrent(selectedIndex);

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            // Pause
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }

                    break;
                }

                case 17: {
                    // Stop the selected track if it is the current one
                    if (audioService != null && mPlaylist != null) {
                        boolean isSameList = mPlaylist.isSame(audioService.getPlaylist());
                        boolean isCurrentTrack = isSameList && mPlaylist.isCurrent(selectedIndex);

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            // Stop
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }

                    break;
                }
                // For the current track the service seeks to 0. For the current row, and for any
                // other row when the cache service is bound, the cached item size is set to 0 and
                // the rows are redrawn.
                case 18: {
                    // Reset the playback position of the selected track
                    if (audioService != null && mPlaylist != null) {
                        boolean isSameList = mPlaylist.isSame(audioService.getPlaylist());
                        boolean isCurrentTrack = isSameList && mPlaylist.isCurrent(selectedIndex);

                        boolean changed = false;

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            // Reset the track to the beginning
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(mPlaylist.getItemUri(selectedIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    mPlaylist.getItemUri(selectedIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes through the bound cache service, or with a DELETE intent naming the uri
                // when it is not bound.
                case 19: {
                    // Delete the cached file of the selected track
                    if (mPlaylist != null) {
                            AudioItem selectedTrack = mPlaylist.getItem(selectedIndex);
                        if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedTrack.uri);
                        }
                        else {
                            // Start an intent to delete the selection
                            Intent boundIntent = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            boundIntent.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.FROM_URI",
                                    selectedTrack.uri);
                                startService(boundIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);

            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen and starts getting a playlist. The controls stub is inflated before any
     * control lookup, instance state restores the track info and refresh flags, and the launching
     * intent may request a track. The playlist is then requested from the manager service, built
     * from resources, or left to a load that is already running; binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts between the services and this activity
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title at the top of the screen
        setToolbarTitle(R.string.Audio585900_activity_title);

        // Inflate a stub for the playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout declares instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the playback controls
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mNowPlayingIndex == -1) {
            mNowPlayingIndex = AppStrings.getNowPlayingIndex(this);
        }

        // wait records that a track info dialog or a fetch was in progress before recreation; it
        // makes the load below pass an age of 0 instead of 24 hours.
        boolean wait = false;

        if (savedInstanceState != null) {
            wait = savedInstanceState.getBoolean(ARG_SHOWINGTRACKINFO);
            mShowingTrackInfo = wait;
            mLastBadHtml = savedInstanceState.getString(ARG_LASTBADHTML);

            mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable(ARG_GETTINGTRACKINFO);
            if (mPendingTrackItem != null) {
                wait = true;
            }

            mTrackInfoTitle = savedInstanceState.getString(ARG_TRACKINFOTITLE);
            mTrackInfoAlbum = savedInstanceState.getString(ARG_TRACKINFOALBUM);
            mTrackInfoArtist = savedInstanceState.getString(ARG_TRACKINFOARTIST);
            mTrackInfoYear = savedInstanceState.getString(ARG_TRACKINFOYEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(ARG_TRACKINFOSHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(ARG_TRACKINFODESCRIPTION);

            mTrackInfoScrollY = savedInstanceState.getInt(ARG_SCROLLY, 0);

            mCurrentTrackTitle = savedInstanceState.getString(ARG_STATUSTEXT);
            if (mCurrentTrackTitle != null) {
                setTrackTitle(mCurrentTrackTitle);
            }

            mStartProgressWhenReady = savedInstanceState.getBoolean(ARG_STARTPROGRESSWHENREADY);
            mNeedRefreshAction = savedInstanceState.getBoolean(ARG_NEEDACTION);
            mPlaylistIsCrawlable = savedInstanceState.getBoolean(ARG_AUTOEXPAND);
        }

        boolean restored = savedInstanceState != null;

        // See if an intent requested a specific track to be played automatically
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            mAutoPlayTrack = intent.getIntExtra(ARG_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(ARG_FROM_NOTIFICATION, false);
        }

        // Autoplay on start applies only to a fresh launch that did not come from a notification;
        // a restored activity, or one reopened from the notification, leaves playback alone.
        mAutoPlayOnStart = !restored && !fromNotification;

        // When the manager is not loading, this activity starts getting the playlist itself;
        // otherwise the running load's broadcast is awaited.
        if (!Audio585900_PlaylistManager.isLoading(this)) {
            mPlaylistIsCrawlable = Playlist.canExpand(this,
                    R.array.Audio585900_track_types, R.array.Audio585900_track_files);

            if (mPlaylistIsCrawlable) {
                // Assign the refresh action to let the user expand the playlist
                mNeedRefreshAction = true;
                // 86400000 ms is 24 hours, the age passed for the saved JSON playlist.
                loadPlaylist(!mShowingTrackInfo && !wait ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resources
                PlaylistExpander expander = new PlaylistExpander(this);
                // A playlist that cannot expand is built synchronously from the four string-array
                // resources, so the list shows without waiting for the manager service.
                expander.fileName = "Audio585900/playlist_0";
                expander = expander.withResources(this, R.array.Audio585900_track_files,
                        R.array.Audio585900_track_titles, R.array.Audio585900_track_descriptions,
                        R.array.Audio585900_track_types);
                expander.loadPolicy = LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                mPlaylist = expander.getPlaylist();

                refreshPlaylistView();
            }
        }
        else {
            // The expand flag is recomputed only on a fresh start; a restored activity keeps the
            // values read from the bundle above.
            if (!restored) {
                mPlaylistIsCrawlable = Playlist.canExpand(this,
                        R.array.Audio585900_track_types, R.array.Audio585900_track_files);

                // Assign the refresh action
                mNeedRefreshAction = mPlaylistIsCrawlable;
            }

            // An expansion already in progress gets its progress indicator back.
            if (Audio585900_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdHelper.loadInto(this, ad);

        // Remember the display rotation
        Display display =
                ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
        // repaints later with a swatch and text color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in mTrackView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view. Both its OK
     * button and a cancel clear mShowingTrackInfo, which decides whether the dialog is saved as
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                mTrackView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(mTrackView).
                        setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mShowingTrackInfo = false;
                                }
                            }
                        ).
                        setOnCancelListener(
                            new DialogInterface.OnCancelListener(){
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    mShowingTrackInfo = false;
                                }
                            }
                        ).
                        create();
                break;

            case ID_DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, forgets the item and
                // discards the dialog; with no task pending, nothing is reset.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mPendingTask != null) {
                                mPendingTask.cancel(true);
                                mPendingTask = null;
                                mPendingTrackItem = null;
                                removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only when a
     * refresh action is needed, and its reference lets showRefreshAction and hideRefreshAction run
     * its progress view; a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            // Keep the refresh action to show progress while expanding
            mRefreshAction = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            mRefreshAction = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, ad);
    }

    /**
     * Cancels a running metadata task and drops the service reference; the bindings themselves
     * were undone in onStop.
     */
    @Override
    public void onDestroy() {
        if (mPendingTask != null) {
            mPendingTask.cancel(true);
            mPendingTask = null;
        }
        mPendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items. Repeat items need a playlist and report unhandled without one;
     * the two shuffle items change the mode but report unhandled, so the superclass also sees
     * them; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Refresh the playlist
                saveListPosition();
                // The scroll position is saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share the current track with another app
                String nowPlaying = "";

                // The share text comes from the service's title, unless it is empty or the
                // no_track text, plus the uri for a stream. Without a track in the service the
                // local current item is used, and failing both the player name.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            // Separate text with a space
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // Use the info of the current track
                    nowPlaying = getNowPlayingText(mPlaylist.getCurrent());
                }

                if (nowPlaying.length() == 0) {
                    // If not available, use the player name
                    nowPlaying = getString(R.string.listening_to,
                            AppStrings.getPlayerName(this, mNowPlayingIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            // handled stays false for both shuffle items, so the superclass runs after the mode
            // has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Request the player to stop the current track
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
         }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground and resets the flag
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        mConfigChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog each section appears only
     * when its text is non-empty. For the progress dialog it starts the fetch that fits the
     * pending item: a MetadataTask for a live stream unless it is the last bad source, an
     * AssetCopyTask for a bundled asset, or a TrackInfoTask otherwise; each path ends in
     * showTrackInfo or an error alert.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case ID_DIALOG_TRACK_INFO:
            if (mShowingTrackInfo && mTrackView != null) {
                // Show the current track title, if any
                TextView text = (TextView) mTrackView.findViewById(R.id.title_text);
                if (text != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        text.setText(mTrackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = mTrackView.findViewById(R.id.artist_heading);
                View line = mTrackView.findViewById(R.id.artist_line);
                text = (TextView) mTrackView.findViewById(R.id.artist_text);

                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = mTrackView.findViewById(R.id.album_heading);
                line = mTrackView.findViewById(R.id.album_line);
                text = (TextView) mTrackView.findViewById(R.id.album_text);

                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = mTrackView.findViewById(R.id.year_heading);
                line = mTrackView.findViewById(R.id.year_line);
                text = (TextView) mTrackView.findViewById(R.id.year_text);

                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = mTrackView.findViewById(R.id.shoutcast_heading);
                line = mTrackView.findViewById(R.id.shoutcast_line);
                text = (TextView) mTrackView.findViewById(R.id.shoutcast_text);

                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = mTrackView.findViewById(R.id.description_heading);
                line = mTrackView.findViewById(R.id.description_line);
                text = (TextView) mTrackView.findViewById(R.id.description_text);

                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height; ScrollView clamps scrollTo to the content size it has at the
                        // time.
                        final ScrollView scrollView = (ScrollView)mTrackView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case ID_DIALOG_GETTING_TRACK_INFO:
            // Get info on the selected track
            if (mPendingTrackItem != null) {
                if (mPendingTrackItem.source.isLive()) {
                    // Don't fetch metadata again for the last bad source
                    if (isNewBadHtml(mPendingTrackItem.uri)) {
                        final AudioItem item = mPendingTrackItem;
                        MetadataTask task = new MetadataTask(
                                new TrackInfoReceiver(){
                                    @Override
                                    public void setTrackInfo(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                });
                        mPendingTask = task;

                        // mPendingTask keeps the task so cancelling the progress dialog, or
                        // onDestroy, can stop it.
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(mPendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Create a task to get info from media
                    final AudioItem item = mPendingTrackItem;
                    TrackInfoReceiver receiver = new TrackInfoReceiver(){
                        @Override
                        public void setTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetCopyTask copyTask = new AssetCopyTask(receiver);

                        // Save the current task for activity lifecycle events
                        mPendingTask = copyTask;

                        try {
                            String filename = item.uri;
                            // After a rotation mPlaylist is not loaded yet; the manager still
                            // shares the list the item came from, unless the process was ended.
                            Playlist list = (mPlaylist != null ? mPlaylist
                                    : Audio585900_PlaylistManager.getSharedPlaylist());
                            String folder = list != null ? list.folder : "Audio585900/playlist_0";
                            // Folder Audio585900/playlist_0 and uri a.mp3 give the asset path
                            // Audio585900/playlist_0/a.mp3; an empty or null folder leaves the uri
                            // as the path.
                            if (folder != null && !"".equals(folder)) {
                                // Look in the folder within assets
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the error alert below.
                            copyTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            // File access failed. Nothing left to do
                            mPendingTask = null;
                            mPendingTrackItem = null;

                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hide the progress dialog
                                        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);

                                        String text = getString(R.string.metadata_not_available,
                                            item.title);

                                        android.app.AlertDialog.Builder builder =
                                                new android.app.AlertDialog.Builder(Audio585900.this);
                                        builder.setMessage(text);
                                        builder.setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }
                                        );

                                        builder.show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Not a local asset
                        TrackInfoTask task = new TrackInfoTask(receiver);

                        // Save the current task for activity lifecycle events
                        mPendingTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item the progress dialog is removed and an error alert is
                // shown instead.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the progress dialog
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);

                            android.app.AlertDialog.Builder builder =
                                    new android.app.AlertDialog.Builder(Audio585900.this);
                            builder.setMessage(R.string.error_could_not_get_selected_item);
                            builder.setNegativeButton(android.R.string.ok,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                            );

                            builder.show();
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem option = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem option = subMenu.findItem(id);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
    * Callback for the result from requesting the storage permission.
    * The request codes 1, 2 and 3 stand for ringtone, notification and alarm.
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Finishes the set-sound chain when the system answers. A grant as the first result sets
        // the sound for mPendingItemId with the type of the code; a denial sets nothing. The
        // pending fields are cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // Check if WRITE_EXTERNAL_STORAGE permission has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(mPendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Check if WRITE_EXTERNAL_STORAGE permission has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(mPendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Check if WRITE_EXTERNAL_STORAGE permission has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(mPendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Whatever the result of the request is, it was considered already
        mPendingRequestCode = -1;
        mPendingItemId = -1;
    }

    /**
     * When an expandable playlist's screen comes back after a stop, the manager's stored status
     * decides the refresh: an expanded list is expanded again and a saved one is reloaded with the
     * 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsCrawlable) {
            AdHelper.resume();

            PlaylistStatus status = Audio585900_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the current list
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the current saved list
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets mConfigChanging; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Consider a configuration change to be in process
        mConfigChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the counterpart of each value onCreate restores. The scroll offset is read from the
     * live dialog view only while the info dialog shows; otherwise ARG_SCROLLY is not written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save values used by metadata parsing
        if (mPendingTrackItem != null) {
            outState.putParcelable(ARG_GETTINGTRACKINFO, mPendingTrackItem);
        }
        outState.putString(ARG_LASTBADHTML, mLastBadHtml);

        // Save state of showing track info
        outState.putBoolean(ARG_SHOWINGTRACKINFO, mShowingTrackInfo);

        // Save the dialog's vertical scroll offset
        if (mShowingTrackInfo && mTrackView != null) {
            final View scrollView = mTrackView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ARG_SCROLLY, mTrackInfoScrollY);
            }
        }

        outState.putString(ARG_TRACKINFOTITLE, mTrackInfoTitle);
        outState.putString(ARG_TRACKINFOALBUM, mTrackInfoAlbum);
        outState.putString(ARG_TRACKINFOARTIST, mTrackInfoArtist);
        outState.putString(ARG_TRACKINFOYEAR, mTrackInfoYear);
        outState.putString(ARG_TRACKINFOSHOUTCAST, mTrackInfoShoutcast);
        outState.putString(ARG_TRACKINFODESCRIPTION, mTrackInfoDescription);

        // Save the refresh action state
        outState.putBoolean(ARG_STARTPROGRESSWHENREADY, mStartProgressWhenReady);
        outState.putBoolean(ARG_NEEDACTION, mNeedRefreshAction);
        outState.putBoolean(ARG_AUTOEXPAND, mPlaylistIsCrawlable);

        // Save whatever text is displayed, such as a track's title
        outState.putString(ARG_STATUSTEXT, mCurrentTrackTitle);
    }

    /**
     * Reads the player type preference, binds the audio service unless a bind is already
     * requested, binds the cache service, registers the four local receivers, and refreshes the
     * controls. Each receiver field is null after onStop, so every start and stop pair registers
     * and unregisters each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Determine which player type to use
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBindRequested blocks a second bind between onStart and onStop, including while the
        // first bind has not connected yet.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            Intent i = new Intent("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);
            // Bind to AudioService
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver for cache changes
        if (mCacheServiceReceiver == null) {
            // Cache status changes and the end of a cache load both arrive through this filter and
            // lead to syncCache.
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
            filter.addAction(AudioCacheService.ACTION_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mCacheServiceReceiver = new AudioCacheServiceReceiver();
            mBroadcastManager.registerReceiver(mCacheServiceReceiver, filter);
        }

        // Set up a receiver for playback state changes
        if (mServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.STATE_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.POSITION_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.TRACK_CHANGED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mServiceReceiver = new AudioServiceReceiver();
            if (mServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mServiceReceiver, filter);
            }
        }

        // Set up a receiver for ringtone results
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        // Set up a receiver for playlist manager events
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds both services, unregisters the receivers, and drops view references that
     * updatePlaybackUi and the setters look up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current list if it is expandable
        if (mPlaylistIsCrawlable && !Audio585900_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The task reads the activity's fields from its background thread; cancel sets a flag that
        // its loop checks before each item.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // A binding is undone also before it connected or after its service disconnected.
        // Unbinding resets both flags so the next onStart binds again.
        if (mBindRequested) {
            unbindService(audioConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        // onStart bound the cache service, connected or not.
        unbindService(cacheConnection);
        mCacheBound = false;

        if (mCacheServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mCacheServiceReceiver);
            mCacheServiceReceiver = null;
        }

        // No longer need to receive broadcasts
        if (mServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mServiceReceiver);
            mServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Try to avoid memory leaks
        mTrackTitleView = null;
        mSeekBar = null;

        hideRefreshAction();
    }

    /**
     * Paints the controls background with the toolbar swatch when one is available, -1 meaning
     * none, and recolors the controls from the recommended text color, which applyThemeColors also
     * treats as missing when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int recommendedTextColor) {
        if (swatchColor != -1) {
            mNowPlayingColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                // Change the color
                layout.setBackgroundColor(mNowPlayingColor);
            }
        }

        applyThemeColors(recommendedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
    * Receives the broadcasts of the AudioService.
    */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to the service's broadcasts only while the service holds this activity's list, so
         * playback of another list never changes these controls. Each state change updates
         * buttons, blink and time, and ends with a redraw of the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while this playlist is the one being played
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.STATE");
                intent.getIntExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.PLAYER_TYPE", 0);

                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows play and blinks the time; Playing runs a full refresh, which
                    // restarts the progress updates; Preparing shows the new title and a zero
                    // time; Stopped resets the bar and time and blanks the title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused
                        startBlinking();
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title but leaves the no_track text in place.
                        if (mCurrentTrackTitle != null &&
                            !mCurrentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the adapter UI
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing; the update is skipped while the seek
                // bar has not been looked up.
                if (mSeekBar != null) {
                    // Get the position
                    int seekPosition = intent.getIntExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.SEEK_POSITION", 0);
                    // Update the seek bar
                    mSeekBar.setProgress(seekPosition);
                    // Update the current time at the left
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Tell the user what's playing
                String nowPlayingText = intent.getStringExtra(
                        "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped, incoming text
                // becomes an empty title unless no_track is already shown, in which case the text
                // is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Clear the title if the player is stopped
                    if (audioService != null && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
                        if (mCurrentTrackTitle != null &&
                            !mCurrentTrackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }

                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.broadcast.ERROR".equals(action)) {
                // Display an error message
                String errorMessage = intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
    * Receives the broadcasts of the AudioCacheService.
    */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Both cache broadcasts, a status change or a finished load, start a new CacheSyncTask.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
    * Start a task that brings the cache states in line with playback, replacing one still running.
    */
    private void syncCache() {
        // An AsyncTask can run only once, so each sync builds a new task; the previous one is
        // cancelled first and stops at its next loop step. activity is set before execute because
        // doInBackground reads it.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
        }
        mCacheSyncTask = new CacheSyncTask();
        mCacheSyncTask.activity = this;
        mCacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list becomes mPlaylist with
     * the saved modes, a failed load starts an expansion, and an expansion error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isSameList is taken before mPlaylist is replaced, so it compares the service's list
            // with the list shown until now; a service without a list also counts as the same.
            if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // See if the service uses the same playlist
                boolean isSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(mPlaylist));

                // Get the saved repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The playlist manager shares the loaded playlist
                Playlist pl = Audio585900_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    // The saved modes replace those stored in the loaded file, so the user's last
                    // choice wins; the loaded list is then saved again with them.
                    mPlaylist = pl;

                    // Apply the saved repeat and shuffle modes
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistView();

                    // Ensure the mode icons are correct
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new list
                    savePlaylist();
                    // When the service held the earlier list or none, it receives the new list as
                    // well.
                    if (isSameList) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the manager rebuilds the playlist from resources.
                expandPlaylist();
            }
            else if ("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service uses the same playlist
                boolean isSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(mPlaylist));

                // Get the saved repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The playlist manager shares the expanded playlist
                Playlist pl = Audio585900_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    mPlaylist = pl;

                    // Apply the saved repeat and shuffle modes
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistView();

                    // Ensure the mode icons are correct
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded case no save is requested here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if (isSameList) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress ends whether or not a shared list was found.
                hideRefreshAction();
            }
            else if (!"com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast gets here; its STATUS extra names a PlaylistStatus, and
                // only ERROR_EXPANDING needs the progress hidden.
                String statusName =
                    intent.getStringExtra("com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    /**
     * Brings the cache service's per-item flags and states in line with the files on disk and with
     * playback, on a background thread. It reads the activity's fields through activity, checks
     * for cancellation before each item, and returns whether anything changed, so onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio585900 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Both storage rules are read once per run and apply to every item.
                boolean allowCache =
                        StorageUtils.isStorageAvailable();

                boolean allowAutoDownload =
                        StorageUtils.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSameList =
                            activity.mPlaylist.isSame(activity.audioService.getPlaylist());

                    // With another list in the service, each row is matched against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem =
                            isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.mPlaylist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        // Check for cancel request
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service reports ready are checked against the
                            // disk.
                            if (activity.audioCacheService.isReady(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

                                // An item flagged available loses the flag when caching is not
                                // allowed or its file is gone. A DOWNLOADED item without the flag
                                // gets it when the file exists and drops to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        // Remove flag
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        // The file is known to exist in the cache
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    }
                                    else {
                                        // The file was removed
                                        activity.audioCacheService.setItemState(fileUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Check on queued tracks
                                CacheItem.Status state = cacheItem.status;
                                // Queued items are downloaded when auto-download is allowed,
                                // except local or live ones; an item left PLAYING or STREAMING is
                                // marked STOPPED once it is no longer the current item of this
                                // list.
                                if (allowAutoDownload &&
                                    state == CacheItem.Status.QUEUED) {
                                    // Live streams can't be cached
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                // Stop tracks that are no longer playing
                                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) &&
                                        (!isSameList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(fileUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of this list gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; when stopped it is left
                            // as it is.
                            if (isSameList && isCurrentItem) {
                                // Update the state of whatever is currently playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(fileUri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(fileUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fileUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the availability flags are reconciled;
                    // playback states stay untouched.
                    int itemCount = activity.mPlaylist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        // Check for cancel request
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (activity.audioCacheService.isReady(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

                                if (cacheItem.available) {
                                    if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        // Remove flag
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        // The file is known to exist in the cache
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        // The file was removed
                                        activity.audioCacheService.setItemState(fileUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the rows as
            // they are.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
    * Receives the track info fetched by a task
    */
    public interface TrackInfoReceiver {
        /**
         * Implemented by the callbacks in onPrepareDialog, which pass the result to showTrackInfo.
         * A null result for a live source marks that source as the last bad one;
         * ShoutcastInfo.empty() or any other value shows the dialog without that mark.
         */
        void setTrackInfo(ShoutcastInfo result);
    }
}
