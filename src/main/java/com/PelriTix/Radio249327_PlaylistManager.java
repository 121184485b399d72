/*
 * Loads, expands and saves playlists as queued intents handled one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every step records a status in the
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers without binding to the service. A successful load stores the
 * result in the static currentPlaylist, which EXPAND and SAVE then read, so those actions need a
 * loaded (or set) playlist first and otherwise end in ERROR_EXPANDING or ERROR_SAVING. A CANCEL
 * intent is acted on in onStartCommand on the main thread and sets flags that the worker checks
 * after each step.
 */
package com.PelriTix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249327_PlaylistManager extends IntentService
{
	/**
	 * Returns an Intent that asks this service to load the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist accept the file whatever its age, because its check
		// passes for any maxAgeMillisecs <= 0.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", (Uri)null, context, Radio249327_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * @return	Returns the PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot; setStatus
		// writes to the same file, which is how status crosses from the service to callers.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// The stored string is an enum name written by setStatus, so valueOf maps it back to
			// the constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Get the action prefix used by this class.
	 * 
	 * @return	Not null; this is used to construct intent actions.
	 */
	public static String getActionPrefix()
	{
		// The trailing dot lets callers append suffixes such as "action.LOAD"; the preference
		// readers strip it again.
		return "com.PelriTix.Radio249327.PlaylistManager" + ".";
	}

	/**
	 * Check if the service is currently expanding a playlist.
	 * 
	 * @return	True if the service is expanding a playlist; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines if this service is busy loading or expanding.
	 * 
	 * @return	True is busy loading or expanding; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check if the service is currently saving or expanding a playlist.
	 * 
	 * @return	True if the service is saving or expanding a playlist; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param	playlist	Current Playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static and unsynchronized, so this also replaces the playlist a queued EXPAND or SAVE
		// will pick up.
		currentPlaylist = playlist;
	}

	/**
	 * @return	Current Playlist object
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Constructor
	 */
	public Radio249327_PlaylistManager()
	{
		super("Radio249327_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtain reference to the broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the saver created by savePlaylist, so it is not
		// flagged as cancelled.
		if ((status != PlaylistStatus.SAVING) 
			&& (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String filename;
			final boolean saveAfterExpanding;
			final String action = intent.getAction();
			// Intents arrive here in the order they were started; the worker handles one before
			// taking the next.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// Default maximum age is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a null
					// result from a load that was not cancelled is broadcast as
					// PLAYLIST_NOT_LOADED with that status, e.g. a file 30 hours old under the 24
					// hour default gives STALE.
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Check if loading was cancelled.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
						// Broadcast the loaded playlist.
						if (result != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist here is what makes a later EXPAND or
							// SAVE act on this load.
							currentPlaylist = result;
							localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", result.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// Broadcast that the playlist was not loaded.
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static reference so a concurrent setCurrentPlaylist
				// cannot swap the playlist during expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					// Get ID of playlist to expand
					final String playlistToExpandId = playlistToExpand.id;
					// Callers must pass all four array resource IDs; the default 0 names no
					// resource.
					final int filesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saveAfterExpanding can be
					// true with no filename; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (!cancelled)
					{
						if (playlistToExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is built from the id and name, then given the
								// remaining metadata before expand reads the four arrays.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null)
								{
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.source = playlistToExpand.source;
									expander.version = playlistToExpand.version;
									expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						// A cancel that arrived before expansion began ends the intent here
						// without touching the resources.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives playlistToExpand, the object held before
						// expansion.
						AudioService.onPlaylistExpanded(playlistToExpand);
						// Broadcast the expanded playlist.
						if (expandedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						// Save playlist if requested
						if (saveAfterExpanding)
						{
							// Saving runs on the same worker thread after the broadcast, so status
							// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// savePlaylist reports ERROR_SAVING itself when currentPlaylist or the filename is
				// missing.
				savePlaylist(playlistToSave, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the intent is queued, so a CANCEL reaches a load or expansion
		// already in progress; the CANCEL intent is still queued by super and does nothing in
		// onHandleIntent.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The start time is taken before the load, so age is measured from when loading
				// began.
				final long startMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				// Stop if the load was cancelled or failed.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check if the playlist is older than the maximum age.
					long ageMillisecs = (startMilliSecs - loader.timestamp);
					// && binds tighter than ||, so the file is accepted when maxAge <= 0 or 0 <=
					// age <= maxAge; with maxAge 86,400,000 and a timestamp 3,600,000 ms earlier
					// the age is 3,600,000, giving FRESH, while a future timestamp gives a
					// negative age and STALE.
					if ((maxAgeMillisecs <= 0L) || (ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before its superclass IOException so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		Intent localIntent = null;
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saver goes into the shared loader field, so onDestroy and CANCEL can see it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist was saved.
				localIntent = new Intent();
				localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(localIntent);
				// Return normal.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a missing or empty filename, or an IOException; success
		// returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously on the worker thread, so a status read after this returns
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistToExpandId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must set it before broadcasting.
		localIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistToExpandId != null)
		{
			localIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistToExpandId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Mirrors the value persisted in preferences; broadcasts read it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
}
