/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback in a bound
 * AudioService. onCreate either builds the playlist straight from resource arrays or asks the
 * Radio249352_PlaylistManager service to load or expand it. The finished list arrives by local
 * broadcast through a static shared slot. onStart binds the player service and registers three
 * local receivers, and onStop undoes both and saves the playlist. Button, row and menu actions
 * become intents started on AudioService, whose state broadcasts drive buttons, title, time and
 * rows. Row context menus lead into track-info dialogs fed by background lookups, sharing, and
 * setting a track as a system sound after write-settings and storage permissions.
 */
package com.PelriTix;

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
import android.content.res.AssetManager;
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
 * Serves as click listener for the player buttons and as the PlaylistAdapter row-click and
 * row-menu listener. Most UI updates first check isPlaybackActive, so playback of another screen's
 * playlist never drives this screen's buttons, title or time.
 */
public class Radio249352 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * Showing DIALOG_GETTING_TRACK_INFO is what starts a lookup, because onPrepareDialog launches
	 * the task for trackInfoItem.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes are stored in pendingRequestCode, passed to requestPermissions and later mapped
	 * to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int PERMISSIONS_REQUEST_SET_AUDIO_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_AUDIO_NOTIFICATIONS = 2;
	private static final int PERMISSIONS_REQUEST_SET_AUDIO_ALARMS = 3;
	/**
	 * startActivityForResult code for the system write-settings screen; onActivityResult resumes
	 * the pending sound action only for this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu group ids
	private static final int GROUP_ID_RINGTONE = 1;
	/**
	 * Each context-menu item is added with one of these as its group and the row's track index as
	 * its item id, so onContextItemSelected reads the action from the group and the track from the
	 * item id.
	 */
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_QUEUE = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY_FROM_CACHE = 14;
	private static final int GROUP_ID_LISTEN = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESET = 18;
	private static final int GROUP_ID_DELETE_FROM_CACHE = 19;

	private static boolean enabled = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Shared by every instance; only consulted in isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not looked up yet; onCreate fills it, and the share fallbacks use it to name the
	 * app.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	// Request codes for runtime permissions in Android 6, Marshmallow.
	private int pendingRequestCode = -1;
	/**
	 * Remembers which sound action and track wait on the write-settings screen or the storage
	 * permission prompt. -1 means nothing is pending, and every outcome (grant, denial, cancel,
	 * other button) resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType sourceType = PlayerType.STREAM;

	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text put in the title view, kept even when the view is missing so it survives
	 * onSaveInstanceState. The Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh item should show its action view but the options menu is not built yet;
	 * onCreateOptionsMenu replays the request once the item exists.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the track list has to be expanded by the playlist manager instead of built in
	 * place; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Fresh, non-notification launches set this so track 0 plays once the service is ready;
	 * autoPlayTrack (from the launch intent, -1 for none) takes priority over it.
	 */
	private boolean shouldAutoPlay;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	private int autoPlayTrack = -1;
	private int controlColor = 0xdfffffff;
	private int controlTint = 0xdfffffff;
	/**
	 * serviceBound is set on connection; serviceBinding is set while a bindService is outstanding
	 * so onStart does not bind twice. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate both the context-menu entries and their handlers; with the values here only Track info
	 * and Share appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private boolean progressBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks
	 * touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared against an item's URI by isNewHtml; a live stream whose URI equals it skips the
	 * network lookup. Read and written from several threads, hence volatile.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the checks below allow for it
			// yielding null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null)
			{
				// If the service is already paused on this same playlist, the time display starts
				// blinking at once instead of waiting for the next state broadcast.
				if (isPlaybackActive())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressTicker != null)
						{
							progressTicker.start();
						}
					}
				}
			}

			// When the service already holds this list, its copy replaces the screen's so rows
			// show the service's current track and state. When the service has no list or an empty
			// one, it is handed the screen's list. A different non-empty service list is left
			// alone.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Auto-play only starts when it would not cut into other playback: the service is
				// stopped, or paused on a list other than this one. Example: paused on this list
				// gives false, so the paused track is not restarted.
				final boolean resumePlay = audioService.isStopped()
						|| audioService.isPaused() && !isPlaybackActive();
				// Both auto-play requests are cleared after one attempt, so a later rebind does
				// not start playback again.
				if (autoPlayTrack >= 0)
				{
					if (resumePlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					if (resumePlay)
					{
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			// The cache service is told its current file and asked to preload this screen's cache
			// file as soon as it connects.
			audioCacheService.preloadFile("Radio249352_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			playlistLoader = null;
		}

	};

	/**
	 * Each tick flips timeView between visible and invisible, so a paused position blinks. It is
	 * started on Paused and stopped on Playing, Stopped, Preparing and in onStop, which also
	 * forces the view visible again.
	 */
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeView != null)
				{
					timeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					progressBlinkVisible = !progressBlinkVisible;
				}
			}

		});

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends on pause or stop. A position of -1 means none is known and is
	 * shown as 0:00.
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
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService != null)
					{
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(this, 1000);
						}
					}
				}
				else
				{
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService != null)
					{
						if (audioService.isPlaying())
						{
							timeView.postDelayed(this, 1000);
						}
					}
				}
			}
		}

	};

	/**
	 * Builds the share text for an item as title, then album, artist and year in parentheses, then
	 * the URI when shareable. Example: "Song", "LP", "Band", "1999" gives "Song (LP, Band, 1999)";
	 * artist only gives "Song (Band)". With no title only the URI is used. The result is wrapped
	 * in the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;

				// The first present part opens the list and later ones are joined with ", ", so no
				// stray comma appears when album or artist is missing.
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";

					if (hasAlbum)
					{
						nowPlaying += album;

						if (hasArtist)
						{
							nowPlaying += ", ";
							nowPlaying += artist;
						}

						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else
					{
						if (hasArtist)
						{
							nowPlaying += artist;
							if (hasYear)
							{
								nowPlaying += ", ";
								nowPlaying += year;
							}
						}
						else if (hasYear)
						{
							nowPlaying += year;
						}
					}

					nowPlaying += ")";
				}

				if (item.isShareable())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					final String url = item.uri;
					nowPlaying += url;
				}
			}
			else
			{
				// An untitled item uses its URI alone and never gets a second URI appended.
				final String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device
		// has no phone radio.
		final boolean telephonyPresent = tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return telephonyPresent;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if no
	 * older than maxAge milliseconds. onCreate passes 0 when a track-info dialog or lookup was in
	 * progress, otherwise 86,400,000 (24 hours). The result comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent loadIntent = new Intent("com.PelriTix.Radio249352.PlaylistManager.action.LOAD",
				null,
				this, Radio249352_PlaylistManager.class);
		loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249352_playlist.json");
		loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called when expansion starts. Expands the refresh item's action view; if the menu is not
	 * built yet, startProgressWhenReady is set so onCreateOptionsMenu calls this again.
	 */
	private void stopRefreshAnimation()
	{
		boolean spin = true;
		if (refreshItem != null)
		{
			spin = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		startProgressWhenReady = spin;
	}

	/**
	 * Called when expansion ends or fails and in onStop: collapses the refresh action view and
	 * drops any pending request to show it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * True only when the bound service holds the same playlist as this screen.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateNowPlaying()
	{
		if (audioService != null)
		{
			if (isPlaybackActive())
			{
				if (audioService.hasCurrentTrack())
				{
					// The title is written only while titleView is null; playTrack and onStop
					// clear it, which is how a new track's title gets shown once.
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getPosition();
					setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

					if (audioService.isPlaying())
					{
						if (timeView != null)
						{
							// Removing before posting keeps a single one-second polling loop even
							// when this runs repeatedly.
							timeView.removeCallbacks(progressRunnable);
							timeView.postDelayed(progressRunnable, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the path the service gives for the name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The playlist is placed in the manager's static shared slot before the SAVE intent is
	 * started, because the service writes whatever that slot holds.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.PelriTix.Radio249352.PlaylistManager.action.SAVE", null, this,
				Radio249352_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249352_playlist.json");
		Radio249352_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts an empty playlist shell carrying folder path, shuffle, repeat and owner into the shared
	 * slot. The EXPAND intent names the four resource arrays the service fills it from and asks it
	 * to save afterwards. The result arrives as PLAYLIST_EXPANDED. The intent uses the application
	 * context.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.PelriTix.Radio249352.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio249352_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio249352/radio_playlist_596408_412595_249352";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio249352_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249352_track_files);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249352_track_titles);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio249352_track_descriptions);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249352_track_types);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249352_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		stopRefreshAnimation();
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		showTrackInfo(item, info, null);
	}

	/**
	 * Lookup callbacks end here. trackInfoTask and trackInfoItem are cleared first, so a later
	 * save no longer records a lookup in progress. The dialog switch is posted to the handler,
	 * which was created with the activity on the main thread. A file's tags, when given, fill
	 * artist, album and year.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags)
	{
		resetTrackInfo(this);

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						// removeDialog drops the managed progress dialog entirely, so it is not
						// restored if the activity is recreated later.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setTrackInfoFields(item, info, tags);

						refreshTrackInfo(Radio249352.this);
						// Must be set before showDialog, since onPrepareDialog fills the info
						// views only while showingTrackInfo is true.
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewHtml(item.uri);
					}
				});
		}

	}

	/**
	 * Forgets the lookup that has finished: its task and its track.
	 */
	static void resetTrackInfo(final Radio249352 owner)
	{
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
	}

	/**
	 * A new track's info is shown scrolled to the top.
	 */
	static void refreshTrackInfo(final Radio249352 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Nothing is left to prepare before the info dialog is shown; the step is named for the
	 * track-info helpers.
	 */
	static void updateTrackInfoState(final Radio249352 owner)
	{
	}

	/**
	 * Fills the dialog fields from the item and, when there is one, from stream info. Non-empty
	 * stream info adds its title below the item title after a blank line; for example "Radio" plus
	 * "Song" gives "Radio", an empty line, then "Song". It also adds five lines: status, current
	 * and unique listeners, peak, maximum and bitrate. Null or the empty StreamInfo (compared by
	 * reference) leaves just the item title. Artist, album and year come from a file's tags, and
	 * are blank without them.
	 */
	private void setTrackInfoFields(AudioItem item, StreamInfo streamInfo, TrackInfo tags)
	{
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			final String newLine = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + newLine + newLine + streamInfo.getSongTitle() : item.title;
			trackInfoShoutcast = "";
			trackInfoShoutcast += getString(streamInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			trackInfoShoutcast += newLine;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
					streamInfo.uniqueListeners);
			trackInfoShoutcast += newLine;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
			trackInfoShoutcast += newLine;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
			trackInfoShoutcast += newLine;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Play hands the service this playlist first so the track index refers to it; the index is the
	 * playlist's current one, or 0 with no playlist. Pause and stop need a bound service. Previous
	 * and next go through the service when it plays this list; otherwise they only move the local
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					final int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlaybackActive())
				{
					final Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaybackActive())
				{
					final Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode,
				// and the toast says which is now on.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode
				// reads as OFF, so a tap selects ONE_TRACK.
				final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK :
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int index)
	{
		// Negative indexes are ignored rather than passed to playTrack.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's menu only for a valid index. The header is the track title, or a generic
	 * title when the item is null, and only items with a track get Track info. Ringtone also needs
	 * telephony. Every entry carries the index as its item id.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				final AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasTelephony())
				{
					menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed)
				{
					menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed)
				{
					menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed)
				{
					menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		boolean handled = true;
		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no track index, so such items go to the superclass.
		if (itemId != -1)
		{
			Intent intent = null;
			final int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case GROUP_ID_RINGTONE :
					// Each sound action checks its flag again. With write-settings access it moves
					// on to the storage-permission step; without it, requestWriteSettings records
					// the action and track and shows the write-settings prompt first.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setAudioAsWithPermission(PERMISSIONS_REQUEST_SET_AUDIO_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_SET_AUDIO_RINGTONE, itemId);
						}
					}
					break;

				case GROUP_ID_NOTIFICATION :
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setAudioAsWithPermission(PERMISSIONS_REQUEST_SET_AUDIO_NOTIFICATIONS, itemId);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_SET_AUDIO_NOTIFICATIONS, itemId);
						}
					}
					break;

				case GROUP_ID_ALARM :
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setAudioAsWithPermission(PERMISSIONS_REQUEST_SET_AUDIO_ALARMS, itemId);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_SET_AUDIO_ALARMS, itemId);
						}
					}
					break;

				case GROUP_ID_SHARE :
					if (shareAllowed)
					{
						// messageId stays -1 unless an error toast is needed. A share intent is
						// started only when the item was found.
						int messageId = -1;
						if (playlist != null)
						{
							final AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								String nowPlaying = getNowPlayingText(item);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
											AppUtils.getAppName(this, appNameResId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								messageId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							messageId = R.string.error_no_playlist;
						}

						if (messageId != -1)
						{
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case GROUP_ID_PLAY_FROM_CACHE :
				case GROUP_ID_LISTEN :
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Downloadable, non-live items only. A PLAY intent with track index, player type
				// 3, playlist id, manager prefix, title and a pending playlist-load intent is
				// wrapped in a PendingIntent for the cache service to fire when the download is
				// ready. Each PendingIntent uses a fresh IdGenerator request code so earlier ones
				// are not reused.
				case GROUP_ID_QUEUE :
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							final int pendingId = IdGenerator.next();
							final Playlist queuePlaylist = playlist;
							final String title = item.title;
							final Intent onReadyIntent = new Intent("com.PelriTix.audio.action.PLAY", null,
									this, AudioService.class);
							onReadyIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", itemId);
							onReadyIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
							if (queuePlaylist != null)
							{
								onReadyIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", queuePlaylist.id);
							}

							onReadyIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
									Radio249352_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								onReadyIntent.putExtra("com.PelriTix.extra.TITLE", title);
							}

							final Intent listener = Radio249352_PlaylistManager.createLoadIntent(this,
									"Radio249352_playlist.json");
							onReadyIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), listener, 0));

							final PendingIntent onReadyPendingIntent = PendingIntent.getService(this, pendingId,
									onReadyIntent, 0);
							if (onReadyPendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// auto-play download goes as a DOWNLOAD intent through
								// startService.
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false, true, onReadyPendingIntent);
								}
								else
								{
									final Intent queueIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									queueIntent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
									queueIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
									queueIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", onReadyPendingIntent);
									startService(queueIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;

				case GROUP_ID_PAUSE :
					// Pause and stop act only on the row of the track the service is playing from
					// this playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case GROUP_ID_STOP :
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// For the service's current track the playback position is rewound and any cached
				// progress set to 0. For other tracks only cached progress is reset, which needs a
				// bound cache service. Rows are redrawn only if something changed.
				case GROUP_ID_RESET :
					if (audioService != null && playlist != null)
					{
						boolean updateList = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(itemId), 0);
							}

							updateList = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
							updateList = true;
						}

						if (updateList)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}

						}
					}
					break;

				case GROUP_ID_DELETE_FROM_CACHE :
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(item.uri);
							}
							else
							{
								final Intent deleteIntent = new Intent("com.PelriTix.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// A plain download with AUTOPLAY false, for downloadable non-live items only.
				case GROUP_ID_DOWNLOAD :
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(item.uri);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; there is no intent fallback.
				case GROUP_ID_CANCEL_DOWNLOAD :
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							final AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;

				case GROUP_ID_TRACK_INFO :
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							item.type.isLiveStream();
							// The lookup itself starts in onPrepareDialog for
							// DIALOG_GETTING_TRACK_INFO, which reads trackInfoItem.
							trackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				default :
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Stores the text even when no title view exists yet, so onSaveInstanceState can carry it. The
	 * view is looked up lazily and cached.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the row saved under listIndex by savePosition, or 0. Auto-play follows only while
	 * the service is bound; otherwise onServiceConnected handles it.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio249352);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					// A requested track plays when the service is stopped or paused on another
					// list; an active or same-list service is left alone. Example: autoPlayTrack 2
					// with the service stopped plays track 2, then autoPlayTrack becomes -1 and
					// shouldAutoPlay false.
					if (autoPlayTrack >= 0)
					{
						final Playlist servicePlaylist = audioService.getPlaylist();
						final boolean listsMatch = playlist.isSamePlaylist(servicePlaylist);
						if (!audioService.isStopped())
						{
							if (audioService.isPaused() && !listsMatch)
							{
								playTrack(autoPlayTrack);
							}
						}
						else
						{
							playTrack(autoPlayTrack);
						}

						autoPlayTrack = -1;
					}
					else if (!shouldAutoPlay)
					{
						// With no auto-play request, shouldAutoPlay is already false and nothing
						// else remains.
						return;
					}
					else
					{
						final Playlist servicePlaylist = audioService.getPlaylist();
						final boolean listsMatch = playlist.isSamePlaylist(servicePlaylist);
						if (!audioService.isStopped())
						{
							if (audioService.isPaused() && !listsMatch)
							{
								playTrack(0);
							}
						}
						else
						{
							playTrack(0);
						}
					}

					shouldAutoPlay = false;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249352_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Prefers the screen playlist's shuffle mode, then the service's, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * A parameter of -1 means no swatch colour: the primary colour of the toolbar theme is used
	 * when the theme sets one; otherwise controlColor keeps its value. The tint is the theme's
	 * text colour against that colour. Play, pause and stop icons get controlColor as an SRC_IN
	 * filter, and title and time texts take it too.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int attribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attribute != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribute));
				controlColor = toolbarColor;
			}
		}
		else
		{
			controlColor = toolbarColor;
		}

		controlTint = controlColor;
		int attribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attribute != 0)
		{
			controlTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribute), controlColor);
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(controlColor);
		}

		final TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(controlColor);
		}

		final ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Stores the first fully visible row (-1 when none is fully visible, saved as 0), plus the
	 * playback state name and current index. These go to the activity's own preferences, apart
	 * from the getPrefs file used for modes. commit writes synchronously before the screen pauses.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Back from the write-settings screen: with access now granted the pending action
			// continues to the storage-permission step; otherwise it is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setAudioAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249352_activity_title);
		// The control layout is inflated into its stub before the buttons are looked up, so
		// findViewById can find play, pause and stop.
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			final View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean displayedInterstitial = false;
		// Restores the track-info state. A saved trackInfoItem means a lookup was running, which
		// makes the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				displayedInterstitial = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh launch that did not come from a notification.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from its save (expanding if that
		// fails). Other lists are built in place from the four resource arrays and shown at once.
		// While the manager is busy the screen waits for its broadcast and only restores refresh
		// state.
		if (!Radio249352_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249352_track_types,
					R.array.Radio249352_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || displayedInterstitial)
						? 0 : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio249352/radio_playlist_596408_412595_249352";
				final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio249352_track_files,
						R.array.Radio249352_track_titles, R.array.Radio249352_track_descriptions,
						R.array.Radio249352_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio249352_track_types,
						R.array.Radio249352_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio249352_PlaylistManager.isExpanding(this))
			{
				stopRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}

		// Uses the theme colours until onToolbarSwatchReady supplies swatch colours.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			// The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
			// onSaveInstanceState to read the scroll offset. OK and cancel both clear
			// showingTrackInfo so a recreated activity does not reopen the dialog.
			case DIALOG_TRACK_INFO :
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(final DialogInterface dialog, final int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				return builder.create();

			case DIALOG_GETTING_TRACK_INFO :
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running lookup with interruption and
				// forgets its item. With no task running, the dialog is not removed here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dlgInterface)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}

					});

				return progressDialog;

			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown in the toolbar with its own icon when sharing is on, and
		// removed otherwise.
		if (showShareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list is expandable. A spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				stopRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

	}

	@Override
	protected void onDestroy()
	{
		// The lookup task is cancelled with interruption so its callback does not post to a
		// finished activity. Unbinding already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			// Shuffle items apply the mode but still fall through to the superclass, since handled
			// is false.
			case R.id.shuffle_mode_on :
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off :
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.share :
				String nowPlaying = "";
				// With a current track in the service, the text is the service's now-playing text
				// unless it equals the no_track string, plus the URI when the item is shareable.
				// Otherwise the playlist's current item is formatted. The app name is the last
				// fallback.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					final String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0)
					{
						if (!streamTitle.equals(getString(R.string.no_track)))
						{
							nowPlaying = getString(R.string.listening_to, streamTitle);
						}
					}

					final AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}

						nowPlaying += item2.uri;
					}
				}
				else if (playlist != null)
				{
					final int nowPlayingIndex = playlist.getCurrentIndex();
					if (nowPlayingIndex != -1)
					{
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;

			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position first, then asks the manager to expand the playlist again.
			case R.id.refresh :
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop :
				if (audioService != null)
				{
					final Intent intent2 = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				break;

			default :
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves scroll row, playback state and current track every time the screen leaves the
		// foreground.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section (artist, album, year, stream statistics, description) shows heading,
			// divider line and text when its value is non-empty and hides all three otherwise. An
			// empty title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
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

					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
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

					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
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

					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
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

					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new description is laid
							// out; only then can the saved offset be reached.
							scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
						}
					}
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

					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is queried through StreamInfoTask2 only when its URI differs
					// from lastBadHtml. Otherwise the info dialog opens straight away with empty
					// stream info.
					final boolean needUpdate = isNewHtml(item.uri);
					if (needUpdate)
					{
						trackInfoItem = item;
						final StreamInfoTask2 task = new StreamInfoTask2(new Radio249352TrackListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					final TrackInfoCallbackListener callbackListener = new TrackInfoCallbackListener(this, item);
					// Asset tracks are read through an AssetFileDescriptor; other tracks are
					// looked up by URI with StreamInfoTask.
					boolean useHeadRequest = item.isAsset();
					if (useHeadRequest)
					{
						final AssetInfoTask task = new AssetInfoTask(callbackListener);
						trackInfoTask = task;

						try
						{
							final AssetManager assets = getAssets();
							String filename = item.uri;
							final String rootDirectory = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset name: folder "radio"
							// and URI "a.mp3" open "radio/a.mp3".
							if (rootDirectory != null && !"".equals(rootDirectory))
							{
								filename = rootDirectory + "/" + filename;
							}

							final AssetFileDescriptor fd = assets.openFd(filename);
							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							// On a failed open the lookup state is cleared and the info dialog
							// still opens, posted so it runs after onPrepareDialog returns,
							// showing the item's own fields.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								final Runnable r = new TrackInfoErrorRunnable(this, item);
								handler.post(r);
							}
						}
					}
					else
					{
						final StreamInfoTask task = new StreamInfoTask(callbackListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no item to look up, for example after the state was cleared, the info
				// dialog opens with whatever fields remain.
				final Runnable r = new NoTrackInfoRunnable(this);
				handler.post(r);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_SET_AUDIO_RINGTONE :
				// The callback carries no track, so the index comes from pendingTrackIndex; only
				// the first grant result counts. Pending state is cleared afterwards for every
				// request code.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_SET_AUDIO_NOTIFICATIONS :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_SET_AUDIO_ALARMS :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on restart, from the manager's status: EXPANDED
		// triggers a new expansion, SAVED a load with a 24-hour limit. Other states change
		// nothing.
		if (playlistExpandable)
		{
			AdHelper.resume();
			final PlaylistStatus status = Radio249352_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// An item saved here means a lookup was running; onCreate then reloads with a max age of
		// 0.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing, and onPrepareDialog
		// scrolls back to it.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		sourceType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE so the service exists even if nothing is playing;
		// serviceBinding stops a second bind until onStop clears both flags.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				final Intent playerIntent = new Intent(
					"com.PelriTix.audio.action.START", null, this, AudioService.class);
				playerIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
				final boolean doNotCreate = false;
				bindService(playerIntent, playerConnection, doNotCreate ? 0 : BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered once; onStop unregisters and nulls them, so the next onStart
		// registers fresh ones.
		if (audioReceiver == null)
		{
			final IntentFilter audioServiceFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.PelriTix.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter(
				"com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.PelriTix.Radio249352.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes buttons, time and title from a service that is still bound; on a first start
		// audioService is null and this does nothing until onServiceConnected.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only for expandable lists and only while the manager is not
		// already saving or expanding.
		if (playlistExpandable && !Radio249352_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the bind has not completed, then resets both flags so onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink is stopped with the time left visible, and the one-second poll is removed so
		// neither runs while stopped.
		if (progressTicker != null)
		{
			progressTicker.stop();
			if (timeView != null)
			{
				timeView.setVisibility(View.VISIBLE);
			}
		}

		if (timeView != null)
		{
			timeView.removeCallbacks(progressRunnable);
		}

		// Clearing the cached views makes the next title and seek-bar updates look them up again;
		// a null titleView also lets updateNowPlaying rewrite the title.
		titleView = null;
		seekBar = null;
		startRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color1, int color2)
	{
		// color1 of -1 leaves the controls background unchanged; color2 goes to applyToolbarTheme,
		// where -1 means use the theme colour.
		if (color1 != -1)
		{
			toolbarColor = color1;
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(color2);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the action and track, then explains the need. OK opens the system write-settings
	 * screen for this app's package with REQUEST_WRITE_SETTINGS; cancel, negative or any other
	 * button drop the pending action.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_NEGATIVE :
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE :
							final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.PelriTix"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						default :
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}

			};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

			};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. When denied before, a
	 * rationale dialog asks first and OK requests the permission with the pending code; otherwise
	 * the request goes out at once. When granted, the code maps to a type (2 gives
	 * TYPE_NOTIFICATION) and pending state is cleared.
	 */
	private void setAudioAsWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_NEGATIVE :
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE :
									ActivityCompat
											.requestPermissions(Radio249352.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
									break;

								default :
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}

					};

				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_SET_AUDIO_RINGTONE :
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSIONS_REQUEST_SET_AUDIO_NOTIFICATIONS :
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSIONS_REQUEST_SET_AUDIO_ALARMS :
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid track. Live streams are refused.
	 * Notification and alarm sounds may be set on any device, ringtones only where hasTelephony
	 * holds: on a device with no phone radio TYPE_ALARM starts SetRingtoneService, but
	 * TYPE_RINGTONE shows the wifi toast. The service gets the item, playlist folder and type.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (!hasTelephony() && ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameId = -1;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE :
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM :
				typeNameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				typeNameId = R.string.notification_sound;
				break;

			default :
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);

		}

		return getString(typeNameId);
	}

	/**
	 * Reuses one Toast so quick repeated taps replace its text instead of queuing several toasts;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shared preference file for PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
	 * file savePosition uses.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When the service holds a list that does not match the screen's current one but is the same
	 * list as the loaded one, the service's current track is carried over. Its index is reused if
	 * the item there equals the service's current item; otherwise the item is found in the loaded
	 * list by item, then by URI. A service list for a different playlist returns early, so the
	 * service keeps it.
	 */
	private void syncPlaylistWithService(final Playlist loadedPlaylist)
	{
		if (audioService != null)
		{
			if (loadedPlaylist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					Playlist.prepare();
					if (!servicePlaylist.matches(playlist))
					{
						if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						{
							return;
						}

						int trackAtIndex = servicePlaylist.getCurrentIndex();
						if (trackAtIndex == -1
								|| !AudioItem.areSame(servicePlaylist.getItem(trackAtIndex), audioService.getCurrentItem()))
						{
							final AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null)
							{
								trackAtIndex = loadedPlaylist.indexOf(serviceItem);
								if (trackAtIndex == -1)
								{
									trackAtIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
								}
							}
							else
							{
								trackAtIndex = -1;
							}
						}

						if (loadedPlaylist.isValidIndex(trackAtIndex))
						{
							loadedPlaylist.setCurrentIndex(trackAtIndex);
						}
					}

					// The loaded list also takes the service's playback state, so rows show
					// playing or paused correctly.
					loadedPlaylist.playbackState = audioService.getState();
				}

				audioService.setPlaylist(loadedPlaylist);
				audioService.playerType = 3;
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button value; cancel has its
	 * own listener.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		final Context context = this;
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Sets the mode on both the screen's and the service's playlist (possibly the same object) and
	 * persists it as PLAYLIST_MODE. Options-menu calls pass null, so no toast appears.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service is told through its setter, the screen's playlist directly, and the mode is
	 * persisted as REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The current index is set first so the row and the service agree. The item is read from the
	 * adapter; without an item or a service nothing is sent. The service gets this playlist before
	 * the PLAY intent. If not yet bound, the same intent is used to bind and onServiceConnected
	 * updates the screen.
	 */
	private void playTrack(int selectedIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(selectedIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(selectedIndex);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent startIntent = new Intent(
				audioService.getPlayAction(), null, this,
				audioService.getClass());

			startIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", selectedIndex);
			startService(startIntent);
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				final boolean doNotCreate = false;
				bindService(startIntent, playerConnection, doNotCreate ? 0
						: BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause replaces play only while the service plays this screen's playlist; otherwise play
		// is shown.
		final boolean showPauseButton = isPlaying && isPlaybackActive();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (!isPlaybackActive())
			{
				return;
			}

			if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
				intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant for valueOf
				// to succeed.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Paused :
						updatePlayPauseButtons(false);
						if (progressTicker != null)
						{
							progressTicker.start();
						}
						break;

					case Playing :
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (progressTicker != null && timeView != null)
						{
							progressTicker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						break;

					// Stopped resets seek bar and time, shows play, stops the blink, and clears
					// the title unless it already shows the no_track string.
					case Stopped :
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressTicker != null
								&& timeView != null)
						{
							progressTicker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;

					// Preparing shows the new title and the pause button before audio starts, and
					// resets the position to 0:00.
					case Preparing :
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (progressTicker != null && timeView != null)
						{
							progressTicker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					default :
						break;
				}

				// Rows are redrawn after every state change so their per-track indicators follow
				// the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0 and is shown as 0:00.
					final int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String streamTitle = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, non-empty text is
				// blanked unless the title already shows no_track; example: title "Song" with
				// service stopped leaves the title empty.
				if (streamTitle != null && streamTitle.length() != 0)
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
							{
								streamTitle = "";
							}
						}
					}
				}
				else
				{
					streamTitle = getString(R.string.no_track);
				}

				setTitleText(streamTitle);
			}
			else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.PelriTix.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}

	}

	/**
	 * Reconciles cache entries with files on disk and with playback, off the main thread,
	 * returning whether rows need redrawing. The loop checks isCancelled each pass, so onStop's
	 * cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio249352 owner;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean updateList = false;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					final boolean listEqual = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem selectedItem = listEqual ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++)
					{
						final AudioItem item = owner.playlist.getItem(n);
						if (item != null)
						{
							final String url = item.uri;
							final boolean isSelectedItem = item.isSameAs(selectedItem);
							if (owner.audioCacheService.hasEntry(url))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// A downloaded flag without its file, or with caching off, is
								// cleared; a DOWNLOADED state without the flag becomes downloaded
								// if the file exists, else NONE.
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemDownloaded(url, false);
										updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setItemDownloaded(url, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									updateList = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED entries for downloadable non-live
								// items are queued again; PLAYING or STREAMING entries that are
								// not the service's current track become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!listEqual || !isSelectedItem))
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// PAUSED while paused.
							if (listEqual && isSelectedItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									updateList = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; continue skips entries whose
					// state already matches the disk, so they do not force a redraw.
					final int count = owner.playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++)
					{
						final AudioItem item = owner.playlist.getItem(n);
						if (item != null)
						{
							final String url = item.uri;
							if (owner.audioCacheService.hasEntry(url))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									owner.audioCacheService.setItemDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setItemDownloaded(url, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								updateList = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				final AudioCacheService service = owner.audioCacheService;
			}

			final Boolean result = new Boolean(updateList);
			return result;
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(final Object object)
		{
			Boolean result = (Boolean)object;
			// Rows are redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && result.booleanValue())
			{
				if (owner.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String keyPlaylistLoaded = "com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String action = intent.getAction();
			if (keyPlaylistLoaded.equals(action))
			{
				// setList is decided before the screen's playlist is replaced: true when the
				// service has no list or holds the same list as the old one.
				boolean setList = false;
				if (audioService != null)
				{
					setList = true;
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						setList = servicePlaylist.isSamePlaylist(playlist) ? true : false;
					}
				}

				// Repeat resets to OFF; shuffle keeps the mode read from the previous playlist or
				// the service, since getPlaylistMode runs before the new list is assigned.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio249352_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// The loaded list is saved back at once and, when setList holds, handed to the
					// service before the screen is refreshed.
					savePlaylist();
					if (setList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null)
					{
						if (isPlaybackActive())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (progressTicker != null)
								{
									progressTicker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the manager is asked to build it by expansion.
				expandPlaylist();
			}
			else if ("com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setList = false;
				if (audioService != null)
				{
					setList = true;
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						setList = servicePlaylist.isSamePlaylist(playlist) ? true : false;
					}
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio249352_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					// Unlike the load path, there is no save here, since the EXPAND intent asked
					// the manager to save after expanding; the spinner collapses afterwards.
					refreshList();
					if (setList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				startRefreshAnimation();
			}
			else if ("com.PelriTix.Radio249352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.PelriTix.Radio249352.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistState = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
				if (playlistState != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// collapses the refresh spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
					switch (status)
					{
						case ERROR_EXPANDING :
							startRefreshAnimation();
							break;

						case ERROR_SAVING :
						case ERROR_LOADING :
						default :
							break;

					}
				}
			}
		}

	}

	/**
	 * Posted when there is no item to look up: replaces the progress dialog with the info dialog
	 * holding whatever fields are set.
	 */
	class NoTrackInfoRunnable implements Runnable
	{
		Radio249352 owner;
		NoTrackInfoRunnable(final Radio249352 activity)
		{
			owner = activity;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Posted when an asset could not be opened: fills the fields from the item alone, with empty
	 * stream info and no tags, and shows the dialog.
	 */
	class TrackInfoErrorRunnable implements Runnable
	{
		AudioItem item;
		Radio249352 owner;

		TrackInfoErrorRunnable(final Radio249352 activity, final AudioItem itemToGet)
		{
			owner = activity;
			item = itemToGet;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			if (item != null)
			{
				owner.setTrackInfoFields(item, StreamInfo.empty(), null);
			}

			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Passes a file's tags to showTrackInfo with null stream info, so the title is the item's
	 * title and artist, album and year come from the tags.
	 */
	class TrackInfoCallbackListener implements TrackInfoCallback
	{
		AudioItem item;
		Radio249352 owner;
		TrackInfoCallbackListener(final Radio249352 activity, final AudioItem itemToGet)
		{
			owner = activity;
			item = itemToGet;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			owner.showTrackInfo(item, null, trackInfo);
		}

	}

}
