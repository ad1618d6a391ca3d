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
 * A background {@link IntentService} to load, expand or save a {@link Playlist}.
 * Objects of {@link Audio585900_PlaylistManager} are started via intents,
 * independent of any bound activity. A playlist can be loaded from a file
 * or expanded if a resource was passed.
 * The {@link Playlist} is broadcasted to inform receivers about a successful load.
 * Unsuccessful loads are also broadcasted together with the current status.
 */
public class Audio585900_PlaylistManager extends IntentService
{
	/** The status of the manager. In order to inform receivers about the status the status is broadcasted. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written from onStartCommand on the main thread and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save; onDestroy and CANCEL_ACTION cancel whichever instance is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist survives the service instance; a load or expand replaces it, and
	 * SAVE_ACTION and EXPAND_ACTION read it.
	 */
	private static Playlist sharedPlaylist;
	private static final String PREFIX = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.Audio585900.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String LOAD_ACTION = PREFIX + ".action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + ".action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + ".action.SAVE";
	private static final String CANCEL_ACTION = PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION = PREFIX + ".broadcast.ERROR";

	private static final String CATEGORY = "android.intent.category.DEFAULT";

	private static final String EXTRA_PREFIX = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	public static String getActionPrefix()
	{
		return PREFIX + ".";
	}

	/**
	 * The playlist itself travels here rather than in the broadcast; receivers get only its id and
	 * fetch it with getSharedPlaylist.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so callers outside the service can query it;
	 * UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Create an intent which can be passed to <code>Context.startService()</code>
	 * to start a task which loads the playlist from file <code>filename</code>
	 * and broadcasts a message with the id of this playlist on success
	 * (the message has action <code>BROADCAST_PLAYLIST_LOADED_ACTION</code>
	 * and category <code>CATEGORY</code>).
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent in = new Intent(LOAD_ACTION, null, context, Audio585900_PlaylistManager.class);
		in.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
		// never reports STALE.
		in.putExtra(MAX_AGE_MILLISECS, 0L);
		return in;
	}

	public Audio585900_PlaylistManager()
	{
		super("Audio585900_PlaylistManager");
	}

	/**
	 * Called when the IntentService is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If a <code>PlaylistLoader</code> or <code>PlaylistExpander</code> is
	 * running then an orderly shutdown is initiated.
	 */
	@Override
	public void onDestroy()
	{
		// A loader kept after a save is not cancelled while SAVING, so an ongoing write is not
		// interrupted.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * If this method is called by an intent with action <code>CANCEL_ACTION</code>
	 * then an orderly shutdown is initiated.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier intent.
		if(intent != null)
		{
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				// The flag is never reset, so every later load or expand handled by this instance
				// also ends as cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load, expand or save a playlist based on <code>Intent intent</code>.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME);
				// Without the extra the default is 24*60*60*1000 = 86400000 ms, one day.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24*60*60*1000);

				Playlist p;
				Intent in;

				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					p = loadPlaylist(filename, maxAge);
				}

				// Checked after loading because a cancel may arrive while loadPlaylist blocks; a
				// playlist loaded in the meantime is then dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (p != null)
				{
					if (p != null)
					{
						// build an intent for broadcasting
						// to all components listening
						// for this broadcast
						in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
						in.addCategory(CATEGORY);
						// The shared playlist must be set before the broadcast so receivers that
						// read it by id see the new one.
						Audio585900_PlaylistManager.setSharedPlaylist(p);
						in.putExtra(FILENAME, filename);
						in.putExtra(PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(in);
					}
				}	// if (p != null)
				else
				{
					// else build an intent for broadcasting
					// to all components listening
					// for a broadcast of unloaded playlist
					in = new Intent();
					in.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
					in.addCategory(CATEGORY);
					// The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader was cancelled) tells receivers why.
					in.putExtra(STATUS_EXTRA, status.name());
					in.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(in);
				}	// else
			}	// if (LOAD_ACTION.equals(action))
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist loaded earlier; without one the expand fails
				// with ERROR_EXPANDING.
				Playlist p = Audio585900_PlaylistManager.getSharedPlaylist();

				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = p.id;

				// Resource ids default to 0 when an extra is absent; each array is read with
				// getStringArray.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				Playlist expand;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res == null)
					{
						expand = null;
					}
					else
					{
						this.expander = new Playlist.PlaylistExpander(p.id, p.title);
						if(expander != null)
						{
							String[] resourceFiles = res.getStringArray(filesResId);
							String[] resourceTitles = res.getStringArray(titlesResId);
							String[] resourceDescs = res.getStringArray(descsResId);
							String[] resourceTypes = res.getStringArray(trackTypesResId);

							expander.author = p.author;
							expander.url = p.url;
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.ownerClass = p.ownerClass;

							expand = expander.expand(resourceFiles, resourceTitles,
									resourceDescs, resourceTypes).getPlaylist();
						}	// if (expander != null)
						else
							expand = null;
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expand != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expand);

					if (expand != null)
					{
						// build an intent for broadcasting
						// to all components listening
						// for this broadcast
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
						in.addCategory(CATEGORY);
						Audio585900_PlaylistManager.setSharedPlaylist(expand);
						in.putExtra(PLAYLIST_ID, expand.id);
						broadcaster.sendBroadcast(in);
					}

					if (saveAfterExpanding)
					{
						// Runs after the expanded broadcast, so receivers learn of the expansion
						// before the save finishes.
						savePlaylist(expand, filename);
					}
				}	// else if (expand != null)
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}	// else if (EXPAND_ACTION.equals(action))
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio585900_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(FILENAME));
			}	// else if (SAVE_ACTION.equals(action))
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a playlist from file <code>filename</code>. Returns null if the
	 * file is stale, missing or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					// no playlist in this case
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long diff = now - loader.timestamp;
					// A timestamp in the future (diff < 0) also counts as stale; with maxAge
					// 86400000, a file saved 25 hours ago is stale.
					if (maxAge > 0 && (diff < 0 || diff > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						p = null;
					}
					else
					{
						p = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException fnfe) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	//  catch (IOException ioe) {
		}	// if (loader != null)
		else p = null;

		return p;
	}


	/**
	 * Broadcast a message with a filename (in case of an error), the action
	 * string BROADCAST_ERROR_ACTION and category CATEGORY
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// build an intent for broadcasting
		Intent in = new Intent();
		in.setAction(BROADCAST_ERROR_ACTION);
		in.addCategory(CATEGORY);
		in.putExtra(STATUS_EXTRA, status.name());

		if (filename != null)
		{
			in.putExtra(FILENAME, filename);
		}

		if(playlistId != null)
		{
			in.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(in);
	}

	/**
	 * Write <code>p</code> to the file <code>filename</code> as defined by <code>Playlist</code>.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, so a later onDestroy may find this saving loader instead of
			// the one that loaded.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}	// catch (IOException ioe)
			}	// if (loader != null)
		}

	}

	private void broadcastPlaylistSaved(String fileName)
	{
		// build an intent for broadcasting
		Intent in = new Intent();
		in.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		in.addCategory(CATEGORY);
		in.putExtra(FILENAME, fileName);
		broadcaster.sendBroadcast(in);
	}

	/**
	 * Remember the status in this object and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Kept in memory for broadcasts and in preferences for getStoredStatus; commit writes
		// synchronously on the worker thread.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStoredStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStoredStatus(context);
		// EXPANDING counts as saving, since an expand may end with a save.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
}
