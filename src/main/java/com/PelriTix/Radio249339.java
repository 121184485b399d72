/*
 * Shows one radio playlist as a list with transport controls and drives playback through a bound
 * AudioService, while AudioCacheService handles downloads. The playlist comes from
 * Radio249339_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through local broadcasts. PlaylistManagerReceiver adopts each new list, syncs it with the
 * service and redraws the rows. AudioServiceReceiver copies state, position and title broadcasts
 * into the controls, but only while the service plays this activity's list. Each row's context
 * menu encodes an action as group id plus row position; the actions include a track-info fetch
 * shown through progress dialog 3 and result dialog 2, and setting a sound, which chains the
 * write-settings and storage permissions through pendingPermissionRequest and
 * pendingPermissionType. onStart binds the service and registers the receivers and onStop undoes
 * both, so code that uses the service must cope with it being null or unbound.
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

public class Radio249339 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener   {
	// analytics
	private static boolean enabled = true;

	/**
	 * Fixed category label that the base class reports to analytics for this screen.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio249339_activity_title);
	}

	/**
	 * Lower-cases the type label and appends a suffix, so the result is "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	// services
	private AudioService audioService;
	/**
	 * True only from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 * playTrackAt checks it to choose between binding again and just refreshing the now-playing
	 * bar.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when cacheConnection connects. When it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an intent, and cancelling does nothing.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
	 * in onStop, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// activity/task helpers
	class AudioCacheSyncTask extends AsyncTask  {
		/**
		 * Activity whose playlist, services and list view the task reads. It must be set before
		 * execute, because doInBackground dereferences it straight away.
		 */
		Radio249339 cacheSyncPlaylist;

		/**
		 * On a background thread, checks each playlist item's cache entry against the files on
		 * disk. Entries marked downloaded lose that mark when caching is off or the file is gone.
		 * Entries in DOWNLOADED state get the flag set or drop to NONE. Queued downloads resume
		 * when auto download is allowed, and stale PLAYING/STREAMING marks go back to STOPPED. The
		 * returned Boolean tells onPostExecute whether any row changed.
		 */
		@Override

		protected Object doInBackground(Object[] unused) {
			boolean cacheEnabled;
			boolean cacheChanged = false;
			// With no playlist or no cache service there is nothing to check, and the result stays
			// false.
			if (cacheSyncPlaylist.playlist != null && cacheSyncPlaylist.audioCacheService != null) {

				cacheEnabled = CachePreferences.isCacheEnabled();
				boolean mobileOkay = CachePreferences.isAutoDownloadEnabled();

				// With the audio service present, the loop also derives live play states for the
				// current track. Without it, only the file checks in the else branch run.
				if (cacheSyncPlaylist.audioService != null) {
					AudioItem current;
					boolean isCurrent;
					// The service may be playing another screen's playlist. Only when it holds
					// this one does its current item count as current here.
					boolean playlistActive = cacheSyncPlaylist.playlist.isSamePlaylist(cacheSyncPlaylist.audioService.getPlaylist());
					CacheItem cacheItem;

					// if play list is active
					if (playlistActive) {
						current = cacheSyncPlaylist.audioService.getCurrentItem();
					} else {
						// When another playlist is active, items are compared with
						// AudioItem.empty() instead of the service's track.
						current = AudioItem.empty();
					}


					// loop through audio items
					int count = cacheSyncPlaylist.playlist.size();
					AudioItem audioItem;
					String itemUrl;

					for (int i = 0; i < count; i++) {
						// Checked on every item, so a cancel from onStop ends the loop early. The
						// result gathered so far is returned, but AsyncTask calls onCancelled
						// instead of onPostExecute after a cancel, so the list is not redrawn.
						if (isCancelled()) return new Boolean(cacheChanged);
						audioItem = cacheSyncPlaylist.playlist.getItem(i);

						if (audioItem != null) {
							itemUrl = audioItem.uri;
							// Decides below whether this row receives the service's live play
							// state.
							isCurrent = audioItem.isSameAs(current);

							// is item being cached?
							if (cacheSyncPlaylist.audioCacheService.hasEntry(itemUrl)) {
								cacheItem = cacheSyncPlaylist.audioCacheService.getItem(itemUrl);

								// file that has been selected for caching
								if (cacheItem.downloaded) {
									// check that the cached file still exists
									boolean cacheValid = false;
									// A file counts as cached only if caching is enabled, the
									// entry names a non-empty file, and that file exists at the
									// cache service's path. Turning caching off therefore clears
									// the downloaded mark of each such entry on the next sync.
									if (cacheEnabled && cacheSyncPlaylist.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File f = new File(cacheSyncPlaylist.audioCacheService.getFilePath(cacheItem.fileName));
											if (f.exists()) {
												cacheValid = true;
											}
										}
									}

									// Clearing the flag also sets cacheChanged, so the row is
									// redrawn without its downloaded marker.
									if (!cacheValid) {
										cacheSyncPlaylist.audioCacheService.setItemDownloaded(itemUrl, false);
										cacheChanged = true;
									}
								} else {
									// make sure status is updated
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check that the cached file still exists
										boolean cacheValid = false;
										// Here the state says DOWNLOADED but the flag is not set.
										// A surviving file sets the flag, a missing one resets the
										// state to NONE, and either way the row counts as changed.
										if (cacheEnabled && cacheSyncPlaylist.audioCacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File f = new File(cacheSyncPlaylist.audioCacheService.getFilePath(cacheItem.fileName));
												if (f.exists()) {
													cacheValid = true;
												}
											}
										}

										if (cacheValid) {
											cacheSyncPlaylist.audioCacheService.setItemDownloaded(itemUrl, true);
										} else {
											cacheSyncPlaylist.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}

										// cached file state has changed
										cacheChanged = true;
									}
								}

								// A QUEUED item resumes only when auto download is allowed and the
								// item is a downloadable, non-live track. PLAYING or STREAMING
								// marks are reset to STOPPED unless the item is the current track
								// of the active playlist. For example, after the user switches
								// tracks, the old track's PLAYING mark becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (mobileOkay && state == CacheItem.CacheState.QUEUED) {
									// resume queued download
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheSyncPlaylist.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrent)) {
									// reset state
									cacheSyncPlaylist.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);

									cacheChanged = true;
								}
							}

							// is current track
							if (playlistActive && isCurrent) {
								// if playing
								if (cacheSyncPlaylist.audioService.isPlaying()) {
									// if streaming
									if (cacheSyncPlaylist.audioService.isStreaming()) {
										// The current track's state follows the service: STREAMING
										// while it plays from a stream, PLAYING while it plays
										// otherwise, and PAUSED when paused. A stopped service
										// leaves the entry unchanged.
										cacheSyncPlaylist.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);

										cacheChanged = true;
									} else {
										cacheSyncPlaylist.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);

										cacheChanged = true;
									}
								} else if (cacheSyncPlaylist.audioService.isPaused()) {
									cacheSyncPlaylist.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);

									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// loop through audio items
					int count = cacheSyncPlaylist.playlist.size();
					AudioItem audioItem;

					// Without the audio service the same downloaded and DOWNLOADED checks run, but
					// no play states are set or reset.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) return new Boolean(cacheChanged);
						audioItem = cacheSyncPlaylist.playlist.getItem(i);

						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							CacheItem cacheItem;

							// is item being cached?
							if (cacheSyncPlaylist.audioCacheService.hasEntry(itemUrl)) {
								cacheItem = cacheSyncPlaylist.audioCacheService.getItem(itemUrl);

								// file that has been selected for caching
								if (cacheItem.downloaded) {
									// check that the cached file still exists
									boolean cacheValid = false;
									if (cacheEnabled && cacheSyncPlaylist.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File f = new File(cacheSyncPlaylist.audioCacheService.getFilePath(cacheItem.fileName));
											if (f.exists()) {
												cacheValid = true;
											}
										}
									}

									if (!cacheValid) {
										cacheSyncPlaylist.audioCacheService.setItemDownloaded(itemUrl, false);
										cacheChanged = true;
									}

								} else {
									// make sure status is updated
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check that the cached file still exists
										boolean cacheValid = false;
										if (cacheEnabled && cacheSyncPlaylist.audioCacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File f = new File(cacheSyncPlaylist.audioCacheService.getFilePath(cacheItem.fileName));
												if (f.exists()) {
													cacheValid = true;
												}
											}
										}

										if (cacheValid) {
											cacheSyncPlaylist.audioCacheService.setItemDownloaded(itemUrl, true);
										} else {
											cacheSyncPlaylist.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}

										// cached file state has changed
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(cacheChanged);
		}

		/**
		 * Runs on the main thread. It redraws the whole list only when the sync changed something
		 * and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result_) {
			Boolean result = (Boolean)result_;
			if (!isCancelled()) {
				if (result && cacheSyncPlaylist.recyclerView != null) {
					RecyclerView.Adapter adapter = cacheSyncPlaylist.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Cancelled and cleared in onStop, so a running sync does not continue after the activity is
	 * no longer visible.
	 */
	private AudioCacheSyncTask cacheSyncTask;

	/**
	 * Delegates to the static parentChecker with the fixed key "material"; all instances share
	 * that helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// dialog helpers
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
		// instead, so callers clear their pending state in both places.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Last swatch colour from onToolbarSwatchReady, painted on the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * -1 means not looked up yet. onCreate fills it once, and both share paths pass it to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Which sound is waiting on a permission: 1 ringtone, 2 notification, 3 alarm, as
	 * requestStorageForRingtone maps them. -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position of the track waiting to become a sound. It is always set and
	 * reset to -1 together with pendingPermissionRequest.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. Whether access was granted is read again from
	 * canWriteSettings rather than from resultCode. If granted, the flow continues to the storage
	 * step with the saved sound type and position; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						requestStorageForRingtone(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}

				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-read from preferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * The list on screen. It is replaced when the manager broadcasts a loaded or expanded list,
	 * and swapped for the service's own instance when both are the same playlist, so one current
	 * index is shared.
	 */
	private Playlist playlist;
	/**
	 * Discarded when the cache service disconnects.
	 */
	private PlaylistLoader playlistLoader;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
	 * once, by the service connection or by refreshTrackList, whichever first runs with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	// status UI
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setTimeText. It is also the target of the blink timer and the view the
	 * progress loop reposts on when there is no seek bar.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast reused for all messages, so quick repeated messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built with the refresh action. While it is null,
	 * showRefreshMenu records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * ARGB starting values, used until applyToolbarColor runs at the end of onCreate.
	 */
	private int toolbarBackground = 0xdfffffff;
	private int toolbarText = 0xdfffffff;

	// status data
	private String statusText;
	/**
	 * Set when bindService is requested, before the connection arrives. Together with serviceBound
	 * it stops onStart from binding twice and tells onStop that unbindService is due.
	 */
	private boolean serviceBinding = false;
	/**
	 * Tracks the cache connection in the same way serviceBound tracks the audio connection.
	 */
	private boolean cacheConnected;
	/**
	 * These four flags gate the sound and share entries in the row context menu and their
	 * handlers. As initialised, only share is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown always or removed.
	 */
	private boolean shareMenuVisible = true;

	// status flags
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. The first time the
	 * service and the playlist are both ready, track 0 plays if the service is stopped or paused
	 * on another playlist.
	 */
	private boolean autoPlayPending;
	/**
	 * True between a configuration-change retain and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
	 * can show it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set when the list is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Flipped on each blink tick. The tick shows the time view when the flag is true and hides it
	 * otherwise.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the main thread and can touch views.
	 */
	private final Handler handler = new Handler();

	// display rotation
	private int displayRotation = -1;

	// track info dialog
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is wanted or being fetched. Non-null means onPrepareDialog(3) should start a
	 * fetch, and it is saved under "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated in onCreateDialog(2) and reused for as long as that dialog exists.
	 */
	private View trackInfoView;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write from another thread is seen here. isNewHtml compares a stream URI with
	 * it, and an equal value skips the live-stream metadata fetch in favour of empty info.
	 */
	volatile String lastBadHtml;

	// audio services
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread after bindService from onStart or playTrackAt. It unwraps the
		// service, refreshes the now-playing bar, restarts the blink if paused, and then
		// reconciles playlists. If the service holds the same non-empty playlist, the activity
		// adopts the service's instance. If the service holds none, it is given this list without
		// starting playback. Finally it runs any pending auto play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The reference can give null, and the checks below allow for that.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// Nothing more can be reconciled before the list exists. Auto play then waits for
			// refreshTrackList.
			if (playlist == null || audioService == null) {
				return;
			}


			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (playlist.isSamePlaylist(servicePlaylist)) {
					// Sharing one instance keeps the highlighted current track in step with the
					// service.
					playlist = servicePlaylist;

					// The same player type 3 is written wherever this activity hands the service a
					// playlist or a play request.
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// A service with no playlist or an empty one receives this activity's list, but
				// nothing is played here.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}

			// auto play
			if (autoPlayTrack >= 0) {
				// An explicit track from the intent takes precedence over the generic pending auto
				// play and clears both, so refreshTrackList does not play again.
				playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// Track 0 plays only when that interrupts nothing: the service is stopped, or
				// paused on a different playlist. A service paused on this same list stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}

		// Only the bound flag drops. audioService keeps its last value until onDestroy clears it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at the shared "audio_cache.dat" file and preloads this
	 * screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheConnected = true;

			// set cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio249339_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the connection also discards playlistLoader.
			cacheConnected = false;

			playlistLoader = null;
		}
	};

	// UI updates
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// Each tick flips the time view between visible and invisible, making the position blink
		// while paused. Callers of stop() set it visible again, because the last tick may have
		// hidden it.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time text, then reposts itself every
	 * second while playing. The loop therefore ends by itself once playback stops. A position of
	 * -1 is shown as "0:00". Without a seek bar, the repost goes through timeCurrentView, which
	 * setTimeText has just looked up.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentTime = audioService.getPosition();

				if (currentTime != -1) {
					seekBar.setProgress(currentTime);

					setTimeText(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);

					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Only while playing. A pause or stop ends the chain, and updateNowPlaying
					// starts a new one when playback resumes.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int currentTime = audioService.getPosition();

				if (currentTime != -1) {
					setTimeText(TimeFormatter.format(currentTime));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}

	};

	/**
	 * Row tap from PlaylistAdapter. Negative positions, such as RecyclerView.NO_POSITION (-1), are
	 * ignored.
	 */
	@Override
	public void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}

		playTrackAt(pos);

		// analytics values are computed but not sent
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for one row. Each entry's item id is the row position and its group
	 * id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
	 * onContextItemSelected decodes. An invalid position gives an empty menu.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with a phone radio.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the playlist position. The sound
	 * actions check write-settings access first and storage second. Share builds a text intent. 6
	 * opens the progress dialog that starts the info fetch. 11 to 19 drive caching and playback
	 * for that row. Recognised groups end at the final return true even when they do nothing, and
	 * unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Item id -1 is not a row position, so the item belongs to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// With the flag off, break reaches the final return true, so the item is consumed
				// without any action.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 4: {
				if (shareAllowed) {
					// The share text lists the row's title, artist, album, year and, for shareable
					// items, its URI. If that text comes out empty, the app name is used instead.
					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String text = getListeningToText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();

						// Storing the item is what starts the fetch: onPrepareDialog(3) reads
						// trackInfoItem when the progress dialog appears.
						trackInfoItem = selectedItem;

						showDialog(3); // progress dialog
					}
				}
				return true;
			// Download and play. It builds a PLAY intent for the service and wraps it in a
			// PendingIntent that the cache service fires after the download. A second
			// PendingIntent that reloads the playlist file is attached to it. Only downloadable,
			// non-live items qualify.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// prepare service intents
						int playIntentId = IdGenerator.next();
						Playlist p = this.playlist;
						String selectedItemTitle = selectedItem.title;

						// play intent
						Intent audioServiceIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
						audioServiceIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
						if (p != null) {
							audioServiceIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", p.id);
						}

						// playlist manager
						audioServiceIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249339_PlaylistManager.getActionPrefix());
						if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
							audioServiceIntent.putExtra("com.PelriTix.extra.TITLE", selectedItemTitle);
						}

						// add playlist load intent
						Intent reloadIntent = Radio249339_PlaylistManager.createLoadIntent(this, "Radio249339_playlist.json");
						PendingIntent reloadCallback = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
						audioServiceIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", reloadCallback);

						// pending start service intent
						PendingIntent startCallback = PendingIntent.getService(this, playIntentId, audioServiceIntent, 0);
						if (startCallback != null) {
							// With the cache service bound the call is direct. Otherwise the same
							// request travels as a DOWNLOAD intent carrying the autoplay flag and
							// the callback.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, startCallback);
							} else {
								// create intent
								Intent cacheDownloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.PelriTix.extra.FROM_URI", selectedItem.uri);
								cacheDownloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
								cacheDownloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", startCallback);

								startService(cacheDownloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Returns early, so the analytics calls below run only when the
							// download was requested.
							return true;
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Queue-only download: the same eligibility as 11, but nothing plays when it
			// completes.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri);
						} else {
							// create intent
							Intent cacheDownloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheDownloadIntent.putExtra("com.PelriTix.extra.FROM_URI", selectedItem.uri);
							cacheDownloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);

							startService(cacheDownloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Both 14 and 15 just play the row.
			case 14:
			case 15:
				playTrackAt(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause takes effect only when the row is the service's current track in this same
			// playlist; otherwise nothing happens.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isCurrent = true;
						}
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioServiceIntent);
					}
				}
				break;
			// Resets the row's saved listening progress to 0. For the current track the service
			// position is also reset. The list is redrawn so the progress shown on rows updates.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					boolean removed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						isCurrent = true;
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						removed = true;
					}

					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Stop takes effect only under the same current-track condition as pause.
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isCurrent = true;
						}
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioServiceIntent);
					}
				}
				break;
			// Deletes the row's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(selectedItem.uri);
						} else {
							// create intent
							Intent cacheDeleteIntent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheDeleteIntent.putExtra("com.PelriTix.extra.FROM_URI", selectedItem.uri);

							startService(cacheDeleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Only the three types used here
	 * are accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks the request and hands the work to SetRingtoneService. External storage must be
	 * mounted, the playlist present, the position valid and the item not a live stream, and a
	 * ringtone also needs a phone radio. Each failure shows its own toast. The service reports
	 * back through a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		AudioItem item;

		// get external storage status
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are still allowed on devices without a
						// phone radio.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						Intent audioServiceIntent = new Intent(this, SetRingtoneService.class);
						audioServiceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
						audioServiceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						audioServiceIntent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						// start ringtone service
						startService(audioServiceIntent);
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android 6.0 (API 23) this permission is granted at install, so the answer is true.
	 * From then on it is a special permission checked with Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * First step of a sound action. It remembers the type and position, explains the request, and
	 * on OK opens the system write-settings screen with request code 50, so onActivityResult can
	 * resume. Cancel, back or the negative button clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = position;

		// inform user of write permission request
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A package: URI opens this application's own entry on that
								// screen, so the name must match the application id.
								intent.setData(Uri.parse("package:com.PelriTix"));
								startActivityForResult(intent, 50);

								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * Second step, which needs WRITE_EXTERNAL_STORAGE. If it is already granted, the sound is set
	 * at once and the pending pair cleared. If not, it is requested, with a rationale dialog first
	 * when Android says one is due. The request code is the sound type, so
	 * onRequestPermissionsResult knows which setter to call.
	 */
	private void requestStorageForRingtone(int permissionCode, int position) {
		pendingPermissionRequest = permissionCode;
		pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// inform user of write permission request
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio249339.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			}
		} else {
			// A code outside 1 to 3 sets nothing but still clears the pending pair.
			switch (permissionCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The permission code doubles as the sound type, and the position comes from
	 * pendingPermissionType saved before the request. A denial, or an empty result from an
	 * interrupted request, does nothing. The pending pair is cleared for every code, including
	 * those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionCode,
	                                       String permissions[], int[] grantResults) {
		switch (permissionCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Publishes the current list through the manager's static slot, then asks the manager service
	 * to write it to Radio249339_playlist.json. The static is set before startService, so the list
	 * is in place when the intent is handled.
	 */
	private void savePlaylist() {
		// save playlist intent
		Intent savePlaylistIntent = new Intent("com.PelriTix.Radio249339.PlaylistManager.action.SAVE", null, this, Radio249339_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249339_playlist.json");
		Radio249339_PlaylistManager.setCurrentPlaylist(playlist);

		// save data in service
		startService(savePlaylistIntent);
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible, as with an empty list),
	 * the playlist's playback state name and its current index in this activity's own preferences.
	 * refreshTrackList scrolls back to listIndex. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaylistIndex() {
		if (layoutManager != null) {
			int pos  = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			// save data in preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit the edits!
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file shared beyond this activity, unlike getPreferences, which is keyed
	 * by activity class. The shuffle and repeat choices are stored here.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.PelriTix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. Otherwise the mode is taken from the playlist, then from the
	 * service, and SEQUENTIAL is the last fallback. A saved name that is not a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else {
			return shuffleMode;
		}
	}

	// hands a newly loaded playlist to the audio service, keeping the current track if it is still in the list
	private void syncWithService(Playlist p) {
		// When the service's list does not match the shown list, the new list is adopted only if
		// it is the same playlist. The service's track is then found by the service playlist's
		// current index, if that still names the service's current item, or else by looking the
		// item up in the new list, first by identity and then by URI. Example: the service is at
		// index 4, but its item 4 is no longer the playing item; that item is found at 2 by URI,
		// so p's current index becomes 2.
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					// the new list must match the service's playlist, otherwise leave the service alone
					if (!servicePlaylist.isSamePlaylist(p)) {
						return;
					}

					int currentPos = servicePlaylist.getCurrentIndex();
					if (currentPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPos), audioService.getCurrentItem())) {
						// try audio service track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentPos = p.indexOf(currentItem);
							if (currentPos == -1) {
								currentPos = p.indexOfUri(currentItem.uri);
							}
						} else {
							currentPos = -1;
						}
					}

					// if position in range
					if (p.isValidIndex(currentPos)) {
						// set as current track
						p.setCurrentIndex(currentPos);
					}
				}

				// copy playback state
				p.playbackState = audioService.getState();
			}

			// Also reached when the service holds no list at all, so a fresh service receives this
			// one.
			audioService.setPlaylist(p);
			audioService.playerType = 3;
		}
	}

	/**
	 * Called with the fetch result, which is empty info or null on failure. It clears the request,
	 * then on the main thread closes the progress dialog, builds the title and listener summary,
	 * resets the tag fields to empty, and opens dialog 2, which onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		access$5200(this);

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String trackInfo;


					removeDialog(3); // progress dialog

					// The empty check compares identity with StreamInfo.empty(), so only that
					// exact object and null mean no metadata.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfo = "";
					} else {
						String separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// Example: station "Station A" playing "Song B" gives "Station A", a
							// blank line, then "Song B".
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 is reported as offline; any other value as online.
						trackInfo =
								getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = trackInfo;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Resets the scroll offset, so a new result does not open at the previous
					// offset.
					access$5000(Radio249339.this);
					showingTrackInfo = true;

					// showDialog reuses a dialog already created, and onPrepareDialog refills it
					// on each call.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the task and item of the finished request, so a late cancel does not touch it.
	 */
	static void access$5200(Radio249339 owner) {
		// Runs before the result is posted and when an asset cannot be opened. A later
		// onPrepareDialog(3) then finds no item and starts no second fetch.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
	}

	/**
	 * A newly filled info dialog starts scrolled to the top.
	 */
	static void access$5000(Radio249339 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Runs just before the info dialog is filled or shown. showTrackInfo has no step here: the
	 * request was already cleared by access$5200.
	 */
	static void access$5400(Radio249339 owner) {
	}

	/**
	 * Builds share text: the title, then "(artist, album, year)" with only the parts present, then
	 * the URI if the item is shareable. An item with no title falls back to its URI alone.
	 * Example: title "Song", artist "A", year "1999", no album, shareable URI u gives "Song (A,
	 * 1999) u". The result is always wrapped in the listening_to string, even when the text is
	 * empty.
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";

		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
				}
				if (hasArtist) {
					// if both present
					if (hasAlbum) {
						// if all present
						trackTitle += item.artist + ", " + item.album;
						if (hasYear) {
							trackTitle += (", " + item.year);
						}
					} else {
						// no album
						trackTitle += item.artist;
						if (hasYear) {
							trackTitle += (", " + item.year);
						}
					}
				} else {
					if (hasAlbum) {
						// just album
						trackTitle += item.album;
						if (hasYear) {
							trackTitle += (", " + item.year);
						}
					} else {
						// just year
						if (hasYear) {
							trackTitle += item.year;
						}
					}
				}
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += ")";
				}
				if (item.isShareable()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

				text = trackTitle;
			} else {
				String filePath = item.uri;
				if (filePath != null && filePath.length() > 0) {
					text = (item.uri);
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Guard used by the receivers and controls. When another playlist plays, service broadcasts
	 * are ignored and prev/next move only the local list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Expanding the refresh action view shows progress. Before the menu item exists, the request
	 * is remembered and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even when there is no menu item to collapse.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds a playlist from this screen's path and modes and publishes it through the manager's
	 * static slot. It then asks the manager service to expand it from the four track resource
	 * arrays and save the result to Radio249339_playlist.json. The reply comes back as
	 * PLAYLIST_EXPANDED or ERROR, and progress is shown until then.
	 */
	private void expandPlaylist() {
		// expand playlist
		Intent expandPlaylistIntent = new Intent("com.PelriTix.Radio249339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249339_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio249339/radio_playlist_596408_412595_249339";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist p = expander.build();
		Radio249339_PlaylistManager.setCurrentPlaylist(p);

		// stock playlist creation
		expandPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249339_track_files);
		expandPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249339_track_titles);
		expandPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249339_track_descriptions);
		expandPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249339_track_types);

		// save playlist
		expandPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249339_playlist.json");
		expandPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// load data in service
		startService(expandPlaylistIntent);

		showRefreshMenu();
	}

	/**
	 * Creates the adapter on first use, or else swaps in the current list, and restores the saved
	 * scroll row. Once the playlist and service both exist, it runs any pending auto play. Unlike
	 * onServiceConnected, an explicit track here also plays only if the service is stopped or
	 * paused on another list.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249339));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// restore list position from preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// listIndex defaults to 0, so a first run starts at the top of the list.
				layoutManager.scrollToPosition(pos);
			}
		}

		// auto play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;

				return;
			}

			if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the manager to load the saved file, passing a maximum age: 0 from onCreate while track
	 * info is shown or being fetched, otherwise 86400000 ms, which is 24 hours. The manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a fresh expand.
	 */
	private void schedulePlaylistLoad(long maxTimeBetweenDownloadsMilliSecs) {
		// load playlist
		Intent loadPlaylistIntent = new Intent("com.PelriTix.Radio249339.PlaylistManager.action.LOAD", null, this, Radio249339_PlaylistManager.class);

		loadPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249339_playlist.json");

		// download interval settings
		loadPlaylistIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeBetweenDownloadsMilliSecs);

		// load data in service
		startService(loadPlaylistIntent);
	}

	/**
	 * True for a non-null string that differs from lastBadHtml. The callers pass a stream URI.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Marks pos as current in the list. If the adapter has an item there and the service is
	 * present, it hands the list to the service and starts a PLAY intent for that index. Without a
	 * service only the current index changes. recyclerView must already exist, as onCreate
	 * ensures.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(pos);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				// create intent
				Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioServiceIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", pos);

				// start audio service
				startService(audioServiceIntent);

				// Dropping the cached view makes updateNowPlaying set the title again; it skips
				// the title while the view is cached.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Acts only for this activity's playlist. It shows the now-playing text when the title view
	 * was dropped, shows the position or 0:00, starts the once-a-second progress loop while
	 * playing, and syncs the play/pause buttons.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					// set the current position in seconds
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setTimeText(TimeFormatter.format(currentTime));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows pause while this playlist plays and play otherwise. A true flag is overridden when the
	 * service plays another playlist. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean flag) {
		boolean isPlaying = flag;

		if (isPlaying) {
			if (!isPlayingThisPlaylist()) {
				isPlaying = false;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up on first use and again after onStop, which does not clear it; null
	 * means the controls were not inflated.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it still reaches
	 * onSaveInstanceState.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// gui helpers
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Empty or null messages are ignored; the one Toast is reused and its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means none, so the controls keep their background, but the icon and text
	 * colours are still recomputed from foregroundColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(foregroundColor);
	}

	/**
	 * Resolves toolbarBackground: the toolbar theme's primary colour when given -1, or else the
	 * given colour. toolbarText becomes a text colour the theme picks for that background, or the
	 * background itself when there is no toolbar theme. Then the play, pause, stop, title and time
	 * views are tinted with toolbarBackground.
	 */
	private void applyToolbarColor(int color) {
		ImageView playView;
		ImageView pauseView;
		ImageView stopView;
		TextView titleView;
		TextView timeView;
		int themeResId;

		if (color == -1) {
			themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeResId);
				color = ThemeUtils.getPrimaryColor(themed);
				toolbarBackground = color;
			}
		} else {
			toolbarBackground = color;
		}
		// Fallback text colour when no toolbar theme resolves below.
		toolbarText = toolbarBackground;

		themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themed = ThemeUtils.getThemedContext(this, themeResId);
			color = ThemeUtils.getTextColor(themed, toolbarBackground);
			toolbarText = color;
		}

		playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarBackground, PorterDuff.Mode.SRC_IN);
		}

		pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarBackground, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarBackground);
		}

		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarBackground);
		}

		stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarBackground, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True when the device has a phone radio. A missing TelephonyManager is treated as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded list becomes the shown list
	 * with this screen's shuffle mode and repeat off, and is synced with the service and
	 * redisplayed. A missing saved file triggers an expand, and an expand error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = null;

			if ("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes. It is true when the service has no
				// list or is on the old shown list, and then the new instance is handed to the
				// service even if syncWithService returned early.
				boolean updateInProgress = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Repeat is reset to OFF on every load, while shuffle comes from getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist p = Radio249339_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// apply playback modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync with audio service
					syncWithService(playlist);

					refreshTrackList();
					// Only the loaded path saves here; the expand request already asks the manager
					// to save after expanding.
					savePlaylist();

					if (updateInProgress) {
						// make sure we don't get thrown out at this point
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// update UI
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateInProgress = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist p = Radio249339_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// apply playback modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync with audio service
					syncWithService(playlist);

					refreshTrackList();

					if (updateInProgress) {
						// make sure we don't get thrown out at this point
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
			} else if ("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.PelriTix.Radio249339.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered while started so the ringtone service's results have a listener; both actions
	 * need no handling here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no action needed
			} else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {
				// no action needed
			}
		}
	}

	/**
	 * Copies the service's broadcasts into the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
				intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						updateNowPlaying();

						// Playing and Preparing stop the blink and force the time visible, because
						// the last tick may have left it hidden.
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blink, which onServiceConnected
					// also restarts after rebinding.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}

				// Every state change redraws all rows, so the current-track marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, a new non-empty now-playing text is blanked unless the title
					// already shows no_track. An empty text always becomes no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// dialog helper methods
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Called before each showing. Dialog 2 is filled from the trackInfo fields, and each
		// section (artist, album, year, stream info, description) is hidden together with its
		// heading and divider when its text is empty. Dialog 3, the progress dialog, starts the
		// fetch for trackInfoItem.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fills only while showingTrackInfo is set; OK and cancel clear it.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling at once would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A non-null item means a fetch is wanted. A live stream gets a metadata query unless
			// its URI equals lastBadHtml. An asset is read through a file descriptor, and any
			// other file by its URL. Each path ends in showTrackInfo, which closes this dialog.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;


				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						// if metadata check was not started
						trackInfoItem = item;

						// create task
						StreamInfoTask2 task2 = new StreamInfoTask2(new Radio249339TrackListener(this, item));

						trackInfoTask = task2;
						task2.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// if metadata check was not started
					trackInfoItem = item;

					// create task
					// The file's tags are shown with the item's title and description.
					TrackInfoCallback callback = new Radio249339TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);

						trackInfoTask = assetTask;

						String fileUrl = null;
						try {
							AssetFileDescriptor afd = null;

							fileUrl = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "music" and URI "a.mp3" open "music/a.mp3"; with no folder, "a.mp3"
							// is opened as it is.
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								fileUrl = folder + "/" + item.uri;
							}

							afd = getAssets().openFd(fileUrl);
							assetTask.execute(new AssetFileDescriptor[]{afd});

						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened, the request is cleared and empty
							// info is shown, so the progress dialog still closes.
							access$5200(this);

							// show result
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);

						trackInfoTask = streamTask;

						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item, as after recreation without a pending fetch, the progress dialog
				// is closed with a toast.
				if (handler != null) {
					handler.post(new Radio249339ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Creates each dialog once per id. Dialog 2 inflates the info layout and keeps the view in
	 * trackInfoView for onPrepareDialog, and both its OK and cancel clear showingTrackInfo. Dialog
	 * 3 is an indeterminate progress dialog. Cancelling it aborts the fetch and removes the
	 * dialog, so the next showDialog(3) builds and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// set the custom dialog components
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3); // progress dialog
						}
					}
				});

				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	// activity helper methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls stub, the buttons and the list, restores track-info and status
		// state, and reads the auto-play extras. It then obtains the playlist: an expandable list
		// is loaded from its saved file through the manager, and a fixed one is built directly
		// from resources. Binding and receivers wait for onStart.
		super.onCreate(savedInstanceState);

		boolean playlistLoaded = false;
		boolean needAutoPlayTrack = false;
		boolean gettingTrackInfo = false;

		Intent intent;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249339_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own ids, so the later lookups of play, pause and
			// stop find their views.
			stub.setInflatedId(ViewStub.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// determine theme
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// restore UI state
		if (savedInstanceState != null) {
			// A dialog that was open, or a fetch that was pending, sets gettingTrackInfo. The
			// playlist load below then uses max age 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// These keys must match, character for character, those written in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			needAutoPlayTrack = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto play is pending only on a fresh launch that did not come from a notification. A
		// rotation (saved state present) or a notification tap leaves it false.
		autoPlayPending = !(savedInstanceState != null || needAutoPlayTrack);

		// If the manager is already loading, a broadcast will deliver the list, so no new request
		// is made.
		if (!Radio249339_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249339_track_types, R.array.Radio249339_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// reload the playlist if it is older than one day
				schedulePlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio249339/radio_playlist_596408_412595_249339";
				expander = expander.fromResources(this, R.array.Radio249339_track_files,
										R.array.Radio249339_track_titles,
										R.array.Radio249339_track_descriptions,
										R.array.Radio249339_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				refreshTrackList();
			}
		} else {
			// On a fresh launch during a load, the expandable flags are recomputed; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistLoaded = Playlist.isExpandable(this, R.array.Radio249339_track_types, R.array.Radio249339_track_files);
				playlistExpandable = playlistLoaded;
				needRefreshAction = playlistLoaded;
			}
			if (Radio249339_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// service connection handled when playlist is populated
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// init ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get current orientation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's primary colour.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds to the audio service once, guarded by both flags, and registers the three local
	 * receivers; onStop undoes both. Broadcasts sent while stopped are missed, so updateNowPlaying
	 * resyncs the controls at the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// create intent
			Intent audioServiceIntent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

			// bind service
			bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
			filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");

			filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
			filter.addAction("com.PelriTix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.PelriTix.Radio249339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.PelriTix.Radio249339.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Saves the scroll row and playback position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// save list position
		savePlaylistIndex();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any info fetch, stops the blink and drops the service reference before the base
	 * class tears down. The binding itself was released in onStop.
	 */
	@Override
	protected void onDestroy() {
		// clean up task
		if (trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		if (blinkHandler != null) {
			blinkHandler.stop();
		}

		audioService = null; // remove reference

		super.onDestroy();
	}

	/**
	 * Saves an expandable list unless the manager is already saving. It then cancels the cache
	 * sync, unbinds, unregisters the receivers and drops view references that are looked up again
	 * after onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// update playlist on disk
		if (playlistExpandable) {
			if (!Radio249339_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// terminate running cache sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from audio service
		if (serviceBound || serviceBinding) {
			// Both flags are reset whenever a bind was requested.
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		// unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear UI references
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();
	}


	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
	 * only while it shows; otherwise the key is left out and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		View scrollView;

		AudioItem audioItem = trackInfoItem;
		if (audioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the stopped state, for an expandable list, resumes ads and asks the manager
	 * based on its last status. EXPANDED runs the expand again, SAVED reloads the file if it is
	 * older than a day, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		// refresh playlist
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio249339_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. It is stored in refreshMenuItem
	 * so that deferred progress can be shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's now-playing text plus a shareable URI, then the list's current
	 * item, and finally the app name. The shuffle items return processed false, so super also sees
	 * them. The repeat items act only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				AudioItem audioItem;
				String title;

				if (audioService != null && audioService.hasCurrentTrack()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {

						text = getListeningToText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				processed = true;
				break;
			}
			case R.id.refresh:
				// Saves the scroll row first, because the expanded list replaces the adapter's
				// contents.
				savePlaylistIndex();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				processed = true;

				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}

				processed = true;
				break;
			default:
				processed = false;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Marks the retain so the state is known until the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Transport controls. Play hands the list to the service and plays its current index, or 0
	 * with no list. Pause and stop go straight to the service. Prev and next drive the service
	 * only when it plays this list; otherwise they just move the highlighted track locally.
	 * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// audio control panel
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				controlIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				controlIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);


				startService(controlIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(controlIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					// refresh UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(controlIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// refresh UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the shown list and the service's list, which may be the same
	 * instance. It then stores the name as PLAYLIST_MODE, so getPlaylistMode returns it from then
	 * on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// save selection
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets repeat through the service's setter and on the shown list, then stores the name as
	 * REPEAT_MODE in the shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// save selection
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
}
