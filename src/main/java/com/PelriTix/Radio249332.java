/*
 * Runs a radio screen: it obtains a playlist of tracks, lists it in a RecyclerView and drives
 * playback through a bound AudioService by sending it play, pause, stop, previous and next intents
 * that carry a track index. Expandable playlists are loaded, expanded and saved through
 * Radio249332_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the local playlist,
 * sync it with the service and refresh the list; other playlists are built straight from resource
 * arrays in onCreate. onStart binds the audio service and registers local receivers for playback,
 * ringtone and playlist manager broadcasts, and onStop saves, cancels the cache check, unbinds and
 * unregisters in turn. The track menu routes per-track actions by group id, keeping a pending
 * set-as-sound request in two fields across the settings screen and the permission prompt. Track
 * info goes through two numbered dialogs: preparing dialog 3 starts a background fetch, and its
 * result opens dialog 2 with the collected fields.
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
import android.content.res.Resources;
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
 * Registered in onCreate as the click listener for the play, pause and stop buttons, and passed to
 * the PlaylistAdapter it creates as both the row click and the row menu listener.
 */
public class Radio249332 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;

	/**
	 * Resource id of the app name, -1 until onCreate looks it up; both share actions use it for
	 * the fallback text when an item yields none.
	 */
	int appTitleResId = -1;

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Kind of sound the user asked to set while a permission round trip is under way: 1 ringtone,
	 * 2 notification, 3 alarm, -1 none. It survives the trip to the system settings screen and the
	 * permission prompt, and every refusal, cancel or result path puts it back to -1.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Playlist index of the track the pending sound request applies to, -1 when none; set and
	 * cleared together with permissionRequestCode.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * Refreshed from the player type preference at every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Last text given to setTrackTitleText, kept even when the title view is absent so
	 * onSaveInstanceState can carry it across recreation; the stop handling compares it against
	 * the no_track string.
	 */
	private String statusText;

	/**
	 * Live service instance, set when the binding connects and dropped in onDestroy; nearly every
	 * playback action checks it for null first and does nothing without it.
	 */
	private AudioService audioService;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
	 * binds again while it is false.
	 */
	private boolean audioServiceBound = false;

	/**
	 * Single toast reused by showToast, so a new message replaces the text of the toast already
	 * created instead of building another one.
	 */
	private Toast toast = null;

	/**
	 * Set only through cacheServiceConnection; while it is null, the download, queue and delete
	 * actions fall back to starting AudioCacheService with an intent instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Background cache check; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Registered in onStart only while null, unregistered and nulled in onStop, so non-null means
	 * registered; the two receiver fields below follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate, which runs before onStart registers any receiver with it.
	 */
	private LocalBroadcastManager broadcastManager;

	private PlaylistLoader cacheBinding;

	/**
	 * Dialog body inflated by onCreateDialog(2) and filled by onPrepareDialog(2);
	 * onSaveInstanceState reads its scroll position.
	 */
	View trackInfoView;

	/**
	 * Vertical scroll of the track info body, restored from saved state, reset to 0 by
	 * updateTrackInfoViews and applied by a posted scroll in onPrepareDialog(2).
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog; each of these strings hides its row when null or empty, and
	 * all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; a non-null value in saved state tells onCreate a request
	 * was still pending, and clearTrackInfo resets it once a result is handled.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;

	/**
	 * Compared by isNewHtml against a live stream url: a stream's info is fetched only when its
	 * url differs from this value. It is restored from and written to the instance state.
	 */
	volatile String lastCheckedHtml;

	/**
	 * True when the resource arrays say the playlist has to be built through
	 * Radio249332_PlaylistManager; it decides loading in onCreate, saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Both start at the same fixed color until applyToolbarColors replaces them; themeColor tints
	 * the playback controls and their text.
	 */
	private int themeColor = 0xDFFFFFFF, tintedColor = 0xDFFFFFFF;

	/**
	 * Background given to the controls bar once a toolbar swatch arrives.
	 */
	private int swatchColor;

	/**
	 * Set in onCreate on a fresh launch that did not come from a notification. Whichever of the
	 * connection callback and refreshTrackList first has both a playlist and the service clears
	 * it, starting track 0 only when the service is stopped or paused on another playlist.
	 */
	private boolean autoStartPending;

	/**
	 * Set when the refresh action view is asked to expand before the refresh menu item exists;
	 * onCreateOptionsMenu applies it once the item is found, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Track list; created in onCreate and required by playTrackAt, which reads items through its
	 * adapter.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item found by onCreateOptionsMenu, or null when it was removed or the menu is not
	 * built yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set whenever bindService is issued and cleared only in onStop, so onStart does not bind a
	 * second time while a connection is pending or open.
	 */
	private boolean audioServiceBinding = false;

	/**
	 * Set when the cache service connects and cleared on disconnect.
	 */
	private boolean cacheServiceBound;

	/**
	 * Local playlist shown in the list; it can be replaced by the service's own instance when both
	 * describe the same playlist, and by each playlist the manager loads or expands.
	 */
	private Playlist playlist;

	/**
	 * These switches decide which set-as-sound and share entries the track menu offers and which
	 * of those actions run; nothing in this class reassigns them, so as initialized only sharing
	 * is offered among them.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * Keeps the share item in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;

	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling, and saved
	 * so a recreated activity reloads the dialog data.
	 */
	boolean showingTrackInfo;

	/**
	 * Views looked up lazily by id on first use; onStop nulls the title and seek bar references so
	 * they are looked up again after a restart.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private SeekBar seekBar;

	private TextView trackTitleView;

	private TextView timeCurrentView;

	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created with the activity and used to post dialog changes from task callbacks onto the
	 * thread that owns the views.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * the service connection or refreshTrackList, whichever first has a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Binding to the audio service. On connect it stores the instance, refreshes the now-playing
	 * row and reconciles the two playlists before any pending auto play runs, so the play request
	 * uses the playlist the service ends up holding.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is the service's ServiceBinder, whose serviceRef gives the service
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			updateNowPlayingView();
			// A paused service sends no positions, so the time blinks.
			if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			// A service with no or an empty playlist takes the local one without auto start; a
			// service already on the same playlist keeps its own instance and the screen adopts
			// it, so the list works on the service's copy. A service on a different playlist is
			// left as it is.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio249332.this.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A requested track beats the generic auto start: with AutoPlayTrack 2, track 2
				// plays and autoStartPending is cleared so track 0 is not started as well. Here
				// the track plays whatever state the service is in.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else
				{
					if(autoStartPending)
					{
						// Auto start only when the service is idle, or paused on some other
						// playlist, so a session already under way on this playlist is not
						// restarted.
						if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						{
							playTrackAt(0);
						}
						autoStartPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Same ServiceBinder pattern as the audio binding; once connected, the cache service
			// is pointed at its current file and asked to preload this screen's file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio249332_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	// toggles the current time text on and off
	private BlinkTimer textBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies the flag and then flips it, so successive ticks alternate visible
			// and invisible; stopTimeBlink leaves the view visible whatever phase the flag is in.
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays. Each run reschedules itself only if
	 * the service still reports playing, so a pause or stop ends the polling without an explicit
	 * cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none to report, and the clock shows
					// 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title plus its non-empty album, artist and year in
	 * brackets, separated by commas, then the uri when the item is shareable. Example: title Song,
	 * no album, artist Band, year 1999 gives Song (Band, 1999). Without a title only the uri is
	 * used. The result always goes through the listening_to format, even for a null item or an
	 * empty description.
	 */
	private String describeItem(AudioItem info)
	{
		String description = "";
		if(info != null)
		{
			String title = info.title;
			if(title != null && title.length() > 0)
			{
				String detail1 = info.album;
				String detail2 = info.artist;
				String detail3 = info.year;
				boolean hasDetail1 = detail1 != null && detail1.length() > 0;
				boolean hasDetail2 = detail2 != null && detail2.length() > 0;
				boolean hasDetail3 = detail3 != null && detail3.length() > 0;
				if(hasDetail1 || hasDetail2 || hasDetail3)
				{
					description = title + " (";
					if(hasDetail1)
					{
						description += detail1;
						if(hasDetail2)
						{
							description += ", " + detail2;
						}
						if(hasDetail3)
						{
							description += ", " + detail3;
						}
					}
					else if(hasDetail2)
					{
						description += detail2;
						if(hasDetail3)
						{
							description += ", " + detail3;
						}
					}
					else if(hasDetail3)
					{
						description += detail3;
					}
					description += ")";
				}
				else
				{
					description = title;
				}

				// The uri is added only after a title; an item with no title already has its uri
				// as the whole description.
				if(info.isShareable())
				{
					if(description.length() > 0)
					{
						description += " ";
					}
					description += info.uri;
				}
			}
			else
			{
				String url = info.uri;
				if(url != null && url.length() > 0)
				{
					description = info.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request, then acts at once when storage writing is already granted, explains
	 * first when the system suggests a rationale, or asks directly. A direct request reports back
	 * to onRequestPermissionsResult with which as its request code; 1, 2 and 3 map to ringtone,
	 * notification and alarm sound.
	 */
	private void requestStoragePermission(final int which, int index)
	{
		permissionRequestCode = which;
		permissionTrackIndex = index;
		if(ContextCompat.checkSelfPermission(Radio249332.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(Radio249332.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener proceed = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichAnswer)
					{
						// The rationale dialog passes this one listener for both buttons, so the
						// pressed button is told apart here; only OK goes on to the system prompt,
						// using the stored request code.
						switch(whichAnswer)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio249332.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), proceed, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio249332.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
			}
		}
		else
		{
			// Already granted: the sound is set now and the pending request cleared, since no
			// permission callback will come.
			switch(which)
			{
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Explains, then on OK sends the user to this package's system write-settings screen with
	 * request code 50. onActivityResult picks the request back up from the stored fields and
	 * continues with the storage permission if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(int which, int index)
	{
		permissionRequestCode = which;
		permissionTrackIndex = index;
		DialogInterface.OnClickListener proceed = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichAnswer)
			{
				switch(whichAnswer)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.PelriTix"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request), proceed, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Reconciles the cache entry of every playlist item with the files on disk and, when the
	 * service is available, with playback state. It returns whether any entry changed, so
	 * onPostExecute redraws the list only then. The activity field must be set before execute,
	 * since doInBackground reads the playlist and both services through it right away.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Radio249332 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// When the service holds another playlist, an empty item stands in for its
					// current one and the current-item status step below is skipped.
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int id = 0; id < count && !isCancelled(); ++id)
					{
						AudioItem item = activity.playlist.getItem(id);
						if(item != null)
						{
							String uri = item.uri;
							CacheItem.CacheState state;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry flagged downloaded whose file is gone, or any such
								// entry while caching is off, loses the flag.
								if(cacheItem.downloaded)
								{
									boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);

									// make sure "keep" items still exist and mark as not downloaded if not
									if(!isCachedFile)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else
								{
									// An entry in the DOWNLOADED state without the flag gets the
									// flag when the file exists and falls back to NONE when it
									// does not; either way the list counts as changed.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);

										// make sure downloaded items still exist and mark as not downloaded if not
										if(isCachedFile)
										{
											activity.audioCacheService.setItemDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// trigger any queued downloads
								state = cacheItem.state;
								// With auto download on, a queued entry is handed back to the
								// download queue when the item can be downloaded and is not a live
								// stream; this does not count as a change.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem))
								{
									// if item is marked as playing or streaming, but isn't in the current list or isn't the current item, change the state to STOPPED
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}

							}
							// The current item's entry is forced to the service's state: STREAMING
							// or PLAYING while playing, PAUSED while paused. A stopped service
							// leaves the entry as it is.
							if(isCurrentList && isCurrentItem)
							{
								// ensure current item has correct status
								CacheItem.CacheState finalState;
								if(activity.audioService.isPlaying())
								{
									finalState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if(activity.audioService.isPaused())
								{
									finalState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									finalState = null;
								}
								if(finalState != null)
								{
									// set current status
									activity.audioCacheService.setItemStatus(uri, finalState);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// there's no audio service, let's check each file to make sure it's cached or not
					int count = activity.playlist.size();
					for(int id = 0; id < count && !isCancelled(); ++id)
					{
						AudioItem item = activity.playlist.getItem(id);
						if(item != null)
						{
							String uri = item.uri;
							if(activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.downloaded)
								{
									boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);

									// make sure "keep" items still exist and mark as not downloaded if not
									if(!isCachedFile)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);

										// make sure downloaded items still exist and mark as not downloaded if not
										if(isCachedFile)
										{
											activity.audioCacheService.setItemDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService serv = activity.audioCacheService;
			}
			return (changed);
		}

		/**
		 * A cancelled task changes nothing, and an unchanged result leaves the list alone.
		 */
		@Override
		protected void onPostExecute(Boolean changed)
		{
			if(!isCancelled())
			{
				if(changed)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the stored name through the cache service's file path and checks that the file
	 * exists; a missing service or a null or empty name counts as not cached.
	 */
	private static boolean isCachedFile(Radio249332 activity, String filePath)
	{
		boolean isCachedFile = false;
		if(activity.audioCacheService != null)
		{
			if(filePath != null && filePath.length() > 0)
			{
				File file = new File(activity.audioCacheService.getFilePath(filePath));
				isCachedFile = file.exists();
			}
		}
		return (isCachedFile);
	}

	/**
	 * The pause button shows only when isPlaying is true and this screen's playlist is the one the
	 * service holds; in every other case the play button shows. Example: the service is playing
	 * another screen's playlist, so this screen still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentPlaylist = isPlaying && isCurrentPlaylistActive();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only compares and never stores the value, so repeated calls with the same url keep giving
	 * the same answer. A null argument gives false.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastCheckedHtml));
	}

	/**
	 * The one listener serves both OK and cancel buttons, and callers switch on the button;
	 * dismissing without a button runs the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancelled)
	{
		new android.support.v7.app.AlertDialog.Builder(Radio249332.this).setMessage(message).setPositiveButton(android.R.string.ok, onPositive).setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancelled).create().show();
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and persists it as the enum name under PLAYLIST_MODE; commit writes synchronously. A
	 * null or empty toast text shows nothing, which the options menu paths rely on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		// set local value
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// set service value
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// write to preferences
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds the list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.PelriTix.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means no toolbar color: the primary color of the toolbar theme is used if the
	 * theme attribute resolves, otherwise themeColor keeps its previous value. Any other value is
	 * used directly. tintedColor is then the theme's text color for that background, and
	 * themeColor tints the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColors(int toolbarSwatch)
	{
		if(toolbarSwatch == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			themeColor = toolbarSwatch;
		}

		tintedColor = themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			tintedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// set play and pause icon colors
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if(playImage != null)
		{
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if(pauseImage != null)
		{
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(themeColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if(stopImage != null)
		{
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order, each failure ending with a toast: external storage mounted, a playlist,
	 * a valid index, not a live stream, and telephony for ringtones. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
	 * its outcome comes back as a broadcast.
	 */
	private void setAsSound(int index, int soundType)
	{
		final String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				boolean isValidIndex = playlist.isValidIndex(index);
				AudioItem info = isValidIndex ? playlist.getItem(index) : null;
				if(info != null)
				{
					if(info.type.isLiveStream())
					{
						// live streams can't be set as sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					final boolean phoneSupported = isPhoneSupported();
					if(!phoneSupported && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						// ringtones can't be set on wi-fi only devices
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", info);
					intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use; when the layout has no such view the call does nothing.
	 */
	private void setCurrentTimeText(String time)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Marks the index as current, reads the item through the list adapter and, when the service is
	 * known, hands it the playlist and starts the play action with the index. Nothing plays when
	 * the adapter, the item or the service is missing, though the playlist index has already
	 * moved.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes updateNowPlayingView look it up again and
				// write the new track's text, since it only sets the title while that reference is
				// null.
				trackTitleView = null;

				// Binding with the play intent covers the case where the service instance is known
				// but the binding was released.
				if(!audioServiceBound)
				{
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlayingView();
				}
			}
		}
	}

	private void setTrackTitleText(String status)
	{
		// The text is stored before the view lookup so it survives even when the view is absent.
		statusText = status;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Only the three RingtoneManager types used on this screen are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int text;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				text = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				text = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				text = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return (getString(text));
	}

	private static String getEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Builds an empty playlist shell with this screen's path and modes, parks it in the playlist
	 * manager, and starts the manager's EXPAND action with the resource arrays and the JSON file
	 * name, asking it to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver; meanwhile collapseRefreshAction expands the refresh item's action
	 * view.
	 */
	private void expandPlaylist()
	{
		final Intent expand = new Intent("com.PelriTix.Radio249332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249332_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio249332/radio_playlist_596408_412595_249332";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// SAVE CURRENT PLAYLIST IN PLAYLIST MANAGER FOR EXPANDER TO WORK WITH
		Radio249332_PlaylistManager.setCurrentPlaylist(expander.build());

		expand.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249332_track_files);
		expand.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249332_track_titles);
		expand.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249332_track_descriptions);
		expand.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249332_track_types);
		expand.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249332_playlist.json");
		expand.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// START THE EXPANDER
		startService(expand);

		collapseRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
	 * list position saved by savePlaybackState, 0 if none. It also consumes a pending auto play;
	 * unlike the service connection, a requested track here plays only when the service is stopped
	 * or paused on another playlist, and is discarded otherwise.
	 */
	private void refreshTrackList()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249332));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences savedPlaylist = getPreferences(MODE_PRIVATE);
		if(savedPlaylist != null)
		{
			int listIndex = savedPlaylist.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if(autoStartPending)
			{
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
				{
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL only
	 * when neither exists. The returned value is whatever the source holds, null included.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return (playlist.shuffleMode);
			}
			if(audioService != null)
			{
				return (audioService.getShuffleMode());
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (shuffleMode);
	}

	/**
	 * Same pattern as setShuffleMode: service, local playlist, then REPEAT_MODE in the shared
	 * preferences, with an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index, to the activity's own preferences. Nothing is saved
	 * before the layout manager exists; refreshTrackList reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences savedPlaylist = getPreferences(MODE_PRIVATE);
			if(savedPlaylist != null)
			{
				SharedPreferences.Editor editor = savedPlaylist.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. When
	 * the service's playlist no longer matches the local one, the new list must be the same
	 * playlist or nothing happens; its current index is then taken from the service, or found by
	 * the service's current item, then by that item's uri. The service's playback state is copied
	 * over before the handover.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();

				if(!servicePlaylist.matches((Object) playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// CHECK TO SEE IF INDEX WE'RE EXPECTING MATCHES SERVICE'S CURRENT INDEX
					int newIndex = servicePlaylist.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						// USE AN INDEX LOOKUP BASED ON THE ITEM FROM THE SERVICE TO FIND THE CORRECT INDEX
						AudioItem newItem = audioService.getCurrentItem();
						if(newItem != null)
						{
							newIndex = newPlaylist.indexOf(newItem);
							if(newIndex == -1)
							{
								// USE THE URL TO DETERMINE THE INDEX IN THE NEW LIST
								newIndex = newPlaylist.indexOfUri(newItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Expands the refresh item's action view now when the item is known. Before the options menu
	 * has found it, the request is stored in startProgressWhenReady and onCreateOptionsMenu calls
	 * back here.
	 */
	private void collapseRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Acts only when this screen's playlist is the service's. The title is written only when the
	 * title view has not been looked up yet, so playTrackAt and onStop clear that reference to
	 * force a rewrite. While playing, the once-a-second position updater is scheduled.
	 */
	private void updateNowPlayingView()
	{
		if(audioService != null && (isCurrentPlaylistActive()))
		{
			if(audioService.hasCurrentTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if(position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
				{
					if(timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE action starts, so it is already in
	 * place when the action runs; the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.PelriTix.Radio249332.PlaylistManager.action.SAVE", null, this, Radio249332_PlaylistManager.class);
		save.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249332_playlist.json");
		Radio249332_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
	 * the playlist in the second case. onCreate passes 0 when a track info dialog is to be
	 * restored and one day, 86,400,000 ms, otherwise.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent load = new Intent("com.PelriTix.Radio249332.PlaylistManager.action.LOAD", null, this, Radio249332_PlaylistManager.class);
		load.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249332_playlist.json");
		load.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * True only when the service exists, a local playlist exists and both describe the same
	 * playlist; the service broadcast receiver ignores everything while this is false.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Needs the time view to have been looked up already; otherwise nothing blinks.
	 */
	private void startTimeBlink()
	{
		if(textBlinker != null && timeCurrentView != null)
		{
			textBlinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always leaves the time visible, whatever phase the blink was in.
	 */
	private void stopTimeBlink()
	{
		if(textBlinker != null)
		{
			textBlinker.stop();
			if(timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below Android 6.0 (API 23) no runtime grant exists for system settings, so the answer is
	 * true.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return (canWrite);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as unsupported; a device with no telephony service at all is
	 * treated as supported.
	 */
	private boolean isPhoneSupported()
	{
		boolean supported = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			switch(phoneType)
			{
				case TelephonyManager.PHONE_TYPE_NONE:
				{
					// device is wi-fi only
					supported = false;
					break;
				}
				default:
				{
					// all others mean it's either a phone or a tablet with SIM capability
					supported = true;
					break;
				}
			}
		}
		return (supported);
	}

	/**
	 * Rewinds the seek bar and clock; this is also where the seek bar reference is looked up, and
	 * the other updates skip the bar while it is null.
	 */
	void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh item's action view when it exists and drops any pending expand request
	 * either way.
	 */
	private void expandRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Handle playlist item selection events.
	 */
	@Override
	public void onItemClick(int index)
	{
		/* Start playback of the selected item in the list. */
		if(index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handle playlist item context menu events.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if(playlist != null)
		{
			boolean isValidIndex = playlist.isValidIndex(index);
			AudioItem item = isValidIndex ? playlist.getItem(index) : null;
			if(isValidIndex)
			{
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneAllowed && isPhoneSupported())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationAllowed)
				{
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmAllowed)
				{
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareAllowed)
				{
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio249332_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		final Resources resources = getResources();
		return(resources.getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper, with the material style name, whether the parent screen can be
		// reached.
		return(activityHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request 50 is the return from the write-settings screen. If writing is now allowed and a
		// request is still stored, the flow resumes with the storage permission; otherwise the
		// stored request is dropped. Every result is also passed to the base class.
		switch(requestCode)
		{
			// back from the write settings screen: let's try to set sound again
			case 50:
			{
				if(canWriteSystemSettings())
				{
					if(permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						requestStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					// if we couldn't get the permission, give up
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			final int id = view.getId();
			// Play sends the service the local playlist and its current index, or 0 with no
			// playlist, rather than resuming a given item; pause and stop send their actions only
			// when the service is known.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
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
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if(isCurrentPlaylistActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isCurrentPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL, null
				// included, switches to SEQUENTIAL.
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a missing playlist
				// or mode as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index and the group id names the action, as set up by the track
		// menu. Every listed group reports the selection handled even when its checks skip the
		// action; unknown groups and an id of -1 go to the base class.
		final int index = item.getItemId();
		if(index != -1)
		{
			Intent intent = null;
			final int groupId = item.getGroupId();
			switch(groupId)
			{
				// get track info
				case 6:
				{
					// trackInfoItem must be set before showDialog(3), whose prepare step reads it
					// to start the fetch.
					if(playlist != null)
					{
						AudioItem info = playlist.getItem(index);
						if(info != null)
						{
							boolean isLive = info.type.isLiveStream();
							trackInfoItem = info;
							showDialog(3);
						}
					}
					break;
				}
				// download and play
				case 11:
				{
					if(playlist != null)
					{
						AudioItem info = playlist.getItem(index);
						if(info != null)
						{
							// Builds a pending play request with the track, player type, playlist
							// id, manager prefix, title and a pending load of the playlist file,
							// then asks the cache to download the item and fire that request when
							// done. Each PendingIntent gets its own request code from IdGenerator,
							// because PendingIntents that differ only in extras count as the same
							// one.
							if(info.isDownloadable() && !info.type.isLiveStream())
							{
								int requestCode = IdGenerator.next();
								Playlist listToCache = playlist;
								String title = info.title;

								Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
								if(listToCache != null)
								{
									playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", listToCache.id);
								}
								playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249332_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.PelriTix.extra.TITLE", title);
								}
								Intent loadIntent = Radio249332_PlaylistManager.createLoadIntent(this, "Radio249332_playlist.json");
								playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if(pendingIntent != null)
								{
									// With no bound cache service the same download is requested
									// through a DOWNLOAD intent carrying the uri, the autoplay
									// flag and the pending play request.
									if(audioCacheService != null)
									{
										audioCacheService.download(info.uri, false, true, pendingIntent);
									}
									else
									{
										intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.PelriTix.extra.FROM_URI", info.uri);
										intent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
										intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				// queue download
				case 12:
				{
					if(playlist != null)
					{
						AudioItem info = playlist.getItem(index);
						if(info != null)
						{
							// Queues the download without autoplay; live streams and items that
							// cannot be downloaded are skipped.
							if(info.isDownloadable() && !info.type.isLiveStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.queueDownload(info.uri);
								}
								else
								{
									intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.PelriTix.extra.FROM_URI", info.uri);
									intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				// cancel download
				case 13:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if(playlist != null && audioCacheService != null)
					{
						AudioItem info = playlist.getItem(index);
						if(info != null)
						{
							audioCacheService.cancelDownload(info.uri);
						}
					}
					break;
				}
				// delete
				case 19:
				{
					if(playlist != null)
					{
						AudioItem info = playlist.getItem(index);
						if(info != null)
						{
							// Deletion goes to the bound service, or through a DELETE intent with
							// the uri when none is bound.
							if(audioCacheService != null)
							{
								audioCacheService.delete(info.uri);
							}
							else
							{
								intent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.PelriTix.extra.FROM_URI", info.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// play
				case 14:
				case 15:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// pause
				case 16:
				{
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service holds; other rows are ignored.
					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// stop
				case 17:
				{
					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// reset
				case 18:
				{
					if(audioService != null && playlist != null)
					{
						boolean resetPlaybackState = false;
						// For the playing track the service rewinds and the cache progress is
						// reset; for any other track only the cache progress is reset, which needs
						// the cache service. The list is redrawn only when something was reset.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();

							if(audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(index), 0);
							}

							resetPlaybackState = true;
						}
						else
						{
							if(audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(index), 0);
								resetPlaybackState = true;
							}
						}
						if(resetPlaybackState)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// set as ringtone
				case 1:
				{
					// Without the system settings grant the user is first sent to the settings
					// screen; with it the flow goes on to the storage permission. Notification and
					// alarm below follow the same path with codes 2 and 3.
					if(ringtoneAllowed)
					{
						if(canWriteSystemSettings())
						{
							requestStoragePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				// set as notification sound
				case 2:
				{
					if(notificationAllowed)
					{
						if(canWriteSystemSettings())
						{
							requestStoragePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				// set as alarm sound
				case 3:
				{
					if(alarmAllowed)
					{
						if(canWriteSystemSettings())
						{
							requestStoragePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				// share
				case 4:
				{
					if(shareAllowed)
					{
						if(playlist != null)
						{
							AudioItem info = playlist.getItem(index);
							if(info != null)
							{
								// A text that is still empty falls back to the app name in the
								// listening_to format; the chooser starts only when an intent was
								// built.
								String text = describeItem(info);
								if(text.length() == 0)
								{
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				default:
				{
					return (super.onContextItemSelected(item));
				}
			}
			return (true);
		}
		return (super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs first, before any of the view lookups below.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249332_activity_title);

		// INFLATE RADIO CONTROLS
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			// The controls layout replaces the stub; an inflated id of -1 keeps the id given in
			// the layout itself.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// INITIALIZE PLAY/PAUSE/STOP BUTTONS
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// INITIALIZE TRACK LIST
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since the calls here do not check for null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appTitleResId == -1)
		{
			appTitleResId = AppUtils.getAppNameResId(this);
		}

		boolean autoResume = false;
		boolean trackInfoPending = false;

		// Restores what onSaveInstanceState wrote. A dialog that was showing, or an info request
		// still pending, marks trackInfoPending so the playlist load below asks for max age 0.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastCheckedHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// AutoPlayTrack picks a track to start; fromNotification marks a return to a running
			// session.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoResume = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto start only on a fresh launch that did not come from a notification. Example: after
		// a rotation the saved state is non-null, so nothing restarts.
		autoStartPending = !(savedInstanceState != null || autoResume);

		// CHECK STATUS OF PLAYLIST
		boolean needsPlaylist = !Radio249332_PlaylistManager.isLoadingOrExpanding(this);

		// IF WE NEED A LOCAL PLAYLIST, THEN GET OR UPDATE ONE. OTHERWISE, UPDATE FROM PLAYLIST MANAGER WHEN IT'S RUNNING.
		if(needsPlaylist)
		{
			// The manager is idle, so this screen gets its playlist now: expandable playlists are
			// loaded from the saved JSON file through the manager, others are built straight from
			// the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249332_track_types, R.array.Radio249332_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				long maxAgeMillis;
				if(showingTrackInfo || trackInfoPending)
				{
					maxAgeMillis = 0L;
				}
				else
				{
					// 1000 ms times 60 times 60 times 24 gives one day, 86,400,000 ms.
					long millisecsPerDay = 1000L * 60L * 60L * 24L;
					maxAgeMillis = millisecsPerDay;
				}

				loadPlaylistWithMaxAge(maxAgeMillis);
			}
			else
			{
				// EXPAND RES FILE INTO LOCAL PLAYLIST
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio249332/radio_playlist_596408_412595_249332";
				expander = expander.fromResources(this, R.array.Radio249332_track_files, R.array.Radio249332_track_titles, R.array.Radio249332_track_descriptions, R.array.Radio249332_track_types);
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
			// The manager is already busy, so its broadcast will bring the playlist. On a fresh
			// start the expandable flag and the refresh item are worked out here, and while the
			// manager is expanding the refresh action view is expanded.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249332_track_types, R.array.Radio249332_track_files);
			}
			if(Radio249332_PlaylistManager.isExpanding(this))
			{
				collapseRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// GET CURRENT DISPLAY ROTATION
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks for the toolbar theme's own color until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the collected track info and dialog 3 is the progress dialog while it is
		// fetched; both are filled or started in onPrepareDialog.
		switch(id)
		{
			case 2:
			{
				// Inflated each time the dialog is created and kept in trackInfoView so
				// onPrepareDialog and onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return(new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create());
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and forgets the request; removeDialog drops
						// the cached dialog so the next request creates a new one.
						if(trackInfoTaskRef != null)
						{
							trackInfoTaskRef.cancel(true);
							clearTrackInfo();
							removeDialog(3);
						}
					}
				});
				return(progressDialog);
			}
			default:
			{
				return(super.onCreateDialog(id));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action with its icon when sharing is enabled and removed
		// otherwise.
		if(shareEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; an expand request stored before
		// the menu existed is applied now that the item is known.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				collapseRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any info fetch still running and drops the service reference.
		if(trackInfoTaskRef != null)
		{
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch(itemId)
		{
			case R.id.refresh:
			{
				// The visible position is saved before expanding so the refreshed list can scroll
				// back to it.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// The shuffle items leave handled false, so after the mode is set the selection is
				// also passed to the base class.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.share:
			{
				String text = "";
				// Prefers the service's now playing text, unless it is the no_track string, plus
				// the uri of a shareable current item; without a current track in the service it
				// describes the local playlist's current item; an empty result falls back to the
				// app name.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem info = audioService.getCurrentItem();
					if(info != null && info.isShareable())
					{
						if(text.length() > 0)
						{
							text += " ";
						}
						text += info.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// Always answers with the no current track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat items count as handled only when a playlist exists; otherwise the base
				// class gets them.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			default:
			{
				handled = false;
			}
		}
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
			{
				return(true);
			}
			return(false);
		}
		return(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause, so refreshTrackList can
		// restore the position.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
			{
				// Runs on each showing of dialog 2. The title falls back to track_has_no_title;
				// artist, album, year, station details and description each show heading, divider
				// and text only when non-empty and hide all three otherwise.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(trackTitleTextView != null)
					{
						trackTitleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistName = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeadingTextView != null)
						{
							artistHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(artistDivider != null)
						{
							artistDivider.setVisibility(View.VISIBLE);
						}
						if(artistName != null)
						{
							artistName.setText(trackInfoArtist);
							artistName.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeadingTextView != null)
						{
							artistHeadingTextView.setVisibility(View.GONE);
						}
						if(artistDivider != null)
						{
							artistDivider.setVisibility(View.GONE);
						}
						if(artistName != null)
						{
							artistName.setVisibility(View.GONE);
						}
					}
					View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumName = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeadingTextView != null)
						{
							albumHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(albumDivider != null)
						{
							albumDivider.setVisibility(View.VISIBLE);
						}
						if(albumName != null)
						{
							albumName.setText(trackInfoAlbum);
							albumName.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeadingTextView != null)
						{
							albumHeadingTextView.setVisibility(View.GONE);
						}
						if(albumDivider != null)
						{
							albumDivider.setVisibility(View.GONE);
						}
						if(albumName != null)
						{
							albumName.setVisibility(View.GONE);
						}
					}
					View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearName = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeadingTextView != null)
						{
							yearHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(yearDivider != null)
						{
							yearDivider.setVisibility(View.VISIBLE);
						}
						if(yearName != null)
						{
							yearName.setText(trackInfoYear);
							yearName.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeadingTextView != null)
						{
							yearHeadingTextView.setVisibility(View.GONE);
						}
						if(yearDivider != null)
						{
							yearDivider.setVisibility(View.GONE);
						}
						if(yearName != null)
						{
							yearName.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastName = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeadingTextView != null)
						{
							shoutcastHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if(shoutcastName != null)
						{
							shoutcastName.setText(trackInfoShoutcast);
							shoutcastName.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeadingTextView != null)
						{
							shoutcastHeadingTextView.setVisibility(View.GONE);
						}
						if(shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.GONE);
						}
						if(shoutcastName != null)
						{
							shoutcastName.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeadingTextView != null)
						{
							descriptionHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll is applied after the current layout pass,
								// once the description text is in place.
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
						if(descriptionHeadingTextView != null)
						{
							descriptionHeadingTextView.setVisibility(View.GONE);
						}
						if(descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.GONE);
						}
						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				// Reached through showDialog(3) from the track-info menu action. Each branch ends
				// in showTrackInfoDialog or the file callback, which remove this progress dialog.
				if(trackInfoItem != null)
				{
					// live streams: read station info from the stream
					if(trackInfoItem.type.isLiveStream())
					{
						// A live stream's station info is fetched only when its url differs from
						// lastCheckedHtml; otherwise the dialog opens at once with empty stream
						// info, showing the item's title and description only.
						final String url = trackInfoItem.uri;

						if(isNewHtml(url))
						{
							StreamInfoTask2 task = new StreamInfoTask2(new Radio249332TrackListener(this, trackInfoItem));
							trackInfoTaskRef = task;
							task.execute(url);
						}
						else
						{
							StreamInfo info = StreamInfo.empty();
							showTrackInfoDialog(trackInfoItem, info);
						}
					}
					else
					{
						// Non-live items read tags either from an asset or from the stream url;
						// both tasks report to the same callback.
						final AudioItem item = trackInfoItem;
						final TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// The file's tags, or empty ones without them; title and description
								// come from the item.
								removeDialog(3);
								clearTrackInfo();
								setTrackInfo(item, null);
								if(info != null)
								{
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								}
								updateTrackInfoViews();
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						// asset file
						if(trackInfoItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTaskRef = task;
							try
							{
								// The asset path is the item uri under the playlist folder, or the
								// uri alone when the folder is null or empty. Example: folder
								// music and uri a.mp3 open music/a.mp3. A failed open shows the
								// dialog with empty info instead.
								String relativePath = trackInfoItem.uri;
								String folderPath = this.playlist.folder;
								AssetFileDescriptor assetFile = getAssets().openFd((folderPath == null || "".equals(folderPath)) ? relativePath : (folderPath + "/" + relativePath));
								task.execute(assetFile);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								clearTrackInfo();
								if(mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfoDialog(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						// stream file
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTaskRef = task;
							task.execute(trackInfoItem.uri);
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so an error runnable is posted
					// instead.
					if(mainHandler != null)
					{
						mainHandler.post(new Radio249332ErrorRunnable(this));
					}
				}
				break;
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
		// Request codes 1 to 3 match those stored by requestStoragePermission. A grant sets the
		// sound for the stored track; a denial does nothing more. The stored request is cleared in
		// every case, unknown codes included.
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react: after an expansion the playlist is expanded again,
		// after a save it is reloaded with a one-day maximum age, and other statuses do nothing.
		// AdHelper.resume runs only in this case as well.
		if(playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Radio249332_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(1000L * 60L * 60L * 24L);
			}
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
		// Marks that the activity is being recreated with retained state; onPause clears the mark.
		retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the keys onCreate reads back; the scroll position is read from the dialog and
		// written only while the dialog is showing.
		if(trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastCheckedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and the player type unless a binding is already open or
		// pending; the connection callback finishes the setup.
		if(!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter serviceFilter;
		// Each receiver is registered only while its field is null, so a start after a stop
		// registers it again and repeated starts without a stop do not register twice.
		if(audioServiceReceiver == null)
		{
			serviceFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.PelriTix.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		IntentFilter ringtoneFilter;
		if(setRingtoneReceiver == null)
		{
			ringtoneFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		IntentFilter filter;

		if(playlistManagerReceiver == null)
		{
			filter = new IntentFilter("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses the service only if it is already connected; otherwise the connection callback
		// makes the same update.
		updateNowPlayingView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding it.
		if(playlistExpandable && !Radio249332_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// The cache check is cancelled and the time left visible before the service binding is
		// released.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		stopTimeBlink();
		if(audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// The in-flight flag is cleared here as well, so a bind that never connected is
			// released and onStart binds again.
			audioServiceBinding = false;
		}
		// Receivers are unregistered and nulled so onStart registers them again.
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart, and the refresh
		// action view is collapsed.
		trackTitleView = null;
		seekBar = null;
		expandRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarColor)
	{
		// A swatch of -1 leaves the controls bar background unchanged; the toolbar color goes to
		// applyToolbarColors, where -1 means using the theme color.
		if(toolbarSwatch != -1)
		{
			swatchColor = toolbarSwatch;
			LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
			if(radioControls != null)
			{
				radioControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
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
	 * Forgets the request at once, then through mainHandler replaces the progress dialog with the
	 * info dialog filled from the item and stream info. Because the dialog work is posted, it can
	 * be called from a task callback.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo info)
	{
		clearTrackInfo();
		if(mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished request: its task and its item.
	 */
	void clearTrackInfo()
	{
		trackInfoTaskRef = null;
		trackInfoItem = null;
	}

	/**
	 * A new dialog always opens at the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * A null stream info or the shared empty instance, compared by reference, gives the item's own
	 * title and no station block. Otherwise the title gains the song title after a blank line, and
	 * the station block lists online status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Example: title Station with song Tune gives Station, an empty
	 * line, then Tune. Artist, album and year are cleared for callers to fill.
	 */
	private void setTrackInfo(AudioItem info, StreamInfo streamInfo)
	{
		if(streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (info.title + newline + newline + streamInfo.getSongTitle()) : info.title;
			trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
				newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
				newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
				newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = info.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = info.description;
	}

	/**
	 * Receives the playlist manager's results and swaps in the playlist it produced.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced, since it compares against the
				// old one; a service with no playlist counts as the same. Repeat mode resets to
				// OFF while the shuffle mode is carried over from the old playlist.
				boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio249332_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new playlist is synced with the service, shown, written back to the JSON
					// file and given to the service when the service was on this playlist; a
					// paused session restarts the blinking time.
					syncPlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if(playlistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingView();
					if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load without writing the file, which the expansion itself saves;
				// the refresh action view then collapses even when no playlist came back.
				boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio249332_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					if(playlistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				expandRefreshAction();
			}
			else if("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.PelriTix.Radio249332.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String playlistStatus = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
				if(playlistStatus != null)
				{
					// valueOf throws for a status name outside PlaylistStatus. Only an expansion
					// error collapses the refresh action view; saving and loading errors change
					// nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							expandRefreshAction();
							break;
						}
					}
				}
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
			if("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.PelriTix.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Playback broadcasts from the service, applied to the controls row and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another screen's playlist are ignored entirely.
			if(!isCurrentPlaylistActive())
			{
				return;
			}
			if("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
			{
				final String audioState = intent.getStringExtra("com.PelriTix.extra.STATE");
				int playerType = intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
				// The state name must be a PlaybackState constant, else valueOf throws. Preparing
				// shows the new title and the pause button and rewinds the clock; Stopped rewinds,
				// shows play and blanks the title unless it is unset or already reads no_track;
				// Playing refreshes the row; Paused shows play and blinks the time. The list is
				// redrawn for every state.
				switch(AudioService.PlaybackState.valueOf(audioState))
				{
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Playing:
					{
						updateNowPlayingView();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position goes to the seek bar when it has been looked up, and to the
					// time text as formatted minutes and seconds either way.
					int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text arriving while the
				// service is stopped is blanked unless the current title is unset or already reads
				// no_track.
				if(trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackTitle = "";
						}
					}
				}
				setTrackTitleText(trackTitle);
			}
			else if("com.PelriTix.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.PelriTix.broadcast.ERROR".equals(action))
			{
				// Service errors replace the track title; an error without a message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
}
