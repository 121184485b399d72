/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps a single current playlist in a static field: each successful load or expansion replaces
 * it, and expand and save requests read it. Every step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static helpers can check progress from any
 * ContextWrapper without the service instance. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or an error that carries the status name. A CANCEL start is caught in
 * onStartCommand on the main thread, which sets a flag and marks any loader or expander as
 * cancelled; the worker checks this after loading or expanding.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service thread.
 */
public class Radio249351_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances. It is written on a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread. It holds the loader of the latest load or save,
	 * since savePlaylist reuses this field.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Cached copy of the last status written by setStatus. broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and checked by the worker after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio249351_PlaylistManager()
	{
		super( "Radio249351_PlaylistManager" );
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service for the given file.
	 */
	static Intent createLoadIntent( Context context,
	                                String filename )
	{
		Intent intent = new Intent( "com.PelriTix.Radio249351.PlaylistManager.action.LOAD",
									null,
									context,
									Radio249351_PlaylistManager.class );

		intent.putExtra( "com.PelriTix.PlaylistManager.extra.FILENAME", filename );

		// A max age of zero disables the age check.
		intent.putExtra( "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
						 (long) 0 );

		return intent;
	}

	/**
	 * Returns null in these cases: the load is cancelled or fails (status ERROR_LOADING), the
	 * stored copy is stale, the file is missing, or it cannot be read. Only a fresh playlist is
	 * passed to AudioService.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist p = null;

		if ( ( playlistStore = new Playlist.PlaylistLoader() ) != null ) {
			try {
				// Taken before the load, so the age is measured from when the load started.
				long now = System.currentTimeMillis();

				playlistStore.load( this, filename );

				if ( playlistStore.isCancelled() || playlistStore.hasFailed() ) {
					// Exit with status ERROR_LOADING.
					setStatus( PlaylistStatus.ERROR_LOADING );

					return null;
				}

				// Example: with a max age of 86,400,000 ms (one day) and a timestamp two hours
				// old, age is 7,200,000 and the playlist counts as fresh. A timestamp later than
				// now gives a negative age and counts as stale.
				long age = now - playlistStore.timestamp;

				// If the max age is zero, the existing playlist will be used,
				// no matter how old it is.
				if ( ( maxAgeMillis <= 0 ) ||
					 ( age >= 0 && age <= maxAgeMillis ) ) {

					p = playlistStore.getPlaylist( this );

					setStatus( PlaylistStatus.FRESH );

					AudioService.onPlaylistLoaded( p );
				}

				else {
					// Playlist is too old

					setStatus( PlaylistStatus.STALE );

					return null;
				}
			}

			catch ( FileNotFoundException fnf ) {
				// FileNotFoundException must be caught before IOException, its superclass. A
				// missing file gives NOT_FOUND and a null result rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}

			catch ( IOException ioe ) {
				ioe.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return p;
	}

	/**
	 * Reads the persisted status, so it works from any context without a running service. It
	 * returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus r = PlaylistStatus.UNKNOWN;

		SharedPreferences s =
			contextWrapper.getSharedPreferences( "com.PelriTix.Radio249351.PlaylistManager",
												 Context.MODE_PRIVATE );

		if ( s != null && s.contains( "STATUS" ) ) {
			String an = s.getString( "STATUS",
									 PlaylistStatus.UNKNOWN.name() );

			r = PlaylistStatus.valueOf( an );
		}

		return r;
	}

	/**
	 * Every action and broadcast name used here begins with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.PelriTix.Radio249351.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
	 * any storage is touched.
	 */
	private void savePlaylist( Playlist p, String filename )
	{
		if ( p == null ||
			 filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );

			broadcastError( filename, null );

			return;
		}

		setStatus( PlaylistStatus.SAVING );

		// Replaces playlistStore with a loader wrapping p, which is why onDestroy skips cancelling
		// it while the status is SAVING.
		if ( ( playlistStore = new Playlist.PlaylistLoader( p ) ) == null ) {
			return;
		}

		try {
			playlistStore.save( this, filename );

			setStatus( PlaylistStatus.SAVED );

			Intent intent = new Intent();
			intent.setAction( "com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.PelriTix.PlaylistManager.extra.FILENAME", filename );

			broadcastManager.sendBroadcast( intent );
		}
		catch ( IOException ioe ) {
			ioe.printStackTrace();

			setStatus( PlaylistStatus.ERROR_SAVING );

			broadcastError( filename, null );
		}
	}

	/**
	 * The editor writes with commit(), which stores synchronously, so readStatus called elsewhere
	 * sees the new value once this returns.
	 */
	private void setStatus( PlaylistStatus s )
	{
		// Update our cached status.
		status = s;

		// Update the master copy of the status,
		// which is stored in the shared preferences.
		SharedPreferences sharedPreferences =
			getSharedPreferences( "com.PelriTix.Radio249351.PlaylistManager", Context.MODE_PRIVATE );

		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor =
				sharedPreferences.edit();

			if ( editor != null ) {
				editor.putString( "STATUS",
								  s.name() );

				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the cached status field, so callers set the status first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( "com.PelriTix.Radio249351.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.PelriTix.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null ) {
			intent.putExtra( "com.PelriTix.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistId != null ) {
			intent.putExtra( "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		broadcastManager.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist()
	{   return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper contextWrapper )
	{	return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus s = readStatus( contextWrapper );

		return ( s == PlaylistStatus.LOADING ||
				 s == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus s = readStatus( contextWrapper );

		return ( s == PlaylistStatus.SAVING ||
				 s == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because every broadcast path needs it, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * A pending or running load is marked cancelled unless the status is SAVING, because
	 * savePlaylist reuses playlistStore and a save should finish.
	 */
	@Override
	public void onDestroy()
	{
		// If we're still loading (but not saving), cancel it.
		if ( status != PlaylistStatus.SAVING &&
			 ( playlistStore != null &&
			 ( playlistStore.isPending() ||
			 playlistStore.isRunning() ) ) ) {

			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ( playlistExpander != null &&
			 ( playlistExpander.isPending() ||
			 playlistExpander.isRunning() ) ) {

			// Cancel the running expansion
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so requests are handled in the order they were started and
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null ) {
			return;
		}

		final String action = intent.getAction();

		if ( "com.PelriTix.Radio249351.PlaylistManager.action.LOAD".equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );

			String filePathToLoad = intent.getStringExtra( "com.PelriTix.PlaylistManager.extra.FILENAME" );

			// Without the extra the max age defaults to one day: 60*60*24*1000 = 86,400,000 ms.
			// Intents from createLoadIntent set zero instead.
			long maxAgeMillis =
				intent.getLongExtra( "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
									 60 * 60 * 24 * 1000L );

			// A missing or empty filename fails before any loader is created.
			if ( filePathToLoad == null || "".equals( filePathToLoad ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );

				broadcastError( filePathToLoad, null );

				return;
			}

			Playlist p = loadPlaylist( filePathToLoad, maxAgeMillis );

			// Checked after loading so a cancellation replaces whatever status loadPlaylist set;
			// for example, ERROR_LOADING from a cancelled loader becomes CANCELLED_LOADING.
			if ( cancelled ||
				 ( playlistStore != null && playlistStore.isCancelled() ) ||
				 ( playlistExpander != null && playlistExpander.isCancelled() ) ) {

				setStatus( PlaylistStatus.CANCELLED_LOADING );

				broadcastError( filePathToLoad, null );

				return;
			}

			if ( p == null ) {
				Intent i2 = new Intent();
				i2.setAction( "com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				i2.addCategory( Intent.CATEGORY_DEFAULT );
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, also when the loader failed.
				i2.putExtra( "com.PelriTix.PlaylistManager.extra.STATUS", status.name() );
				i2.putExtra( "com.PelriTix.PlaylistManager.extra.FILENAME", filePathToLoad );

				broadcastManager.sendBroadcast( i2 );
			}

			else {
				if ( p != null ) {
					Intent i2 = new Intent();
					i2.setAction( "com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					i2.addCategory( Intent.CATEGORY_DEFAULT );

					// The loaded playlist becomes the shared current playlist used by later EXPAND
					// and SAVE requests.
					Radio249351_PlaylistManager.currentPlaylist = p;

					i2.putExtra( "com.PelriTix.PlaylistManager.extra.FILENAME", filePathToLoad );
					i2.putExtra( "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", p.id );

					broadcastManager.sendBroadcast( i2 );
				}
			}
		}

		// Handle action to expand a playlist
		else if ( "com.PelriTix.Radio249351.PlaylistManager.action.EXPAND".equals( action ) ) {
			// EXPAND works on the current playlist. With none, r stays null and an ERROR_EXPANDING
			// broadcast with no playlist id follows.
			setStatus( PlaylistStatus.EXPANDING );

			Playlist r = null;

			Playlist p = currentPlaylist;

			String playlistId;

			String filename = null;

			boolean saveAfterExpanding = false;

			if ( p != null ) {
				playlistId = p.id;

				// The four resource ids name string arrays that are read and passed to the
				// expander as files, titles, descriptions and track types.
				int filesResId = intent.getIntExtra( "com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra( "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId =
					intent.getIntExtra( "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId =
					intent.getIntExtra( "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

				filename = intent.getStringExtra( "com.PelriTix.PlaylistManager.extra.FILENAME" );

				// Saves only when the flag is set and the filename is not empty. A null filename
				// passes the empty test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding =
					!"".equals( filename ) &&
					intent.getBooleanExtra( "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false );

				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );

					broadcastError( null, p.id );

					return;
				}

				else if ( p != null ) {
					Resources resources = getResources();

					if ( resources != null ) {
						this.playlistExpander =
							new Playlist.PlaylistExpander( p.id,
														   p.name );

						if ( this.playlistExpander != null ) {
							String[] files =
								resources.getStringArray( filesResId );

							String[] titles =
								resources.getStringArray( titlesResId );

							String[] descr =
								resources.getStringArray( descriptionsResId );

							String[] trackTypes =
								resources.getStringArray( trackTypesResId );

							// The expander takes the current playlist's source settings before
							// expanding, so the built playlist keeps them.
							this.playlistExpander.fileSource = p.fileSource;
							this.playlistExpander.descriptionSource = p.descriptionSource;
							this.playlistExpander.titleSource = p.titleSource;
							this.playlistExpander.trackTypeSource =
								p.trackTypeSource;

							// expand returns a builder, and build yields the new playlist r that
							// replaces the current one below.
							r = this.playlistExpander.expand( files,
															  titles,
															  descr,
															  trackTypes ).build();
						}
					}
				}

				// The expander may have been cancelled while it was running.
				if ( this.playlistExpander != null &&
					 this.playlistExpander.isCancelled() ) {

					setStatus( PlaylistStatus.CANCELLED_EXPANDING );

					broadcastError( null, playlistId );

					return;
				}
			}

			else
				playlistId = null;

			// If playlist was expanded, broadcast a notification.
			if ( r != null ) {
				setStatus( PlaylistStatus.EXPANDED );

				AudioService.onPlaylistExpanded( p );

				if ( r != null ) {
					Intent i2 = new Intent();
					i2.setAction( "com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					i2.addCategory( Intent.CATEGORY_DEFAULT );

					Radio249351_PlaylistManager.currentPlaylist = r;
					i2.putExtra( "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", r.id );

					broadcastManager.sendBroadcast( i2 );
				}

				// The save runs after the EXPANDED broadcast, so receivers learn of the expansion
				// even if the save fails.
				if ( saveAfterExpanding ) {
					savePlaylist( r, filename );
				}
			}

			// Playlist was not expanded
			else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );

				broadcastError( null, playlistId );

				return;
			}
		}

		// Handle action to save a playlist
		else if ( "com.PelriTix.Radio249351.PlaylistManager.action.SAVE".equals( action ) ) {
			// Saves whatever playlist is current at the moment this request is handled.
			setStatus( PlaylistStatus.SAVING );

			Playlist p = currentPlaylist;

			String filename = intent.getStringExtra( "com.PelriTix.PlaylistManager.extra.FILENAME" );

			savePlaylist( p, filename );
		}

		// Handle action to cancel loading of playlist
		else if ( "com.PelriTix.Radio249351.PlaylistManager.action.CANCEL".equals( action ) ) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as soon as the start arrives, ahead of queued intents, so a cancel
	 * reaches work already running. The CANCEL intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// On a cancel command, set the cancellation flag, cancel any
		// loader or expander and stop the service.
		if ( intent != null && "com.PelriTix.Radio249351.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;

			if ( this.playlistStore != null ) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if ( this.playlistExpander != null ) {
				this.playlistExpander.cancel();
			}

			// Stopping leads to onDestroy, which again cancels any loader or expander still
			// pending or running, except a loader that is saving.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
