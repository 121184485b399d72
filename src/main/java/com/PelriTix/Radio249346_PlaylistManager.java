/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's progress is recorded as a PlaylistStatus, both in a field and in shared preferences,
 * so other components can query it through the static helpers. A load reads a named file and can
 * reject it as stale by age. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and may then save it. Results go into the static current
 * playlist and are announced as local broadcasts, while a cancel request is acted on early in
 * onStartCommand.
 */
package com.PelriTix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249346_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared with package code through the getter and setter and outlives any
	 * single service instance while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this service instance; a new instance starts with
	 * false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by setStatus, and is what broadcastError and the not-loaded
	 * broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Radio249346_PlaylistManager()
	{
		super("Radio249346_PlaylistManager");
	}


	public static String getActionPrefix()
	{
		return "com.PelriTix.Radio249346.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * The explicit component makes the intent target this service. A max age of 0 makes
	 * loadPlaylist skip the staleness check entirely, unlike the one-day default used when the
	 * extra is absent.
	 */
	static Intent buildLoadIntent(Context contextWrapper, String filename)
	{
		Intent intent = new Intent("com.PelriTix.Radio249346.PlaylistManager.action.LOAD", null, contextWrapper, Radio249346_PlaylistManager.class);

		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}


	/**
	 * Reads the persisted value, so it answers from any component even when the service is not
	 * running. It yields UNKNOWN when nothing has been stored, and valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.PelriTix.Radio249346.PlaylistManager", 0);

		if (null != preferences && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}


	/**
	 * commit writes synchronously, so the static query helpers already see the new status before
	 * the caller's next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.PelriTix.Radio249346.PlaylistManager", 0);

		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Returns null on every failure path, leaving the reason in the status: STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (null != loader)
		{
			try
			{
				// Captured before loading so the age is measured against the time the request
				// started. For example, with a max age of 3600000 and a loader timestamp 5000000
				// ms earlier, age is 5000000 and the playlist is rejected as STALE.
				long timestamp = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed loader returns null and marks the status ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = timestamp - loader.timestamp;

					// A positive maximum age rejects playlists that are too old
					if (0 < maxAgeMillis)
					{
						// A negative age means the stored timestamp lies in the future, and that
						// is also treated as stale.
						if (0 > age || age > maxAgeMillis)
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING.
	 * Success returns early, so the error broadcast below is reached only on rejection or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (null == loader)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.PelriTix.Radio249346.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Always carries the current status name so receivers can tell which failure happened.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.PelriTix.Radio249346.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", this.status.name());

		if (null != filename)
		{
			intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId)
		{
			intent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not marked cancelled, so a save in progress is left
		// to run; any pending or running expander is cancelled regardless.
		if (PlaylistStatus.SAVING != status && null != loader && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued. That lets CANCEL flag the
		// loader and expander currently in use by onHandleIntent right away, instead of waiting
		// behind the queued work.
		if (null != intent && "com.PelriTix.Radio249346.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (null != loader)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (null != expander)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass and later reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();

			if ("com.PelriTix.Radio249346.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (null != filename && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load returns, and any one of the three
					// signals wins over a loaded playlist.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						if (null != playlist)
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.PelriTix.Radio249346.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory("android.intent.category.DEFAULT");

							// The shared current playlist is replaced only after a successful load
							// and before receivers are notified, so they can read it from
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(loadIntent);
						}
					}
					else
					{
						Intent noLoadIntent = new Intent();
						noLoadIntent.setAction("com.PelriTix.Radio249346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						noLoadIntent.addCategory("android.intent.category.DEFAULT");
						// Status here may be STALE, NOT_FOUND or ERROR_LOADING.
						noLoadIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", this.status.name());
						noLoadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(noLoadIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.PelriTix.Radio249346.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// A local snapshot keeps the whole expansion working on one playlist even if the
				// static field is reassigned meanwhile.
				Playlist loadedPlaylist = currentPlaylist;

				if (null != loadedPlaylist)
				{
					String playlistId = loadedPlaylist.id;
					Resources resources;

					// Each missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four ids.
					int fileResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
					// An empty filename disables the follow-up save. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// An earlier CANCEL stops the work before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (null != loadedPlaylist && null != (resources = getResources()))
					{
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

						if (null != expander)
						{
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descs = resources.getStringArray(descResId);
							String[] types = resources.getStringArray(typeResId);

							// Carries the source playlist's metadata over so the built playlist
							// keeps its description, category, source and artwork.
							expander.description = loadedPlaylist.description;
							expander.category = loadedPlaylist.category;
							expander.source = loadedPlaylist.source;
							expander.artwork = loadedPlaylist.artwork;

							playlist = expander.expand(files, titles, descs, types).build();
						}
					}

					// Checked after expand returns, because a cancel from the main thread only
					// flags the expander.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (null != playlist)
						{
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.PelriTix.Radio249346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory("android.intent.category.DEFAULT");

							// The expanded playlist replaces the current one before the broadcast,
							// so listeners see it through getCurrentPlaylist.
							currentPlaylist = playlist;
							expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(expandIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.PelriTix.Radio249346.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared current playlist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.PelriTix.Radio249346.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here!
			}
		}
	}
}
