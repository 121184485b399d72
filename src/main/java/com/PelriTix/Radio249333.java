/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and forwards cache work to AudioCacheService. The playlist is loaded,
 * expanded or saved by starting the Radio249333_PlaylistManager service, and the results come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers
 * the three local receivers, and onStop unbinds and unregisters them, so service and broadcast
 * callbacks only arrive between those two calls. The playlist and audioService fields are the
 * state shared by these parts. Whenever the two objects refer to the same playlist, the row and
 * button UI follows the service's state. Context-menu actions lead to a track-info dialog, a
 * multi-step permission flow for setting sounds, sharing, and download or cache commands.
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
 * The adapter sends row taps to onItemClick and row long-press menus to onCreateTrackMenu, and
 * this class also listens for clicks on the play, pause and stop buttons.
 */
public class Radio249333 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	// ****************************************************************************************************
	// Private members
	// ****************************************************************************************************

	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance of this activity shares one helper, and isParentReachable is its
	 * only reader here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * first connection completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection connects. When it is null, the download and delete menu actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop. CacheSyncTask stops its loop once isCancelled reports true.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. A newly shown dialog resets it to 0, onSaveInstanceState
	 * captures it, and a posted scrollTo in onPrepareDialog applies it.
	 */
	int trackInfoScrollY;
	/**
	 * Together with the next five strings, this is the content of info dialog 2. onPrepareDialog
	 * hides any section whose string is null or empty, and all six strings are saved in the
	 * instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a recreated activity sees a pending lookup and passes a max age of 0 to
	 * loadPlaylist.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task that is running, if any. It is cancelled when dialog 3 is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by hasNewHtml. It is restored from the bundle key "LastBad7Html" and saved under
	 * the same key.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays must be expanded by the manager service. Only then do
	 * onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. It is consumed the first time
	 * both the service and the playlist are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the system retains state for a configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item, whose expanded action view shows progress. It is null until the options
	 * menu is built, and stays null when no refresh action is wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for progress made before the menu existed, so onCreateOptionsMenu can
	 * show it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is on screen. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The last text passed to setTrackTitle. It is kept so that it survives recreation and can be
	 * compared with the no_track string.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private PlaylistLoader statusHelper;
	/**
	 * Looked up lazily by the Stopped broadcast and dropped in onStop. While it is null,
	 * progressRunnable drives the time text alone.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * A single reused toast, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting value that applyToolbarColors replaces when it finds a theme or receives a colour.
	 * accentColor below follows the same rule.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. bindRequested marks a
	 * bind already issued, so onStart does not bind twice. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * Together with the next three flags, this gates both the context-menu entries and their
	 * handlers. Only share starts true, so by default the menu offers track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the share item is forced into the toolbar. When false, it is removed from the
	 * menu.
	 */
	private boolean shareShown = true;
	/**
	 * The visibility the blink timer applies next. Each tick flips it.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, on its thread. Dialog work from task callbacks is posted through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means not looked up yet. onCreate fills it, and share text falls back to the app name it
	 * identifies.
	 */
	int appNameResId = -1;
	/**
	 * Pending sound request. The code is 1, 2 or 3 for ringtone, notification or alarm, and the
	 * type field below holds the playlist position. Both are -1 when nothing is pending and are
	 * reset after every outcome.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, this reconciles the two playlists. If the service already holds a non-empty list
	 * that is the same as ours, the service's instance is adopted. Otherwise ours is handed to the
	 * service. Any requested auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Assumes the binder is a ServiceBinder whose serviceRef yields the AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Reattaching while the service is paused on our playlist resumes the blinking time
			// display.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance makes the list rows show the index and state
					// the service is actually playing.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Every path here that hands a playlist to the service also sets
						// playerType to 3, the same value that the PLAYER_TYPE intent extras
						// carry.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no usable list, so ours becomes its playlist without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Play track if requested
				if (autoPlayTrack >= 0)
				{
					// An explicit track plays unconditionally on connect. Both flags are cleared
					// so that a later reconnect after onStop and onStart does not start it again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Track 0 auto-plays only if the service is stopped, or paused on a different
					// list. For example, a service paused on this same playlist is left paused.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);

					autoPlayPending = false;
				}
			}
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last reference, and bindRequested stays set, so onStart will
			// not rebind until onStop has unbound.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The cache service is given its working file first, and then this activity's own
			// cache file to preload.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio249333_cache.dat");
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops the helper reference together with the cache binding.
			statusHelper = null;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Alternates visible and invisible on each tick. Callers that stop the timer also
				// force VISIBLE, because it may have stopped while hidden.
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Updates the playback position once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself only while isPlaying, so the loop ends by itself on pause or
			// stop. refreshPlaybackUi starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has no position, so the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Posting on the seek bar ties the next tick to that view.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);

					return;
				}

				// Without a seek bar, the time view both shows the position and carries the next
				// tick.
				int position = audioService.getPosition();

				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	// ****************************************************************************************************
	// Private methods
	// ****************************************************************************************************

	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the non-empty parts only, appends the uri when
		// the item is shareable, and falls back to the bare uri when there is no title. The result
		// is wrapped in the listening_to format. For example, title "Song", no artist, album "LP",
		// year "1999" and uri "u", shareable, gives "Song (LP, 1999) u".
		String ret = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of the three parts is present,
				// so a bare title stays unadorned.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					// The first non-empty part is written without a leading comma, and the later
					// parts each get ", " before them.
					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				// Share text carries the uri after a space so that it can be opened by whoever
				// receives it.
				if (item.isShareable())
				{
					if (title.length() > 0)
						title += " ";

					ret = title + item.uri;
				}
				else
					ret = title;
			}
			else
			{
				// With no title, the uri alone is used. With neither, the listening_to format
				// receives an empty string.
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
					ret = item.uri;
			}
		}

		return getString(R.string.listening_to, ret);
	}


	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime check for writing system settings, so this reports
		// true.
		boolean ret = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ret = Settings.System.canWrite(this);

		return ret;
	}


	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// false, which hides the ringtone entry and blocks setting ringtones.
		boolean ret = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			ret = false;

		return ret;
	}


	/**
	 * First step for devices that need write-settings access. It records the request and asks the
	 * user. OK opens the system screen, whose return is handled in onActivityResult under code 50.
	 * Cancel or dismiss clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestType)
	{
		permissionRequestCode = requestCode;
		permissionRequestType = requestType;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app's own package.
						intent.setData(Uri.parse("package:com.PelriTix"));
						// Request code 50 is the value onActivityResult checks before resuming the
						// storage step.
						startActivityForResult(intent, 50);
						break;

					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		};

		showPermissionDialog(message, handler, cancelListener);
	}


	/**
	 * Second step. If storage access is already granted, the sound is set at once. Otherwise the
	 * rationale dialog is shown when the system asks for one, or the permission is requested
	 * directly. The result arrives in onRequestPermissionsResult under code 1, 2 or 3.
	 */
	private void requestStoragePermission(int requestCode, final int requestType)
	{
		permissionRequestCode = requestCode;
		permissionRequestType = requestType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Show permission explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which still holds requestCode unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Radio249333.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				};

				showPermissionDialog(message, handler, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Maps the code to a sound type, and the type argument is the playlist position. For
			// example, code 2 at position 5 calls setAsSound(5, TYPE_NOTIFICATION).
			switch (requestCode)
			{
				case 1:
					setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(requestType, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}


	/**
	 * Asks the manager to load the saved JSON playlist, accepting it only if it is no older than
	 * maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.PelriTix.Radio249333.PlaylistManager.action.LOAD", null, this, Radio249333_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249333_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}


	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// Clears the finished request before the dialog swap, so a state save from here on no
		// longer records GettingTrackInfo.
		closeDrawer();

		// Posts the work to the main thread, because the task callbacks that call this method may
		// not run there.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// StreamInfo.empty() is compared by reference and treated like null. That case
					// shows the item title with no stream section.
					if (streamInfo == null || streamInfo == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String crlf = System.getProperty("line.separator");
						// The song title goes under the station title after a blank line. For
						// example, "Radio X" with song "Tune" shows both, while an empty song
						// title leaves "Radio X" alone.
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + streamInfo.getSongTitle() : item.title;

						// Status, current and unique listeners, peak, maximum and bitrate each go
						// on their own line. A non-zero status picks the online string.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					restoreTrackInfoShoutcast();
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}


	// Forgets the finished request: its task and its item
	void closeDrawer()
	{
		// Called on success, on cancel and on asset failure alike, so no path leaves a stale task
		// or item behind.
		infoTask = null;
		pendingItem = null;
	}


	// The info dialog opens at the top
	void restoreTrackInfoShoutcast()
	{
		// Each path that opens dialog 2 resets the offset, so a saved offset applies only when the
		// system restores the dialog after recreation.
		trackInfoScrollY = 0;
	}


	// Nothing is prepared before dialog 2 is shown; onPrepareDialog fills it from the fields
	void restartStreamInfoTask()
	{
	}


	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its which argument. Back
		// or an outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object. It persists the mode under PLAYLIST_MODE, which getShuffleMode reads first, and
	 * toasts only a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences settings = getAudioPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}


	/**
	 * Applies the mode through the service's setter and to our playlist field, persists it under
	 * REPEAT_MODE, and toasts only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getAudioPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}


	private void updatePlayPauseButtons(boolean streamIsPlaying)
	{
		// Pause is shown only when playing and when the service is on our playlist. Otherwise play
		// is shown, so exactly one of the two is visible whenever both views exist.
		boolean showPause = streamIsPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	// Whether a cached file exists on disk
	private boolean cachedFileExists(String fileName)
	{
		// False while the cache service is unbound or the name is empty. Otherwise the cache
		// service resolves the path and the file system is checked.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}


	// Whether the URL differs from the last station page
	private boolean hasNewHtml(String url)
	{
		// A null url never counts as new, so a live stream with no uri goes straight to
		// showTrackInfo with empty info.
		return url != null && !url.equals(lastHtml);
	}


	private void setCurrentTime(String currentTime)
	{
		// The view is looked up lazily, since onStop and playTrack may have dropped some view
		// references.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}


	/**
	 * Hands fromPlaylist to the service. When the service already plays the same list, the
	 * service's current position and playback state are copied into it first. A service on an
	 * unrelated list is left untouched, because of the early return.
	 */
	private void syncPlaylist(Playlist fromPlaylist)
	{
		if (audioService != null && fromPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service list already matches our field, the index is not copied and
				// only the playback state below is.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(fromPlaylist))
						return;

					// Service playlist same as passed playlist, so sync current track
					int index = servicePlaylist.getCurrentIndex();

					// Trusts the service list's index only if its item is the one the service is
					// playing. Otherwise the playing item is searched in the new list, first by
					// item and then by uri. For example, if index 2 holds another item, the search
					// decides.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Service current item doesn't match, so find it in the passed playlist
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = fromPlaylist.indexOf(item);

							if (index == -1)
								index = fromPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (fromPlaylist.isValidIndex(index))
						fromPlaylist.setCurrentIndex(index);
				}

				// The state is copied whenever the service has a playlist, even when the matching
				// branch above skipped the index.
				fromPlaylist.playbackState = audioService.getState();
			}

			// With no service playlist, the new list is handed over without any syncing.
			audioService.setPlaylist(fromPlaylist);
			audioService.playerType = 3;
		}
	}


	// Display text message
	private void showToast(String message)
	{
		// Empty or null messages are ignored. Otherwise the one Toast is created lazily and
		// reused, so its text is replaced rather than queued.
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


	private void applyToolbarColors(int textColor)
	{
		// -1 means the caller has no colour, so the toolbar theme's primary colour is used. If
		// that theme is absent, the previous textColor stays.
		if (textColor == -1)
		{
			// Font color not passed in, so fill it from the theme
			int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeID != 0)
				this.textColor = textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeID));
		}
		else
			this.textColor = textColor;

		// Always start accent as font color
		accentColor = this.textColor;

		// Then try to find it from theme
		int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeID != 0)
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID), this.textColor);

		// Play, pause and stop are tinted with SRC_IN, which recolours their opaque pixels, and
		// the title and time texts take the same colour.
		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setTextColor(this.textColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setTextColor(this.textColor);

		ImageView stopButton = (ImageView)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}


	// Get sound title for display
	private String getSoundTypeName(int type)
	{
		int id;

		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		// Callers here pass only those three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}


	private static String getEventName()
	{
		// Lowercases "Radio", giving "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}


	private void expandPlaylist()
	{
		// Starts a fresh expansion from the resource arrays. A playlist shell with path, modes and
		// owner is placed in the manager's static slot before EXPAND is sent. The manager is asked
		// to save the JSON afterwards. Refresh progress shows until PLAYLIST_EXPANDED or
		// ERROR_EXPANDING hides it.
		Intent intent = new Intent("com.PelriTix.Radio249333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249333_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio249333/radio_playlist_596408_412595_249333";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// Expansion starts with repeat off, as loading does in PlaylistManagerReceiver.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio249333_PlaylistManager.setLoadedPlaylist(expander.build());

		// Each extra passes a resource array id, not the array contents.
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249333_track_files);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249333_track_titles);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249333_track_descriptions);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249333_track_types);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249333_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}


	// Update track list
	private void refreshTrackList()
	{
		// Without a RecyclerView there is nothing to show, and auto-play is not attempted either.
		if (recyclerView == null)
			return;

		// The first call creates the adapter. Later calls only swap in the current playlist, so
		// the adapter and its listeners persist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249333));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Get position in list previously
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			// "listIndex" is written by savePlaybackState and defaults to 0, the top of the list.
			int index = settings.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Play track if requested
		if (playlist != null && audioService != null)
		{
			// Unlike onServiceConnected, an explicit track here plays only if the service is
			// stopped or paused elsewhere. If the service is playing another list, nothing plays,
			// yet both flags are still cleared.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}


	// Get shared audio player preferences
	private SharedPreferences getAudioPreferences()
	{
		// A fixed file name, so any activity that opens it by this name sees the same shuffle and
		// repeat settings.
		return getSharedPreferences("com.PelriTix.AudioActivity", MODE_PRIVATE);
	}


	// Get shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode ret = null;
		SharedPreferences settings = getAudioPreferences();

		// A stored name takes priority. valueOf throws if the stored text no longer names a
		// ShuffleMode constant.
		if (settings != null && settings.contains("PLAYLIST_MODE"))
			ret = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (ret == null)
		{
			// Fallback order is our playlist, then the service, then SEQUENTIAL.
			if (playlist != null)
				ret = playlist.shuffleMode;
			else if (audioService != null)
				ret = audioService.getShuffleMode();
			else
				ret = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return ret;
	}


	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and its playlist counts as the same as ours under
		// isSamePlaylist.
		boolean ret = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

		return ret;
	}


	private void playTrack(int trackIndex)
	{
		// The index is set first, so even when nothing plays the row selection still moves.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// Needs recyclerView from onCreate. The item comes from the adapter, and a null item or
		// service means no playback.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// The service class and play action come from the bound instance, and TRACK_INDEX
			// selects the row.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the title view makes refreshPlaybackUi rewrite the title from the service's
			// now-playing text.
			trackTitleView = null;

			// If not yet bound, the same play intent is used for binding, and bindRequested stops
			// onStart from binding again.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}


	// Save current state
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// The playback state is stored by enum name, next to the current index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	private void savePlaylistState()
	{
		// The playlist to save goes into the manager's static slot, and SAVE then names the JSON
		// file. PLAYLIST_SAVED is received but ignored.
		Intent intent = new Intent("com.PelriTix.Radio249333.PlaylistManager.action.SAVE", null, this, Radio249333_PlaylistManager.class);

		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249333_playlist.json");

		Radio249333_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}


	private void showRefreshAction()
	{
		// Expanding the action view shows progress. Without a menu yet, the request is remembered
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}


	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		// Cleared whether or not an item exists, so a later menu build does not show stale
		// progress.
		progressWhenReady = false;
	}


	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is playing our playlist. The title is refreshed only
		// when no title view is cached, the time is shown, and the tick loop restarts if playing.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
				setCurrentTime("0:00");

			// Buttons follow isPlaying even when the service has no current track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void setTrackTitle(String title)
	{
		// Stored before the view lookup, so the text survives into the saved state even when the
		// view is absent.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}


	private void setAsSound(int index, int type)
	{
		// Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
		// telephony when setting a ringtone. Each failure gives a long toast, and success hands
		// item, folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	// ****************************************************************************************************
	// Built-in overrides
	// ****************************************************************************************************

	@Override
	public final void onItemClick(int position)
	{
		// A negative position means no row, so nothing plays.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes back from the write-settings screen. If access is now granted and
		// a request is still pending, the storage step resumes with the same code and position;
		// otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (!canWriteSettings())
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
			else if (permissionRequestCode != -1 && permissionRequestType != -1)
				requestStoragePermission(permissionRequestCode, permissionRequestType);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Dispatches on the clicked view's id. Unknown ids do nothing.
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands our playlist to the service and sends PLAY with the playlist's
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next use the service when it is on our list. Otherwise the playlist
				// cursor moves locally and the rows redraw without playing.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
				// getShuffleMode's fallbacks.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
				// starts from OFF, so the first click turns on ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Each menu item stores the row position as its id and the action as its group: 6 for
		// info, 1 to 3 for sounds, 4 for share. onContextItemSelected decodes them.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs telephony, so devices reporting PHONE_TYPE_NONE never
			// see it.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position. -1 means the item did not come from
		// onCreateTrackMenu, so it goes to super.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// Info lookup starts by storing the item and showing progress dialog 3.
					// onPrepareDialog then launches the task.
					pendingItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
				if (ringtoneAllowed)
				{
					// The write-settings step comes first only when that access is missing. For
					// example, ringtone at position 7 with access goes straight to
					// requestStoragePermission(1, 7).
					if (canWriteSettings())
						requestStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);

					return true;
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);

					return true;
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);

					return true;
				}
				break;

			case 4:
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);

							// Falls back to the listening_to format with the app name.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download and play: a PLAY PendingIntent, fired after the download,
						// carries the track index, player type, playlist id, manager prefix, title
						// and a nested PendingIntent that reloads the JSON playlist. Each
						// PendingIntent gets a fresh IdGenerator code, so the two stay distinct.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249333_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.PelriTix.extra.TITLE", title);

						Intent loadIntent = Radio249333_PlaylistManager.createLoadIntent(this, "Radio249333_playlist.json");

						playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// Without a PendingIntent the download cannot trigger playback, so the
						// action stops with a toast.
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// The bound service is called directly. Otherwise a DOWNLOAD intent with
						// AUTOPLAY carries the PendingIntent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case 12:
				// Download only
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download only: queues through the bound service, or sends DOWNLOAD with
						// AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service, with no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop act only on the row that is the current track of the service's
				// playlist, the same list as ours.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					// Rewinds a row. For the playing row the service position resets. In both
					// cases the cache progress for the uri goes to 0 when the cache service is
					// bound, and the rows redraw.
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();

						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(position), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// Delete download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						deleteIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				// Unhandled groups above 4 go to super, while unhandled groups 0 to 4 are reported
				// as handled.
				if (groupId > 4)
					return super.onContextItemSelected(item);
				break;
		}

		return true;
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249333_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static helper, passing "material".
		return activityHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Builds the screen, wires the controls, restores dialog and progress state, decides
		// auto-play, then loads, expands or builds the playlist, and finally applies colours.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249333_activity_title);

		// Hook up music control buttons
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			// The stub becomes the radio_controls layout. Passing -1 (View.NO_ID) keeps the layout
			// root's own id.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();

			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's size, so adapter updates skip a full relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);

		boolean showAfterLoad = false;

		// On recreation, the info dialog fields, progress flags and title return from the bundle.
		// A non-null GettingTrackInfo means a lookup was pending.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showAfterLoad = pendingItem != null;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		boolean fromNotification = false;

		if (activityIntent != null)
		{
			// The launching intent may name a track to play and may say it came from a
			// notification.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only on a fresh launch not opened from a notification, so rotation
		// does not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the playlist is either loaded or expanded through it, or built
		// here from resources and shown at once.
		if (!Radio249333_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249333_track_types, R.array.Radio249333_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 0 is passed while the info dialog is showing or pending, and
				// otherwise 86,400,000 ms, that is 24 hours.
				loadPlaylist(showingTrackInfo || showAfterLoad ? 0L : 86400000L);
			}
			else
			{
				// Not expanding, so just build playlist here
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio249333/radio_playlist_596408_412595_249333";
				expander = expander.fromResources(this, R.array.Radio249333_track_files, R.array.Radio249333_track_titles, R.array.Radio249333_track_descriptions, R.array.Radio249333_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249333_track_types, R.array.Radio249333_track_files);

			// If the manager is still expanding, the refresh progress is shown.
			if (Radio249333_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parent = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, parent);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColors take its colour from the theme.
		applyToolbarColors(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Creates each managed dialog once. onPrepareDialog refreshes its content every time
		// showDialog is called.
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
				// inflated views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both OK and cancel clear the flag, so a recreated activity does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
						.create();
				break;

			case 3:
				ProgressDialog dlg = new ProgressDialog(this);

				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling progress stops the running lookup, clears the request and
						// removes dialog 3, so the next showDialog(3) builds it afresh.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							closeDrawer();
							removeDialog(3);
						}
					}
				});
				dialog = dlg;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is either forced into the toolbar with its icon or removed entirely.
		if (shareShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when expansion is possible. A progress request made before
		// the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout parent = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, parent);
	}


	@Override
	protected void onDestroy()
	{
		// Stops any lookup and drops the item and service reference. Unbinding happened earlier,
		// in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// Repeat items are handled only when a playlist exists. Otherwise they pass to super.
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.shuffle_mode_off:
				// Shuffle items change the mode, yet report unhandled, so super also receives
				// them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.share:
				String text = "";

				// Share text prefers the service's now-playing text, unless it is empty or the
				// no_track string, plus the uri if shareable. Otherwise it is built from our
				// playlist's current item, and the app name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isShareable())
					{
						if (text.length() > 0)
							text += " ";

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildNowPlayingText(audioItem);
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Saves the list position before re-expanding, so refreshTrackList can scroll back
				// to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
		}

		// Unhandled items go to super, which decides the return value.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position whenever the screen leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each section's heading, divider and text are shown or hidden together
		// according to whether their string is non-empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);

					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);

					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);

					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);

					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);

					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);

					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);

					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);

					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);

					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);

					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);

					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);

					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);

					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);

					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);

					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, once the description's
							// height is known. Only a non-empty description restores the offset.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);

					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);

					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// For dialog 3, the lookup starts. A live stream with a new url uses StreamInfoTask2,
			// and one with the same url shows empty info. A file track uses AssetInfoTask for
			// assets and StreamInfoTask otherwise.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingItem = item;

						StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoLoadListener(this, item));

						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
				else
				{
					pendingItem = item;

					TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);

						infoTask = task;

						try
						{
							// Asset paths are relative to the playlist folder when it is set. For
							// example, folder "music" with uri "a.mp3" opens "music/a.mp3".
							String fileName = playlist.folder == null || "".equals(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
							AssetFileDescriptor afd = getAssets().openFd(fileName);

							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the request is cleared and dialog 2
							// is shown with just the title and description.
							e.printStackTrace();
							closeDrawer();

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										restoreTrackInfoShoutcast();
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);

						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed, with a toast.
				if (handler != null)
				{
					// The posted runnable receives the activity.
					handler.post(new TrackInfoErrorToast(this));
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestStoragePermission, and permissionRequestType holds the row
		// position. An empty result array, as from an interrupted request, sets nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, including those passed to super.
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh. EXPANDED status re-expands, SAVED reloads with a
		// 24-hour max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Radio249333_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change, which onPause clears. The returned object comes unchanged
		// from super.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// GettingTrackInfo is written only while a lookup is pending, so restoring finds null
		// otherwise.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// key is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is refreshed from preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent at most once per start. onStop clears both flags after
		// unbinding.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations never pile up.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.PelriTix.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_LOADED");

			localFilter.addAction("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("com.PelriTix.Radio249333.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, localFilter);
		}

		// Updates the UI from a service reference still held from an earlier binding, if any. A
		// fresh binding updates it again in onServiceConnected.
		refreshPlaybackUi();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist through the manager unless it is already saving or expanding.
		if (playlistExpandable && !Radio249333_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistState();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinkController != null)
			blinkController.stop();

		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Receivers stop here, so broadcasts sent while stopped are missed. onRestart and onStart
		// re-query the state instead.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the next refresh look them up and rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means no background colour, so the controls bar keeps its own.
		if (bgColor != -1)
		{
			this.toolbarColor = bgColor;

			// Set the music controls background to the toolbar color
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		// Text and icon colours are applied whether or not a background colour arrived.
		applyToolbarColors(textColor);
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


	// ****************************************************************************************************
	// Local classes
	// ****************************************************************************************************

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action is ignored unless the service is playing our playlist. The STATE extra
			// is expected to name a PlaybackState constant.
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.PelriTix.extra.STATE");
				intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Stopped resets the seek bar, time and play button, and stops blinking with
					// the time left visible. The title is cleared unless it already shows
					// no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// Preparing shows the title and the pause button before audio starts, and
					// resets the position to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					// Playing restarts the tick loop through refreshPlaybackUi and ends any
					// blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused swaps to the play button and blinks the frozen time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkController != null)
							blinkController.start();
						break;
				}

				// Rows redraw after every state change, so the playing row's marker updates.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and time text follow the position the service reports. Without
					// a seek bar only the text changes.
					int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
					setCurrentTime(TimeFormatter.format(intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0)));
			}
			else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A stopped service showing other text blanks the
				// title, matching the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.PelriTix.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");

				// Errors replace the title, and a null message leaves it as it was.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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


	/**
	 * Receives the manager's results while the screen is started: a loaded or expanded playlist
	 * replaces ours, a missing save triggers expansion, and expansion failures hide progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no list or
				// holds one the same as our old list.
				boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded list gets repeat OFF and the stored shuffle mode, whatever it was
				// saved with.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio249333_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Service state is synced into the new list before it is shown, then saved
					// through the manager, then handed to the service if the service was on this
					// list.
					syncPlaylist(playlist);
					refreshTrackList();
					savePlaylistState();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// Resumes blinking if the service is paused on the newly loaded list.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist is usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except no save here, because expandPlaylist asked the
				// manager to save. Progress is hidden either way.
				boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio249333_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.PelriTix.Radio249333.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING acts, by hiding
				// the refresh progress.
				String statusCode = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");

				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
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
			// Both ringtone outcomes are received, and neither changes the screen.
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
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with the service's playback. It returns whether anything changed, so onPostExecute redraws.
	 * It reads owner's fields from a worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio249333 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean somethingChanged = false;

			// Needs both the playlist and the bound cache service. Otherwise it reports no change.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is compared instead,
					// so no row counts as the current one.
					AudioItem item = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					boolean same;
					int size = owner.playlist.size();

					// isCancelled is checked every iteration, so cancelling in onStop ends the
					// loop promptly.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;
							same = audioItem.isSameAs(item);

							if (owner.audioCacheService.hasEntry(uri))
							{
								// Sync cache state with files on disk
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// A downloaded entry whose file is gone, or whose cache is
								// disabled, is marked not downloaded. For example, a deleted file
								// flips the flag to false.
								if (cacheItem.downloaded)
								{
									boolean exists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);

									if (!exists)
									{
										owner.audioCacheService.setItemDownloaded(uri, false);
										somethingChanged = true;
									}

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);

									if (exists)
										owner.audioCacheService.setItemDownloaded(uri, true);
									else
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

									somethingChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, QUEUED downloadable non-live items are
								// queued again.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										owner.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Done with item
									if (!samePlaylist || !same)
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}

							// The current row takes STREAMING, PLAYING or PAUSED from the service,
							// which counts as a change on every pass while playing or paused.
							if (samePlaylist && same)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									somethingChanged = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the disk checks run.
					int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (owner.audioCacheService.hasEntry(uri))
							{
								// Sync cache state with files on disk
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									boolean exists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);

									if (!exists)
									{
										owner.audioCacheService.setItemDownloaded(uri, false);
										somethingChanged = true;
									}

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);

									if (exists)
										owner.audioCacheService.setItemDownloaded(uri, true);
									else
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

									somethingChanged = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			return Boolean.valueOf(somethingChanged);
		}


		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task skips the redraw. Otherwise rows redraw only when the background
			// pass reported a change.
			if (!isCancelled())
			{
				boolean somethingChanged = ((Boolean)result).booleanValue();

				if (somethingChanged && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
