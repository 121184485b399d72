/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a
 * track-info dialog and per-track context actions. Playback goes through a bound AudioService,
 * whose state, position, now-playing and error broadcasts reach AudioServiceReceiver over
 * LocalBroadcastManager. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Radio249329_PlaylistManager. In the manager path the list passes through
 * the manager's static last-playlist slot, and results are announced to PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so code reached from callbacks checks audioService for null.
 */
package com.PelriTix;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Receives its own play, pause, stop, previous, next, shuffle and repeat views through onClick,
 * and the playlist adapter's row taps (onItemClick) and row context menus (onCreateTrackMenu).
 */
public class Radio249329 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener
{
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private static boolean enabled = true;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared against the no_track string before the title is blanked.
	 */
	private String statusText;
	/**
	 * True from the moment dialog 2 is shown until its OK button or a cancel clears it; saved in
	 * the bundle, and in onCreate it can make the playlist load ask for a maximum age of 0 instead
	 * of one day.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, reset to 0 for each new result, captured from the
	 * live view in onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2: showTrackInfo fills them,
	 * onPrepareDialog shows each non-empty one under its heading, and all of them survive
	 * recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog to
	 * start the fetch, and cleared when the result arrives, the fetch fails or the progress dialog
	 * is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * hasNewHtml compares against this value, and it is carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist is built by the playlist manager service rather than directly from
	 * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only on a first creation that did not come from a notification; consumed
	 * once, by onServiceConnected or updateRecyclerAdapter, whichever first finds both a playlist
	 * and a service, to start track 0.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Set true when the framework asks for a retained instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null when the menu has not been built or the refresh action was
	 * removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * expand the item later; saved as "StartProgressWhenActionReady".
	 */
	private boolean progressItemVisible;
	/**
	 * Keeps the refresh item in the menu; set true whenever the playlist can be expanded by the
	 * manager.
	 */
	private boolean needRefreshAction;
	/**
	 * The list shown; when the service already holds an equal playlist, this field is switched to
	 * the service's instance so both share the current index and playback state.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheHandle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * -1 until onCreate looks it up; used to name the app in share text when no track text is
	 * available.
	 */
	int appNameResId = -1;
    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * answer; -1 in either means nothing is pending, and each permission path resets both when it
     * finishes or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; set back to -1
	 * once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB white at alpha 0xdf (223 of 255) until applyToolbarColors replaces it with a theme or
	 * swatch color.
	 */
	private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound turns true in the connection callback; serviceBinding is set as bindService is
     * called, so onStart will not bind a second time while a bind is in flight and onStop knows it
     * must unbind.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheBound = false;
	/**
	 * Handles the player binding: adopts or seeds the service's playlist, then consumes any
	 * pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands over the service through serviceRef; the result is checked for null
			// before use below.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Must run after audioService is set, since refreshPlaybackUi does nothing without it.
			refreshPlaybackUi();
			// A service already paused on this playlist makes the time text blink, the same as a
			// Paused broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A service with no tracks is given this playlist but told not to start on its
				// own.
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else 
				{
					// When the service already plays an equal playlist, its copy replaces ours in
					// this field and in the adapter, so row states follow the live index.
					if (playlist.isSamePlaylist(p))
					{
						// our playlist is the same as the service's playlist
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null)
							a.setPlaylist(p);
					}
				}
				// An explicit track request wins and also clears autoPlayOnLoad, so track 0 is not
				// started after it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad)
				{
					// Track 0 starts only if the service is stopped, or paused on a different
					// playlist; a fresh launch does not interrupt playback already running on this
					// playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}};
		
	/**
	 * Moves the playlist to index, hands it to the service and sends the service's play action for
	 * that row. Nothing is sent when the adapter has no item there or the service is not connected
	 * yet, though the current index still moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem track = a != null ? (AudioItem)a.getItem(index) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// The action name and class come from the service instance, so the intent targets the
			// same service that is bound.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
			startService(i);
			// Dropping the cached title view makes the next refreshPlaybackUi call, which sets the
			// title only while this reference is null, show the new now-playing text.
			trackTitleView = null;
			// Binds with the same intent when no binding exists yet; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else 
				refreshPlaybackUi();
		}
	}
		
	/**
	 * On connect, points the cache service at its working file and preloads this screen's cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio249329_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheHandle is dropped along with the binding.
			cacheHandle = null;
		}};
		
	private boolean blinkShowing = false;
	/**
	 * Each tick flips the time view's visibility: starting from blinkShowing false, the first tick
	 * hides it, the next shows it, and so on. Code that stops the blinker also forces the view
	 * visible, since it may stop on a hidden tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
		{
			TextView view = timeCurrentView;
			if (view != null)
			{
				view.setVisibility(blinkShowing ? View.VISIBLE : View.INVISIBLE);
				blinkShowing = !blinkShowing;
			}
		}});
		
	/**
	 * Created with the activity, on its main thread; dialog work from background callbacks is
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
    /**
     * Records the text first and then writes it to the view, looking the view up only when the
     * cached reference is null.
     */
    private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.PelriTix.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	/**
	 * Same lazy lookup as setTrackTitle, for the elapsed-time text.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(com.PelriTix.R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
    
	/**
	 * Maps a RingtoneManager type to its label for error toasts; only the three types
	 * setSoundAsType uses are accepted, anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(com.PelriTix.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(com.PelriTix.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = getString(com.PelriTix.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}
	
	/**
	 * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound after
	 * checks in this order: external storage mounted, playlist present, index valid, track not a
	 * live stream, and for ringtones a telephony-capable device. Each failed check shows its own
	 * toast and sends nothing.
	 */
	private void setSoundAsType(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						String toast = getString(com.PelriTix.R.string.unable_to_set_live_stream, getSoundTypeName(type));						
						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
					}
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, com.PelriTix.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
					else
					{
						// The service gets the item, the playlist folder and the type; its answer
						// comes back as a RINGTONE_SET or ERROR broadcast.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", track);
						i.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, com.PelriTix.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
            {
				Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else
		{
			String toast = getString(com.PelriTix.R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Passes the playlist through the manager's static slot, set before startService so the SAVE
	 * request finds it, and names the JSON file to write.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.PelriTix.Radio249329.PlaylistManager.action.SAVE", null, this, Radio249329_PlaylistManager.class);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249329_playlist.json");
		Radio249329_PlaylistManager.setLastPlaylist(playlist);
        startService(i);
	}
    
	/**
	 * Asks the manager to read the saved JSON playlist with the given maximum age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAgeMilliseconds)
	{
		Intent i = new Intent("com.PelriTix.Radio249329.PlaylistManager.action.LOAD", null, this, Radio249329_PlaylistManager.class);
		i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249329_playlist.json");
		i.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}
    
    /**
     * Rebuilds the playlist from the four resource arrays in the manager service. The expander
     * playlist placed in the static slot carries path, modes and owner class; the service fills
     * it, saves it to the JSON file and broadcasts PLAYLIST_EXPANDED. The refresh item spins until
     * that broadcast or an ERROR_EXPANDING status hides it.
     */
    private void loadPlaylistFromResources()
    {
        Intent i = new Intent("com.PelriTix.Radio249329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249329_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249329/radio_playlist_596408_412595_249329";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle carries over from the current playlist or service; repeat always restarts at
        // OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio249329_PlaylistManager.setLastPlaylist(expander.build());
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", com.PelriTix.R.array.Radio249329_track_files);
		i.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", com.PelriTix.R.array.Radio249329_track_titles);
		i.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.PelriTix.R.array.Radio249329_track_descriptions);
		i.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.PelriTix.R.array.Radio249329_track_types);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249329_playlist.json");
        i.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showProgressItem();
    }
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState and runs any pending auto-play.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
                    this,
					this,
					this,
					playlist,
					com.PelriTix.R.layout.audio_list_row_radio249329));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null)
		{
			// Row 0 when no position was ever saved.
			int scrollToIndex = p.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollToIndex);
		}
		if (playlist != null && audioService != null)
		{
			// Unlike onServiceConnected, here the requested track starts only when the service is
			// stopped or paused on another playlist; either way the request is consumed.
			if (autoPlayTrack >= 0)
			{
				Playlist p2 = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(p2);
				if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			}
			else if (autoPlayOnLoad)
			{
				Playlist p2 = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(p2);
				if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !samePlaylist))
                {
                    playTrack(0);
                }
			}
			// Cleared whenever playlist and service are both present, even when nothing was
			// started.
			autoPlayOnLoad = false;
		}
	}
	
	/**
	 * Reconciles cache entries with files on disk and with the playback state off the main thread,
	 * and redraws the list afterwards if anything changed. activity must be assigned before
	 * execute, as doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio249329 activity;
		
		@Override protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both preferences are read once per run, so a change during a run applies on the
				// next one.
				boolean autoCache = CachePreferences.isCacheEnabled();
				boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When another playlist is playing, AudioItem.empty() is the comparison target
					// for the current track in the checks below.
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Stops early once the task is cancelled; items already processed keep their
					// updates.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean same = item.isSameAs(currentTrack);
							CacheItem cacheItem;
							if (activity.audioCacheService.hasEntry(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded entry loses that flag when caching is off or its
								// file is gone; hasCachedFile checks the path the cache service
								// reports.
								if (cacheItem.downloaded)
								{
									if (!autoCache || !activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (autoCache && activity.hasCachedFile(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									updated = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued entries are queued again, but only
								// for downloadable tracks that are not live streams.
								if (autoQueue && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if (status == CacheItem.CacheState.PLAYING ||
										 status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingCurrentPlaylist || !same)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
							}
							// Runs whether or not the track had a cache entry: the service's
							// current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused; a stopped service leaves its mark alone.
							if (playingCurrentPlaylist && same)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							CacheItem cacheItem;
							if (activity.audioCacheService.hasEntry(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (!autoCache || !activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (autoCache && activity.hasCachedFile(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									updated = true;
								}
							}
						}
					}
				}			
			}
			// Boxed because the AsyncTask is used with raw types; onPostExecute unboxes it.
			return new Boolean(updated);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task or a run with no changes skips the redraw.
			if (!isCancelled() && ((Boolean)result).booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * False for no cache service, a null name or an empty name; otherwise true only if a file
	 * exists at the path the cache service builds from the name.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			   new File(audioCacheService.getFilePath(fileName)).exists();
	}
    
    /**
     * Applies the mode to the service and the local playlist, then persists it as REPEAT_MODE in
     * the shared "com.PelriTix.AudioActivity" preferences. commit writes synchronously. A null
     * or empty message applies the mode silently, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Applies the mode to our playlist and separately to the service's playlist, which can be a
	 * different object, then stores it as PLAYLIST_MODE in the shared preferences. A null or empty
	 * message skips the toast, which is how the options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist playlist = this.playlist;
		AudioService service = this.audioService;
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Builds and shows an OK/Cancel dialog; onCancel runs when the dialog is dismissed by back or
	 * a touch outside.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onYes,
			DialogInterface.OnCancelListener onCancel)
	{
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onYes)
			.setNegativeButton(android.R.string.cancel, onYes)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
	
	/**
	 * Inflates the radio menu, pins share to the toolbar or removes it, and keeps the refresh item
	 * only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.PelriTix.R.menu.radio_list_options_menu, menu);
		// add the share menu item to the toolbar if enabled
        if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(com.PelriTix.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.PelriTix.R.drawable.ic_share_black_24dp);
				}
			}
		}
        else
            menu.removeItem(com.PelriTix.R.id.share);
		// The refresh item reference is captured here because showProgressItem and
		// hideProgressItem work through it; a progress request made earlier is honoured now.
		if (needRefreshAction)
        {
			refreshMenuItem = menu.findItem(com.PelriTix.R.id.refresh);
            if (progressItemVisible)
                showProgressItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.PelriTix.R.id.refresh);
        }
		// The false argument is passed through to the base class's own menu setup.
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the last one rather than queuing
	 * behind it; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{	
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
    
    /**
     * Stores, in the activity's private preferences, the first fully visible row plus the
     * playlist's playback state and current index. findFirstCompletelyVisibleItemPosition gives -1
     * when no row is fully visible, which is saved as 0.
     */
    private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences playerState = getPreferences(Context.MODE_PRIVATE);
			if (playerState != null)
			{
				SharedPreferences.Editor e = playerState.edit();
				if (e != null)
				{
					e.putInt("listIndex", index);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}
    
    /**
     * True only when both objects exist and the service holds a playlist equal to ours; most UI
     * updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());			
	}
    
    /**
     * Reads shuffle from our playlist first, then from the service, and falls back to SEQUENTIAL.
     */
    private final Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return mode;
	}
    
    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences used for list position.
     */
    private final SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			"com.PelriTix.AudioActivity",
			Context.MODE_PRIVATE);
	}
    
    /**
     * Expands the refresh item's action view when the item exists; otherwise only the flag is set.
     * Example: called from onCreate before the menu is built, refreshMenuItem is null, so
     * progressItemVisible becomes true and onCreateOptionsMenu expands the item later.
     */
    private void showProgressItem()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		// remember to show the progress once the menu item exists
		progressItemVisible = refreshMenuItem == null;
	}
    
    /**
     * Collapses the item if present and always clears the deferred request.
     */
    private void hideProgressItem()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressItemVisible = false;
	}
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so playback of another playlist does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
            {
				String state = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name a PlaybackState; Enum.valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Stopped:
		                // The seek bar reference is fetched here if startup or onStop left it
		                // null.
		                if (seekBar == null)
		                    seekBar = (SeekBar)findViewById(com.PelriTix.R.id.seekbar);
		                if (seekBar != null)
		                    seekBar.setProgress(0);
		                setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blinker can leave the time hidden mid-blink, so it is
                        // forced visible; this happens only when the time view has already been
                        // looked up.
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null)
		                    if (!statusText.equals(getString(com.PelriTix.R.string.no_track)))
		                        setTrackTitle("");
                        break;
                    case Preparing:
                        // While the stream prepares, the now-playing text and the pause button
                        // show and the time reads 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also starts the once-a-second position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // A paused track shows the play button and a blinking time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Row appearance depends on playback state, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
			{
				// SEEK_POSITION defaults to 0 when absent; the time text updates even without a
				// seek bar.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string. Non-empty text while the service is
				// stopped becomes an empty title unless the title already reads no_track; for
				// example "Song" arriving after a stop, with the title still "Song", yields "".
				String s = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0)
					s = getString(com.PelriTix.R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(com.PelriTix.R.string.no_track)))
                        s = "";
				setTrackTitle(s);
			}
            else if ("com.PelriTix.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				String error = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Hands newPlaylist to the service, first aligning its current index and playback state with
	 * the service. If the service holds a playlist that neither matches ours nor equals
	 * newPlaylist, nothing is handed over; nothing happens at all without a service or a new
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service playlist's own index is used only when its item is the service's
					// current item; otherwise the current item is looked up in newPlaylist, first
					// as an item and then by uri. Example: service at index 4 with item 4 current
					// gives 4; a current item found only by uri at row 2 gives 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// make sure the same track is the current
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							trackIndex = newPlaylist.indexOf(current);
							// compare uris if we didn't get an exact match
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(current.uri);
						}
						else
							trackIndex = -1;
					}
					// -1 or an index past the end leaves newPlaylist's index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes over the service's playback state even when its index was
				// not changed.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Applies results from the playlist manager service: a loaded or expanded list replaces ours
	 * and is synced to the player, and a missing saved list triggers expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the old
				// list; a service with no playlist also counts as same.
				boolean samePlaylist = audioService != null &&
									   (audioService.getPlaylist() == null ||
									    audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat resets to OFF on every load, while shuffle is read from the old playlist
                // before it is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio249329_PlaylistManager.getLastPlaylist();
				if (p != null)
				{
					playlist = p;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
					// The loaded list is written back to the same JSON file.
					savePlaylist();
                    
                    // When samePlaylist holds, the list is handed to the service again, so the
                    // service holds this instance even if syncServicePlaylist returned early.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }                  
                                        
					refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
				}
			}
			else if ("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list was found, so the list is rebuilt from resources.
				loadPlaylistFromResources();
			}
			else if ("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null &&
									   (audioService.getPlaylist() == null ||
									    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio249329_PlaylistManager.getLastPlaylist();
				if (p != null)
				{
					playlist = p;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}
                hideProgressItem();
				return;
			}
			else if ("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
				return;
            }
            else if ("com.PelriTix.Radio249329.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS carries a PlaylistStatus name; only ERROR_EXPANDING affects the UI, by
				// stopping the progress indicator.
				String error = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgressItem();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
			}
		}
	}
	
	/**
	 * Non-null exactly while registered: onStart creates and registers each one, onStop
	 * unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Binds to the player once, guarded by both flags, registers the three local receivers and
	 * refreshes the controls; refreshPlaybackUi does nothing until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent i = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
			IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
			filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
			filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249329.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
        refreshPlaybackUi();
	}
    
    /**
     * Brings the controls in line with the service when it plays this playlist: title, elapsed
     * time, polling and buttons. Without a current track only the time is reset to 0:00.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null)
		{
			if (isPlayingCurrentPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					// The title is set only when the cached view reference is null, as on first
					// use or after playTrack or onStop clears it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
					// A position of -1 shows as 0:00.
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
                    else
						setTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            // Starts progressRunnable one second later; it keeps reposting itself
                            // while the service plays.
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
				}
				else 
					setTimeText("0:00");
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }
	
    /**
     * True for any non-null value that differs from lastBad7Html; null gives false.
     */
    private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBad7Html);
	}
    
    /**
     * A requested playing state counts only when the service plays this playlist; then the pause
     * button shows and play hides, otherwise the reverse. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing ? isPlayingCurrentPlaylist() : false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.PelriTix.R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.PelriTix.R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Builds the listening_to text for one track: the title, then album, artist and year in
	 * parentheses when present, then the uri when the item is shareable. Example: title T, album
	 * A, artist R, year Y gives "T (A, R, Y)"; title T with only year Y gives "T (Y)"; no title
	 * gives just the uri, or an empty string, inside listening_to.
	 */
	private String buildShareText(AudioItem item)
	{
        String text = "";
		if (item != null)
        {
			// include track and artist if these are present
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = item.album; // ok if null
				String trackArtist = item.artist; // ok if null
				String trackYear = item.year; // ok if null
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				String trackOnly;
				if (!hasAlbum && !hasArtist && !hasYear)
					trackOnly = trackTitle;
				else
				{
					trackOnly = trackTitle + " (";
					if (hasAlbum)
					{
						trackOnly += trackAlbum;
						if (hasArtist)
							trackOnly += ", " + trackArtist;
						if (hasYear)
							trackOnly = trackOnly + ", " + trackYear;
					}
					else if (hasArtist)
					{
						trackOnly += trackArtist;
						if (hasYear)
							trackOnly = trackOnly + ", " + trackYear;
					}
					else if (hasYear)
						trackOnly += trackYear;
					trackOnly += ")";
				}
				text = trackOnly;
				// include uri if present
                if (item.isShareable())
                {
                    // trackOnly always contains the non-empty title here, so a space always
                    // separates it from the uri.
                    if (trackOnly.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
			}
			else
			{
				// no track, only the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
			}
		}
		return getString(com.PelriTix.R.string.listening_to, text);
	}
    
	/**
	 * Clears the pending request at once, then on the main thread closes the progress dialog,
	 * fills the trackInfo fields from the item and stream info, and shows dialog 2. A null or
	 * empty StreamInfo gives just the item title and no stream section.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		resetTrackInfo(this);
        if (handler != null)
        {
            handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					if (info != null &&
						info != StreamInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						// Example: item title "Station" with song title "Tune" gives "Station",
						// two line breaks, then "Tune".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: online or offline by a non-zero status, current and unique
						// listeners, peak, maximum, and bitrate.
						trackInfoShoutcast =
                            getString(info.status != 0 ? com.PelriTix.R.string.metadata_status_online : com.PelriTix.R.string.metadata_status_offline) + nl +
                            getString(com.PelriTix.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(com.PelriTix.R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(com.PelriTix.R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(com.PelriTix.R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so dialog 2 hides those sections for
					// these results.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll reset and the showing flag are set before showDialog, because
					// onPrepareDialog returns early unless showingTrackInfo is true.
					applyTrackInfo(Radio249329.this);
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
        }
	}

	/** Clears the pending track info request. */
	static void resetTrackInfo(Radio249329 activity)
	{
		activity.pendingTask = null;
		activity.pendingItem = null;
	}

	/** A newly filled track info dialog starts at the top. */
	static void applyTrackInfo(Radio249329 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/** The track info dialog needs no preparation here; the helpers call this step. */
	static void prepareTrackInfoDialog(Radio249329 activity)
	{
	}
	
	/**
	 * Context menu switches; with these values only share and track info are offered, and the
	 * ringtone, notification and alarm branches in onContextItemSelected do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
		
	/**
	 * Polls the service once a second while it plays, moving the seek bar and elapsed time; a
	 * position of -1 shows as 0:00. It reposts itself on whichever view it used, so it ends by
	 * itself once playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}};
	
	/**
	 * Loads the ad into contentAdLayout once the base class signals the delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(
			this,
			(LinearLayout)findViewById(com.PelriTix.R.id.contentAdLayout));
	}
	
	/**
	 * Answers the storage permission request made by applySoundWithPermission, whose request code
	 * is the sound kind: 1 ringtone, 2 notification, 3 alarm. On a grant the track in
	 * pendingTrackIndex is applied; the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
        case 1:
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
	}
	
	/**
	 * Builds the screen in this order: controls, buttons, list, restored state, then the playlist
	 * source. The playlist step either starts a manager load, builds the list from resources at
	 * once, or waits for a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.PelriTix.R.string.Radio249329_activity_title);
		// The stub is replaced by the radio controls layout; with an inflated id of NO_ID the
		// inflated view keeps its own id.
		ViewStub inflater = (ViewStub)findViewById(com.PelriTix.R.id.music_controls);
		if (inflater != null)
		{
			inflater.setLayoutResource(com.PelriTix.R.layout.radio_controls);
			inflater.setInflatedId(View.NO_ID);
			View inflated = inflater.inflate();
			if (inflated == null)
			{
				// If inflation yields nothing the stub is hidden.
				inflater.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.PelriTix.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.PelriTix.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(com.PelriTix.R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(com.PelriTix.R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);
		
		// True when the dialog was showing or a fetch was pending at save time; either one makes
		// the playlist load pass a maximum age of 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// These three flags restore the refresh item and its spinner before the menu is
			// rebuilt.
			progressItemVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		{
			Intent i = getIntent();
			boolean dontPlay = false;
			if (i != null)
			{
				autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
				dontPlay = i.getBooleanExtra("fromNotification", false);
			}
			// Auto-play of track 0 is armed only on a first creation not launched from a
			// notification, while the AutoPlayTrack extra is read on every creation.
			autoPlayOnLoad = savedInstanceState == null && !dontPlay;
			
			// When the manager is idle, the resource arrays decide the source: expandable types go
			// through the manager, anything else is built here and shown at once.
			if (!Radio249329_PlaylistManager.isLoading(this))
			{
				playlistExpandable = Playlist.isExpandable(this,
						com.PelriTix.R.array.Radio249329_track_types,
						com.PelriTix.R.array.Radio249329_track_files);
				if (playlistExpandable)
                {
					needRefreshAction = true;
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; with the info dialog showing
					// or a fetch pending the age passed is 0.
					long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
					loadPlaylistFromFile(maxAgeMillis);
                }
				else // playlist is static
				{
					// The static path builds the playlist synchronously from the four arrays, so
					// the list appears without any broadcast.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.path = "Radio249329/radio_playlist_596408_412595_249329";
					Playlist.PlaylistExpander expander2 = expander.fromResources(this,
							com.PelriTix.R.array.Radio249329_track_files,
							com.PelriTix.R.array.Radio249329_track_titles,
							com.PelriTix.R.array.Radio249329_track_descriptions,
							com.PelriTix.R.array.Radio249329_track_types);
                    expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    expander2.shuffleMode = getPlaylistMode();
					expander2.repeatMode = Playlist.RepeatMode.OFF;
					expander2.ownerClassName = getClass().getName();
					playlist = expander2.build();
					updateRecyclerAdapter();
				}
			}
			else
			{
				// playlist manager is loading...
				if (savedInstanceState == null)
                {
					needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
							com.PelriTix.R.array.Radio249329_track_types,
							com.PelriTix.R.array.Radio249329_track_files);
                }
				// While the manager is expanding, the refresh spinner is shown now or deferred
				// until the menu exists.
				if (Radio249329_PlaylistManager.isExpanding(this))
					showProgressItem();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(
			this,
			(LinearLayout)findViewById(com.PelriTix.R.id.contentAdLayout));
		
		// get the current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
        // -1 asks for the toolbar theme's colors.
        applyToolbarColors(-1);
	}
	
	/**
	 * Marks the instance as retained for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// set a flag indicating the instance is retained:
		retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}
	
	/**
	 * Creates the two managed dialogs: 2 shows track info in an inflated layout kept in
	 * trackInfoView for onPrepareDialog, and 3 is an indeterminate progress dialog shown while the
	 * info is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		switch (id)
		{
			case 2:
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView = i.inflate(
                    com.PelriTix.R.layout.audio_track_info,
                    null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so the dialog is not reported as
							// showing when state is saved.
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}})
					.create();
                break;
            case 3:
			{
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(com.PelriTix.R.string.getting_track_info));
                p.setIndeterminate(true);
				p.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a fetch exists: it cancels the task, forgets
						// it and the item, and removes dialog 3 so the next request builds it
						// afresh.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}});
				d = p;
			}
            break;
			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}
	
	/**
	 * Fills dialog 2 from the trackInfo fields each time it is shown, or starts the fetch that
	 * dialog 3 waits on.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Nothing is filled unless the dialog is marked as showing and its layout exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView titleText = (TextView)trackInfoView.findViewById(com.PelriTix.R.id.title_text);
				if (titleText != null)
				{
					// A missing title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(com.PelriTix.R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(com.PelriTix.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.PelriTix.R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(com.PelriTix.R.id.artist_text);
				// Each section (artist, album, year, stream, description) shows heading, divider
				// and text only when its value is non-empty, and is hidden as a whole otherwise.
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.PelriTix.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.PelriTix.R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(com.PelriTix.R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.PelriTix.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.PelriTix.R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(com.PelriTix.R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.PelriTix.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.PelriTix.R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(com.PelriTix.R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.PelriTix.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.PelriTix.R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(com.PelriTix.R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
					}
					else
						return;
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
					// The scroll position is reapplied only when a description is present and its
					// view exists.
					return;
				}
				// Scrolling is posted so it runs after the dialog has laid out the new text.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.PelriTix.R.id.scrollview);
				if (scrollView != null)
					scrollView.post(new Runnable()
					{
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}});
                break;
			case 3:
			{
				// Starts the fetch for pendingItem. Live streams go to StreamInfoTask2 when
				// hasNewHtml accepts their uri and otherwise straight to showTrackInfo with empty
				// info; assets are read from the app's assets; anything else goes to
				// StreamInfoTask. Each task reports through a listener or callback bound to this
				// activity and the item.
				final AudioItem infoItem = pendingItem;
				if (infoItem != null)
				{
					if (infoItem.type.isLiveStream())
					{
						if (hasNewHtml(infoItem.uri))
						{
							// get HTML metadata and description
							pendingItem = infoItem;
							StreamInfoTask2 task = new StreamInfoTask2(new Radio249329TrackListener(this, infoItem));
							pendingTask = task;
							task.execute(new String[] { infoItem.uri });
						}
						else
							showTrackInfo(infoItem, StreamInfo.empty());
						return;
					}
					pendingItem = infoItem;
					TrackInfoCallback doneCallback = new Radio249329TrackInfoCallback(this, infoItem);
					if (infoItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(doneCallback);
						pendingTask = task;
						try
						{
							String uri = infoItem.uri;
							String folder = playlist.folder;
							// The asset path is folder/uri when the playlist has a folder, else
							// the bare uri; for folder "f" and uri "t.mp3" it is "f/t.mp3".
							String getFromUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(getFromUri) });
						}
						catch (IOException ioe)
						{
							// An asset that cannot be opened clears the pending state and shows
							// the dialog with empty info, posted so it runs after the progress
							// dialog is up.
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(infoItem, StreamInfo.empty());
									}
								});
							}
						}
						return;
					}
					StreamInfoTask task = new StreamInfoTask(doneCallback);
					pendingTask = task;
					task.execute(new String[] { infoItem.uri });
					return;
				}
				// Without a pending item, the progress dialog is removed from a posted runnable,
				// after it has been shown, and a toast says the track info could not be got.
				if (handler != null)
				{
					handler.post(new Radio249329ErrorRunnable(this));
				}
			}
				break;
		}
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task, stops
	 * blinking, unbinds the player and unregisters all three receivers, so these receivers get no
	 * broadcasts while the screen is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Radio249329_PlaylistManager.isSaving(this))
                savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinker != null)
			blinker.stop();
		// serviceBinding covers a bind whose connection callback has not arrived yet; both flags
		// reset so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// clear visual references
		trackTitleView = null;
		seekBar = null;
		// hide progress icon
		hideProgressItem();
	}
	
	/**
	 * Keeps the pending item, the track-info contents and scroll, the menu flags and the status
	 * text, all of which onCreate reads back; the scroll is captured only while the dialog is
	 * open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(com.PelriTix.R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressItemVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Cancels any running info fetch and drops the item and service references before the base
	 * teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Stores the list position and playback state on every pause, so a later updateRecyclerAdapter
	 * can scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * On return to a stopped screen with an expandable playlist, reloads by the manager's last
	 * status: EXPANDED re-expands from resources, SAVED reads the file with a one-day limit, and
	 * other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus result = Radio249329_PlaylistManager.getStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
			}
		}
	}
    
	/**
	 * Dispatches the control views. Play hands our playlist to the service and starts its current
	 * index; pause and stop send the service's own actions; previous and next go through the
	 * service only when it plays this playlist, otherwise they move our index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
        if (view.getId() == com.PelriTix.R.id.play)
		{
			if (audioService != null)
			{
				Playlist p = playlist;
				audioService.setPlaylist(p);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is asked to start at index 0.
				i.putExtra("com.PelriTix.extra.TRACK_INDEX", p != null ? p.getCurrentIndex() : 0);
				i.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
				startService(i);
				
		        getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (view.getId() == com.PelriTix.R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (view.getId() == com.PelriTix.R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
        else if (view.getId() == com.PelriTix.R.id.prev)
		{
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
			else if (playlist != null)
            {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
            }
			else
            {
				Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
        else if (view.getId() == com.PelriTix.R.id.next)
		{
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
			else if (playlist != null)
            {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
            }
			else
            {
				Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (view.getId() == com.PelriTix.R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(com.PelriTix.R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(com.PelriTix.R.string.audio_shuffle_is_off));
			}
		}
		else if (view.getId() == com.PelriTix.R.id.indicator_repeat)
		{
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(com.PelriTix.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(com.PelriTix.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(com.PelriTix.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Handles the toolbar menu; any item left with result false also goes to the base class, which
	 * includes the shuffle items and, when there is no playlist, the repeat items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        boolean result = false;
        switch (id)
		{
            case com.PelriTix.R.id.refresh:
			{
				// The list position is saved before the reload so updateRecyclerAdapter can scroll
				// back to it.
				savePlaybackState();
				// reload playlist from resources
				loadPlaylistFromResources();
				
			    getEventName();
				getActivityTitleForAnalytics();
				result = true;
			}
            break;
            case com.PelriTix.R.id.goto_current_track:
                Toast.makeText(this, com.PelriTix.R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case com.PelriTix.R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				result = true;
				break;
			case com.PelriTix.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.PelriTix.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.PelriTix.R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case com.PelriTix.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case com.PelriTix.R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case com.PelriTix.R.id.share:
                {
                    String text = "";
                    // With a current track the text comes from the service's now-playing text,
                    // skipped when it equals no_track, plus the shareable uri; otherwise from our
                    // playlist's current item. Empty text falls back to listening to the app name.
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.PelriTix.R.string.no_track)))
                            text = getString(com.PelriTix.R.string.listening_to, trackTitle);
                        AudioItem currentTrack = audioService.getCurrentItem();
                        // include uri if present
                        if (currentTrack != null && currentTrack.isShareable())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text = text + currentTrack.uri;
                        }
                    }
                    else
                    {
                        Playlist playlist = this.playlist;
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                            text = buildShareText(playlist.getCurrentItem());
                    }
                    if (text.length() == 0)
                        text = getString(com.PelriTix.R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
                    // text.
                    Intent intent = new Intent(Intent.ACTION_SEND);  
                    intent.setType("text/plain");  
                    intent.putExtra(Intent.EXTRA_TEXT, text);  
                    startActivity(intent);
                    result = true;
                }
				break;
			default:
				break;
		}
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
	}
	
	/**
	 * A swatch color of -1 leaves the controls background alone; the text color is always passed
	 * on, where -1 again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(com.PelriTix.R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}
    
	/**
	 * Chooses the control text color, from the toolbar theme's primary color when textColor is -1
	 * and a theme is set, or from the argument otherwise, then tints play, pause and stop and
	 * colors the title and time text with it.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, com.PelriTix.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themeWrapper = ThemeUtils.getThemedContext(this, toolbarTheme);
				this.textColor = ThemeUtils.getPrimaryColor(themeWrapper);
			}
		}
		else
			this.textColor = textColor;
		this.iconColor = this.textColor;
		// iconColor follows textColor unless the toolbar theme supplies a text color for it.
		int toolbarTheme = ThemeUtils.getThemeResId(this, com.PelriTix.R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themeWrapper = ThemeUtils.getThemedContext(this, toolbarTheme);
			this.iconColor = ThemeUtils.getTextColor(themeWrapper, this.textColor);
		}
		ImageView ibutton = (ImageView)findViewById(com.PelriTix.R.id.play);
		if (ibutton != null)
			ibutton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ibutton = (ImageView)findViewById(com.PelriTix.R.id.pause);
		if (ibutton != null)
			ibutton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(com.PelriTix.R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.textColor);
		tv = (TextView)findViewById(com.PelriTix.R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.textColor);
		ImageView ibutton2 = (ImageView)findViewById(com.PelriTix.R.id.stop);
		if (ibutton2 != null)
			ibutton2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(com.PelriTix.R.layout.audio_main);
	}
	
	/**
	 * Reachability of the parent screen is decided by the shared static helper.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
    @Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.PelriTix.R.string.Radio249329_activity_title);
	}
	
	/**
	 * Gives "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity classes come from the activity_000_classes string array.
		return getResources().getStringArray(com.PelriTix.R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other row starts playing through playTrack.
		if (position < 0)
			return;
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id is the
	 * row position, which onContextItemSelected reads back. Only valid rows get a menu; the info
	 * entry needs a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = (AudioItem)playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, com.PelriTix.R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(com.PelriTix.R.string.audio_context_menu_title);
			if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
					menu.add(
						1,
						position,
						0,
						com.PelriTix.R.string.audio_context_menu_ringtone);
                }
            }
			if (notificationEnabled)
			{
				menu.add(
					2,
					position,
					0,
					com.PelriTix.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(
					3,
					position,
					0,
					com.PelriTix.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(
					4,
					position,
					0,
					com.PelriTix.R.string.audio_context_menu_share);
			}
		}
	}
        
    /**
     * First step for sound actions when settings cannot be written: remembers the request, then
     * asks the user to open the system screen that lets this app change settings. The result
     * returns to onActivityResult under request code 50; cancel or the negative button clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
    {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        
        String msg = getString(com.PelriTix.R.string.write_settings_permission_request);
        showConfirmDialog(
            msg,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // request the permission
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.PelriTix"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }},
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }});
        return;
    }
    
    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is granted before setSoundAsType runs. If
     * not, it shows a rationale dialog when the platform asks for one or requests directly, using
     * the sound kind as request code so onRequestPermissionsResult knows which sound to set. If
     * already granted, it applies the sound now and clears the pending pair.
     */
    private void applySoundWithPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        
		if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(com.PelriTix.R.string.file_save_permission_request);
				showConfirmDialog(
					msg,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// request the permission
									ActivityCompat.requestPermissions(Radio249329.this,
											new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
							}
						}},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}});
			} 
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(Radio249329.this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			// the permission needed to set the ringtone has already been granted, so apply it now
			switch (ringtoneType)
			{
                // 1, 2 and 3 map to ringtone, notification and alarm, the same numbering as the
                // menu groups and permission request codes.
                case 1:
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
			pendingRingtoneType = -1;
            pendingTrackIndex = -1;
		}
    }
    
    /**
     * Returning from the settings screen: if writing settings is now allowed and a request is
     * pending, continue to the storage permission step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    applySoundWithPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
        
    /**
     * The runtime write-settings permission exists only from Android M (API 23); earlier versions
     * report true.
     */
    private boolean canWriteSettings()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;
			
		return result;
	}
    
    /**
     * A device counts as telephony-capable unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

	/**
	 * Handles context menu picks: the item id is the row position and the group id the action. An
	 * id of -1 and unknown groups go to the base class; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
			{
				// Each sound action checks its switch, then goes straight to the storage step if
				// settings can be written, or through the settings request first.
				if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(1, trackIndex);
                    }
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
			}
			break;		
			case 2:
			{
				if (notificationEnabled)
				{
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(2, trackIndex);
                    }
                    else
                        requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;		
			case 3:
			{
				if (alarmEnabled)
				{
				    if (canWriteSettings())
                    {
                        applySoundWithPermission(3, trackIndex);
                    }
                    else
                        requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;		
			case 4:
			{
				if (shareEnabled)
				{
                    Intent shareIntent = null;
					// Shares the picked row's text, falling back to listening to the app name; a
					// missing playlist or item shows an error toast instead.
					if (playlist != null)
					{
						AudioItem item2 = (AudioItem)playlist.getItem(trackIndex);
						if (item2 != null)
                        {
                            String text = buildShareText(item2);
							if (text.length() == 0)
								text = getString(com.PelriTix.R.string.listening_to, AppUtils.getAppName(Radio249329.this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);  
							shareIntent.setType("text/plain");  
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);  
                        }
                        else
                        {
                            Toast.makeText(Radio249329.this, com.PelriTix.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
                        Toast.makeText(Radio249329.this, com.PelriTix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);						
					}
				}
			}
			break;		
            case 6: // track info
            {
				if (playlist != null)
				{
					AudioItem item2 = (AudioItem)playlist.getItem(trackIndex);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						// The info request is stored in pendingItem and dialog 3 is shown;
						// onPrepareDialog starts the actual fetch.
						pendingItem = item2;
						showDialog(3);
					}
				}
            }
            break;
            case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem item2 = (AudioItem)playlist.getItem(trackIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Downloads the track and plays it when done: a PLAY intent for the player
						// carries row, player type, playlist id, manager prefix, title and a
						// pending intent that reloads the playlist JSON, and is itself wrapped in
						// a pending intent keyed by a fresh notification id.
						int notificationId = IdGenerator.next();
						Playlist p = playlist;
						String title = item2.title;
						
                        // create an intent that starts the AudioService
						Intent playerIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
						
                        // track index (start at)
						playerIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
						
                        // player type
						playerIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
						
                        // playlist ID
						if (p != null)
							playerIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", p.id);
						
                        // playlist manager prefix
						playerIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249329_PlaylistManager.getPrefix());
						
                        // track title
						if (title != null && !title.isEmpty())
							playerIntent.putExtra("com.PelriTix.extra.TITLE", title);
						
                        // create a pending intent that loads the playlist
						Intent loadIntent = Radio249329_PlaylistManager.createLoadIntent(this, "Radio249329_playlist.json");
						// Request codes come from IdGenerator.next(); PendingIntent.getService
						// treats intents with different request codes as separate pending intents.
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						
                        // add the pending intent to the player intent
						playerIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						// make a pending intent that starts the audio service
						PendingIntent pendingPlayIntent = PendingIntent.getService(
							this,
							notificationId,
							playerIntent,
							0);
						
						// pass the pending play intent to the cache service
						if (pendingPlayIntent != null)
						{
							// The bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts the cache service.
							if (audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent i = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.PelriTix.extra.FROM_URI", item2.uri);
								i.putExtra("com.PelriTix.extra.AUTOPLAY", true);
								i.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingPlayIntent);
		                        startService(i);
							}
						}
						else
						{
                            Toast.makeText(this, com.PelriTix.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
						
		                getEventName();
						getActivityTitleForAnalytics();
					}
				}
            }
            break;
			case 12: // download
			{
				if (playlist != null)
				{
					AudioItem item2 = (AudioItem)playlist.getItem(trackIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Plain download: queued on the bound cache service, or sent as a DOWNLOAD
						// intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							 audioCacheService.queueDownload(item2.uri);
						}
						else
						{
		                    Intent i = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.PelriTix.extra.FROM_URI", item2.uri);
							i.putExtra("com.PelriTix.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
			}
			break;
            case 13: // cancel download
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item2 = (AudioItem)playlist.getItem(trackIndex);
					if (item2 != null)
					{
						audioCacheService.cancelDownload(item2.uri);
					}
				}
			}
			break;
            case 14: // play
            case 15: // play
			{
				playTrack(trackIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
            case 16: // pause
			{
				// Pause and stop apply only to the row that is current in the playlist the service
				// is playing.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
			}
			break;
            case 17: // stop
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
			}
			break;
            case 18: // clear
			{
				if (audioService != null && playlist != null)
				{
					// Clears a row's saved progress: for the current row of the playing playlist
					// the service position is reset too, and when the cache service is bound the
					// row's cache progress goes to 0; the list redraws if anything changed.
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated)
					{
				        RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
			}
			break;
            case 19: // delete download
			{
				if (playlist != null)
				{
					AudioItem item2 = (AudioItem)playlist.getItem(trackIndex);
					if (item2 != null)
					{
						// Deletion goes to the bound cache service or, without a binding, to a
						// DELETE intent.
						if (audioCacheService != null)
						{
							 audioCacheService.delete(item2.uri);
						}
						else
						{
		                    Intent i = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.PelriTix.extra.FROM_URI", item2.uri);
							startService(i);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
}
