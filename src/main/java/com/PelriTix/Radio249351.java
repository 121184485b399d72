/*
 * Runs a playlist screen whose playback lives in a bound AudioService. The activity sends play,
 * pause, stop, next and previous to the service as intents, and redraws its controls from local
 * broadcasts and a one-second position poll. The playlist is either built straight from resource
 * arrays or, when it is expandable, loaded and expanded by a playlist manager service that reports
 * back by broadcast. onStart binds the service and registers three receivers, and onStop undoes
 * both. A pending auto-play is used up by whichever of onServiceConnected and refreshAdapter first
 * sees both a playlist and the service.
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

public class Radio249351
extends AndromoActivity
implements View.OnClickListener
, PlaylistAdapter.TrackClickListener
, PlaylistAdapter.TrackMenuListener
{
	private static boolean defaultEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle, including when no title view exists. It is
	 * saved across recreation. The stop handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcast;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * One Toast is kept and reused by showToast, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	private android.view.View trackInfoView;
	/**
	 * These fields hold the contents of the track info dialog (id 2). setTrackInfo fills them and
	 * onSaveInstanceState saves them, so onPrepareDialog can redraw the dialog after recreation.
	 * The scroll offset is put back once layout is done.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the track whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable so the fetch restarts after recreation. clearTrackInfo, a cancel of the progress
	 * dialog and onDestroy all reset it to null.
	 */
	AudioItem pendingItem;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. Once the
	 * service and the playlist both exist, it makes track 0 play a single time and is then
	 * cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Remembers that the refresh progress should start as soon as onCreateOptionsMenu has created
	 * the refresh item. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	/**
	 * True while dialog 2 is open; its OK button and its cancel set it back to false. It decides
	 * whether onPrepareDialog fills the dialog and whether the scroll offset is saved. It also
	 * forces a maximum age of 0 when onCreate loads the playlist.
	 */
	boolean showingTrackInfo;
	int appNameResId = -1;
	/**
	 * Carries the ringtone operation (1 ringtone, 2 notification, 3 alarm) and the track through
	 * the permission dialogs and results. A value of -1 means nothing is pending. Each path that
	 * ends the request sets both fields back to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private AudioService audioService;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * These starting values last only until applyToolbarTheme, which onCreate calls, finds a theme
	 * color.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarTextColor = -536870913;
	private int displayRotation = -1;

	/**
	 * Read by onCreateOptionsMenu: when true the share item stays in the menu and is pinned to the
	 * action bar; when false the item is removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Holds the visibility the blink runnable gives the time view on its next tick. Each tick
	 * flips it.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Builds the share text for one item. Title "Song" with artist "A", no album and year "1999"
	 * gives "Song (A, 1999)". A shareable item then gets a space and its uri appended. An item
	 * with no title gives its bare uri, whether or not it is shareable. A null item gives an empty
	 * string. Every result is passed through the listening_to format string.
	 */
	private String buildListeningToText(AudioItem item) {
		String listeningToText = "";
		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				listeningToText = item.title;
				if(hasArtist || hasAlbum || hasYear) {
					listeningToText += " (";
					if(hasArtist) {
						listeningToText += item.artist;
						if(hasAlbum) {
							listeningToText += ", " + item.album;
						}
						if(hasYear) {
							listeningToText += ", " + item.year;
						}
					} else if(hasAlbum) {
						listeningToText += item.album;
						if(hasYear) {
							listeningToText += ", " + item.year;
						}
					} else if(hasYear) {
						listeningToText += item.year;
					}
					listeningToText += ")";
				}
				// The uri is appended only in the titled branch. The untitled branch below already
				// uses the uri as the whole text.
				if(item.isShareable()) {
					if(listeningToText.length() > 0) {
						listeningToText += " ";
					}
					listeningToText += item.uri;
				}
			} else if(item.uri != null && item.uri.length() > 0) {
				listeningToText = item.uri;
			}
		}
		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * The handler is created when the activity is constructed, on the main thread, so the
	 * runnables posted to it by track-info code run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Holds the fetch of track info that is running now. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	private TrackInfoTask infoTask;
	/**
	 * Read from and written to the saved state as "LastBad7Html". isNewBadHtml compares a live
	 * stream's uri with it; when the two are equal, no stream info is fetched and empty info is
	 * shown.
	 */
	volatile String lastBadHtml;
	/**
	 * Set as soon as bindService is called and before the connection arrives. It keeps onStart
	 * from binding twice, and lets onStop unbind a connection that is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * When the service connects, the controls are redrawn first. The two playlists are then
	 * reconciled, and only after that is auto-play handled, so the track index refers to the
	 * playlist the service actually holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			refreshPlaybackUi();
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service has no playlist, or an empty one, this playlist is handed to it. If
			// the service already plays the same playlist, the service's own instance is adopted,
			// so the current index and state are shared and the adapter shows that instance.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play may start only if the service is stopped, or paused on a different
				// playlist. A service that is playing, or paused on this same playlist, keeps its
				// session. For example, coming back to the screen while track 3 of this playlist
				// is paused does not restart track 0.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// An explicit start track wins over the generic pending flag. Both are cleared
				// whether or not playback starts, so auto-play is tried once.
				if(autoPlayTrack >= 0) {
					if(canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					if(canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}

			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes here. playTrack checks that flag, and binds again when
			// the flag is false.
			audioBound = false;
		}
	};
	private boolean audioBound;
	/**
	 * Moves the playlist to the track, then looks the item up through the adapter. Nothing is sent
	 * unless both the item and the service exist. The service receives the whole playlist and a
	 * play intent carrying the index. If the service is not bound, the same intent is used to
	 * bind, and onServiceConnected redraws the controls later.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(playlistAdapter != null) {
			item = (AudioItem)playlistAdapter.getItem(trackIndex);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null; // makes refreshPlaybackUi() reload the title from the service
			if(!audioBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Every broadcast is dropped unless the service's playlist is this one, so another screen's
	 * playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingPlaylist()) {
				// ignore broadcasts if this playlist is not playing
				return;
			}
			if("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
				intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for a missing
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				case Stopped:
					// Stopping resets the seek bar and time to zero and shows the play button. A
					// song title is blanked, but a showing no_track message is kept.
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// refreshPlaybackUi also starts the one-second position poll while the service is
				// playing.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// While paused, the time text blinks until another state calls stopBlinking.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// Preparing shows the new now-playing text and the pause button at once, and
				// resets the position, before any audio plays.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				default:
					break;
				}
				// The list adapter is notified after every state change, so every row is bound
				// again.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value moves the seek bar, when one exists, and is formatted
				// for the time text.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A non-empty title arriving while the service is stopped is replaced by "",
				// unless the status already shows no_track. A null or empty title becomes the
				// no_track string.
				String title = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
				if(title != null && title.length() != 0) {
					if(audioService != null) {
						if(audioService.getState() == AudioService.PlaybackState.Stopped) {
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.PelriTix.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * These four flags gate both the entries that onCreateTrackMenu adds and the handling in
	 * onContextItemSelected. They are never reassigned, so of the four only the share entry is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When connected, the cache service is told which data file is current and which to preload.
	 * When it disconnects, the bound flag and the loader handle are both dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio249351_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	private CacheSyncTask cacheTask;
	/**
	 * Runs the cache reconciliation off the main thread and redraws the list afterwards if any
	 * entry changed. The activity field must be set before execute, because every step reads
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio249351 activity;
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			boolean anyChanged = doInBackgroundShared();
			return new Boolean(anyChanged);
		}

		@Override
		protected final void onPostExecute(Object args) {
			Boolean anyChanged = (Boolean)args;
			// A cancelled task skips the redraw, so onStop's cancel stops any late change to the
			// list.
			if(!isCancelled()) {
				if(anyChanged) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * Makes the cache entries agree with the files on disk and with what the service is
		 * playing. The result is true if any entry was changed. With a service present, queued
		 * downloads are restarted and play states are set; without one, only file presence is
		 * checked.
		 */
		private boolean doInBackgroundShared() {
			boolean anyChanged = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					// This is true only if the service plays this playlist. Otherwise the empty
					// item stands in for the current track, and no track matches it.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem item = (AudioItem)activity.playlist.getItem(trackIndex);
						if(item != null) {
							String trackID = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if(activity.audioCacheService.hasEntry(trackID)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackID);
								if(cacheItem.downloaded) {
									boolean present = false;
									// With caching disabled, present stays false, so every entry
									// marked downloaded has that mark cleared. With caching
									// enabled, only entries whose file is missing lose it.
									if(cacheEnabled) {
										if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cachedFile = new File(fullPath);
											if(cachedFile.exists()) {
												present = true;
											}
										}
									}
									if(!present) {
										activity.audioCacheService.setItemDownloaded(trackID, false);
										anyChanged = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in DOWNLOADED state that lacks the downloaded flag
									// gets the flag if its file exists. Otherwise its status falls
									// back to NONE.
									boolean present = false;
									if(cacheEnabled) {
										if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cachedFile = new File(fullPath);
											if(cachedFile.exists()) {
												present = true;
											}
										}
									}
									if(present) {
										activity.audioCacheService.setItemDownloaded(trackID, true);
									} else {
										activity.audioCacheService.setItemStatus(trackID, CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}

								// A queued entry is queued again only when auto-download is on and
								// the item is a downloadable track that is not a live stream.
								CacheItem.CacheState state = cacheItem.state;
								if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable()) {
										if(!item.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(item.uri);
										}
									}
								} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry left as PLAYING or STREAMING for a track that is
									// not playing now is set to STOPPED.
									if(!isPlaying || !isPlayingItem) {
										activity.audioCacheService.setItemStatus(trackID, CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}
							// The track that is playing now gets STREAMING, PLAYING or PAUSED from
							// the service, whether or not it already had a cache entry.
							if(isPlaying && isPlayingItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackID, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(trackID, CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(trackID, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded marks are checked against the files;
					// play states are left alone.
					int size = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem item = (AudioItem)activity.playlist.getItem(trackIndex);
						if(item != null) {
							String trackID = item.uri;
							if(activity.audioCacheService.hasEntry(trackID)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackID);
								if(cacheItem.downloaded) {
									boolean present = false;
									if(cacheEnabled) {
										if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cachedFile = new File(fullPath);
											if(cachedFile.exists()) {
												present = true;
											}
										}
									}
									// A file that is present leaves its entry as it is; only a
									// missing file clears the mark.
									if(present) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(trackID, false);
									anyChanged = true;
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean present = false;
									if(cacheEnabled) {
										if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cachedFile = new File(fullPath);
											if(cachedFile.exists()) {
												present = true;
											}
										}
									}
									if(present) {
										activity.audioCacheService.setItemDownloaded(trackID, true);
									} else {
										activity.audioCacheService.setItemStatus(trackID, CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return anyChanged;
		}

	}


	private PlaylistLoader cacheHandle;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Takes results from the playlist manager service. A loaded or expanded playlist replaces the
	 * current one, is merged with the service's playback and shown. If loading fails, expansion is
	 * started instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be decided before the field is replaced; once it holds the loaded
				// playlist, the comparison would be against the new one.
				boolean serviceUsesPlaylist = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						serviceUsesPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Called while the field still holds the old playlist, so the user's shuffle
				// choice carries over; repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio249351_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylistWithService keeps the service's current track selected in the
					// new list, or returns early when the service plays a different playlist.
					mergePlaylistWithService(playlist);
					refreshAdapter();
					// Only the load path saves here. The expand request already asked the manager
					// to save after expanding.
					savePlaylist();
					// serviceUsesPlaylist can be true only when audioService was non-null, so the
					// calls below have a service.
					if(serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded is rebuilt by expanding from the
				// resource arrays.
				expandPlaylist();
			} else if("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesPlaylist = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						serviceUsesPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio249351_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistWithService(playlist);
					refreshAdapter();
					if(serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress is hidden even when no playlist came back, so it cannot
				// keep running.
				hideRefreshProgress();
			} else if("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.PelriTix.Radio249351.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error has a visible effect, which is to close the refresh
				// progress; save and load errors are ignored.
				String statusName = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * First step for ringtone operations on API levels where writing system settings needs user
	 * approval. OK opens the system settings screen for this package, and onActivityResult
	 * continues when that screen returns with request code 50. Cancel or back clears the pending
	 * operation.
	 */
	private void requestWriteSettingsPermission(int operationCode, int trackIndex) {
		pendingPermissionCode = operationCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// showConfirmDialog puts this listener on both buttons, so which tells OK from
					// Cancel.
					if(which != DialogInterface.BUTTON_POSITIVE) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;
					}

					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.PelriTix"));
					startActivityForResult(intent, 50);
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Second step: makes sure of storage write access, then performs the pending operation. The
	 * operation code doubles as the request code, so onRequestPermissionsResult maps case 1, 2 or
	 * 3 back to the ringtone type. When a request is made, the method returns and keeps the
	 * pending fields for the result.
	 */
	private void requestStoragePermissionAndSet(int operationCode, int trackIndex) {
		pendingPermissionCode = operationCode;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the system says to explain first, a confirm dialog is shown before the permission
			// request; Cancel or back clears the pending fields.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio249351.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
			}
			return;
		}

		// Reached only when access is already granted. The operation runs at once and the pending
		// fields are cleared.
		switch(pendingPermissionCode) {
		case 1:
			setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and for a ringtone, the device can make calls. Each failed check shows
	 * its own toast. On success, SetRingtoneService is started with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the display name of a type; any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * OK and Cancel share one listener, and the cancel listener handles back or a touch outside
	 * the dialog. Every caller must handle both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before Android M there is no runtime approval for writing settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The result code from the settings screen is not used. Permission is checked again, and only
	 * a pending operation with a track goes on to the storage step; anything else is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends the current index. Next and previous go to
	 * the service only when it plays this playlist. Otherwise they move the local current index
	 * and redraw the list. The shuffle and repeat indicators cycle their modes and show a toast.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			switch(view.getId()) {
			case R.id.play:
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.next:
				if(isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.prev:
				if(isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode mode2 = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode2) {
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
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean useDefaultHandler = false;
		// Context items carry the track position as their item id and the action as their group
		// id, matching onCreateTrackMenu. A group not listed here goes to the default
		// handler. A listed group always reports the item as handled, even when nothing was done.
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId()) {
			default:
				useDefaultHandler = true;
				break;
			case 1:
				// Ringtone, notification and alarm take the same path. For example, group 1 at
				// position 4 on a device without settings approval goes to
				// requestWriteSettingsPermission(1, 4). That leads to the settings screen, then
				// onActivityResult and requestStoragePermissionAndSet(1, 4), and finally
				// setRingtoneOrSound(4, TYPE_RINGTONE).
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(1, position);
						return true;
					}
					requestWriteSettingsPermission(1, position);
					return true;
				}
				break;
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(2, position);
						return true;
					}
					requestWriteSettingsPermission(2, position);
					return true;
				}
				break;
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(3, position);
						return true;
					}
					requestWriteSettingsPermission(3, position);
					return true;
				}
				break;
			case 4:
				// Shares the item's listening text, or the app name if that text is empty. When no
				// intent was built, a toast explains why, and the item still counts as handled.
				if(shareAllowed) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							String message = buildListeningToText(selectedItem);
							if(message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// The item is kept in pendingItem and dialog 3 is shown; onPrepareDialog for that
			// dialog starts the fetch.
			case 6:
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// A play intent for the track is wrapped in a PendingIntent and handed to the cache
			// service, which fires it after the download. The intent carries the playlist id, the
			// manager prefix, the title and a pending load intent for the saved playlist file.
			case 11:
				// cache and play
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						if(selectedItem.isDownloadable()) {
							if(!selectedItem.type.isLiveStream()) {
								// Each PendingIntent gets a new request code. A PendingIntent that
								// differs from an older one only in its extras would otherwise
								// match it, and with flags 0 would keep the old extras.
								int requestCode = IdGenerator.next();
								Playlist playlistToSend = playlist;
								String trackTitle = selectedItem.title;
								Intent streamServiceIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
								streamServiceIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
								streamServiceIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
								if(playlistToSend != null) {
									streamServiceIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlistToSend.id);
								}
								streamServiceIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249351_PlaylistManager.getActionPrefix());
								if(trackTitle != null && !trackTitle.isEmpty()) {
									streamServiceIntent.putExtra("com.PelriTix.extra.TITLE", trackTitle);
								}
								Intent intent = Radio249351_PlaylistManager.createLoadIntent(this, "Radio249351_playlist.json");
								streamServiceIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, streamServiceIntent, 0);
								if(pendingIntent != null) {
									// A bound cache service is called directly. Otherwise the
									// service is started with a DOWNLOAD intent carrying the same
									// autoplay PendingIntent.
									if(audioCacheService != null) {
										audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", selectedItem.uri);
										cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download with no autoplay. A direct call is used when the cache service is
			// bound, otherwise the service is started with a DOWNLOAD intent.
			case 12:
				// cache
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						if(selectedItem.isDownloadable()) {
							if(!selectedItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.queueDownload(selectedItem.uri);
									break;
								}
								Intent intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.PelriTix.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
								startService(intent);
								break;
							}
						}
					}
				}
				break;
			// A download can be cancelled only through a bound cache service; without one the
			// action does nothing.
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						break;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing.
			case 16:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					break;
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					break;
				}
				break;
			// Resets the saved progress of a track. For the service's current track, its position
			// is reset too. Otherwise only the cache progress is reset, which needs the cache
			// service.
			case 18:
				if(audioService != null && playlist != null) {
					boolean updated = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if(audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if(audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if(updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						if(audioCacheService != null) {
							audioCacheService.delete(selectedItem.uri);
							break;
						}
						Intent intent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.PelriTix.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						break;
					}
				}
				break;
			}
		} else {
			useDefaultHandler = true;
		}
		// A listed group reports the item as handled even when nothing happened; only an unknown
		// group or a position of -1 goes to the superclass.
		if(useDefaultHandler) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and the list, restores the saved state, reads the auto-play extras, and
	 * then starts or builds the playlist. The order matters: playlistExpandable, needRefresh and
	 * showingTrackInfo come from the saved state and are then used to choose between loading and
	 * building the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249351_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(-1);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler; the following steps use it directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean getTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means an info fetch was cut off by recreation; getTrackInfo
			// makes the playlist load below use a maximum age of 0.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// AutoPlayTrack names the track to play once the service connects; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager service is not already loading or expanding, an expandable playlist is
		// loaded and any other playlist is built here from the arrays. If it is busy, its
		// broadcast will bring the playlist, and only the refresh state is set.
		if(!Radio249351_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249351_track_types, R.array.Radio249351_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours. A dialog that is showing or being fetched makes the
				// maximum age 0.
				long maxAge = (showingTrackInfo || getTrackInfo ? 0 : 86400000);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio249351/radio_playlist_596408_412595_249351";
				// fromResources returns the builder that is used from here on, so its result
				// replaces the local.
				pe = pe.fromResources(this, R.array.Radio249351_track_files, R.array.Radio249351_track_titles, R.array.Radio249351_track_descriptions, R.array.Radio249351_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClassName = this.getClass().getName();
				playlist = pe.build();
				refreshAdapter();
			}
		} else {
			// After recreation these flags came from the saved state; only a first launch works
			// them out again.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio249351_track_types, R.array.Radio249351_track_files);
				needRefresh = playlistExpandable;
			}
			if(Radio249351_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);

	}

	/**
	 * Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach the fields. Dialog 3 is an endless progress dialog shown while
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress stops the task and forgets the item. removeDialog drops the
			// managed dialog, so it is not shown again when the activity is recreated.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned or removed according to shareMenuVisible. The refresh item is kept
	 * only when needRefresh is set, and a progress that was waiting for the item starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
				if(shareItem != null) {
					shareItem.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Any info fetch still running is cancelled, so it cannot report to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share builds its text from the service's now-playing text when there is a current track,
	 * otherwise from the playlist's current item; the app name is the fallback. The shuffle items
	 * set the mode and then also pass the item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String listeningToText = "";
			if(audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null) {
					if(item2.isShareable()) {
						if(listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += item2.uri;
					}
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				listeningToText = buildListeningToText(item2);
			}
			if(listeningToText.length() == 0) {
				listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
			startActivity(intent);
			break;
		case R.id.stop:
			if(audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
			// restore it afterwards.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// The repeat items count as handled only with a playlist; otherwise the superclass gets
		// them.
		case R.id.repeat_mode_single:
			if(playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, null);
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, null);
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, null);
				break;
			}
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each field is filled from the saved info, and a section with empty text is
	 * hidden along with its heading and line. For dialog 3, the info fetch that suits the pending
	 * item is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2:
			if(showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(title != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, server and description all follow the same rule: text
				// present shows heading, line and value; empty or null hides all three.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted to run after layout. Before layout the scroll
							// range is zero, and the offset would be clamped to the top.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}
				return;
			}
			break;
		case 3:
			final AudioItem item = pendingItem;
			if(item != null) {
				// A live stream is asked for stream info unless its uri equals lastBadHtml; in
				// that case empty info is shown at once.
				if(item.type.isLiveStream()) {
					if(isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask2.TrackListener callback = new Radio249351TrackListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						infoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				// Non-live items report file tags through this callback, which shows them with no
				// stream info.
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						showTrackInfo(item, null, result);
					}
				};

				// An asset is read through a file descriptor from the app's assets.
				if(item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;

					try {
						String assetPath = item.uri;
						String assetPackageFolder = playlist != null ? playlist.folder : null;
						// With folder "music" and uri "track.mp3" the asset path is
						// "music/track.mp3"; an empty or null folder leaves the uri as it is.
						if(assetPackageFolder != null && !"".equals(assetPackageFolder)) {
							assetPath = assetPackageFolder + "/" + assetPath;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						task.execute(afd);
					} catch(IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if(mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(callback);
				infoTask = task;
				task.execute(item.uri);
				return;
			}
			// No pending item means there is nothing to fetch; an error runnable is posted
			// instead.
			if(mainHandler != null) {
				mainHandler.post(new Radio249351ErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending operation codes sent by requestStoragePermissionAndSet.
	 * A denial does nothing, and the pending fields are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On coming back from stop, the status the manager saved decides the next step: EXPANDED
	 * starts a new expansion, and SAVED loads the file with a maximum age of 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio249351_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise the key is
	 * missing, and onCreate restores it as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action unless a bind is already pending. The three receivers are
	 * registered only when their fields are null, which onStop makes them. The controls are then
	 * redrawn from any service that is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if(!audioBound) {
			if(!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
			filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
			filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
			filter.addAction("com.PelriTix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.PelriTix.Radio249351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.PelriTix.Radio249351.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy. It cancels cache work, unbinds even
	 * a pending connection, and unregisters every receiver. It also drops the cached views, so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Radio249351_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if(audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private int toolbarColor;
	@Override
	protected void onToolbarSwatchReady(int statusColor, int themeColor) {
		// A status color of -1 leaves the controls background unchanged; the theme color is
		// applied either way.
		if(statusColor != -1) {
			toolbarColor = statusColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio249351_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True only when the service holds this playlist; the receivers, the buttons and the UI
	 * refresh all depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		if(audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(playlist.isSamePlaylist(servicePlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands a newly loaded playlist to the service and keeps its playback position. It reads the
	 * playlist field, which every caller has already set to newPlaylist. If the service plays a
	 * playlist that is not the same one, the method returns without touching it.
	 */
	private void mergePlaylistWithService(Playlist newPlaylist) {
		Playlist servicePlaylist;
		if(audioService != null && newPlaylist != null) {
			servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the service's current track selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points to the service's current
					// item. Otherwise the item is searched for in the new list, first as an item
					// and then by uri. For example, a current track at index 5 that is now at
					// index 2 is found at 2.
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if(trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist also takes the service's playback state, so the rows show the
				// right play marks.
				AudioService.PlaybackState trackState = audioService.getState();
				newPlaylist.playbackState = trackState;
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter once and later swaps only the playlist. The scroll position saved by
	 * savePosition is restored. If the service is already connected, the same one-time auto-play
	 * rule as in onServiceConnected is applied here.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249351));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}
			if(autoPlayPending) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Passing -1 makes the color come from the toolbar theme attribute; if no theme is found, the
	 * current color stays. Play, pause and stop are tinted with that color, and the title and time
	 * text take it as well.
	 */
	private void applyToolbarTheme(int newThemeColor) {
		if(newThemeColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarThemeColor = newThemeColor;
			}
		} else {
			toolbarThemeColor = newThemeColor;
		}
		toolbarTextColor = toolbarThemeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(toolbarThemeColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(toolbarThemeColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * The group ids here match onContextItemSelected, and each item id is the row position. The
	 * info entry is added only for a real item, and the ringtone entry also needs a device that
	 * can make calls.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = (AudioItem)playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(this.ringtoneAllowed && hasPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(this.alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(this.shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A negative index from the adapter is ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if(trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private int autoPlayTrack = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The local playlist here shadows the field and only describes the path and modes. The manager
	 * reads it through setCurrentPlaylist, expands it from the resource ids and saves it. The
	 * result reaches the field only through the PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.PelriTix.Radio249351.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249351_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio249351/radio_playlist_596408_412595_249351";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();

		Playlist playlist = pe.build();
		Radio249351_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249351_track_files);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249351_track_titles);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249351_track_descriptions);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249351_track_types);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249351_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.PelriTix.Radio249351.PlaylistManager.action.LOAD", null, this, Radio249351_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249351_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through a static setter before the service starts, so the SAVE
	 * action has something to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.PelriTix.Radio249351.PlaylistManager.action.SAVE", null, this, Radio249351_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249351_playlist.json");
		Radio249351_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.PelriTix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The new mode goes to the service, to the local playlist and to preferences. commit writes
	 * synchronously, so the choice survives an immediate exit. Menu paths pass a null message and
	 * get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both the local and the service playlist objects get the mode, since they may be different
	 * instances.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Uses the playlist's mode, then the service's mode, and SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 turned into 0, and the playlist's state and
	 * current track. playbackState must be set whenever a playlist exists, because name() is
	 * called on it.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The status text is kept even when the view is missing, so it is saved and can be restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	// shows the refresh progress now, or remembers to show it once the menu item exists
	private void updateRefreshMenu() {
		boolean startWhenReady;
		if(refreshMenuItem != null) {
			// The refresh item's action view is expanded here and collapsed again by
			// hideRefreshProgress.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Runs only while the service plays this playlist. The title is fetched only when no title
	 * view is cached, a position of -1 shows "0:00", and polling starts one second later while
	 * playing.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null && isPlayingPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if(progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					if(timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}



	/**
	 * Each run updates the position and schedules itself one second later while the service keeps
	 * playing, so polling ends on its own after a pause or a stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int time = audioService.getPosition();
					if(time != -1) {
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int time = audioService.getPosition();
					if(time != -1) {
						setTimeText(TimeFormatter.format(time));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Each tick flips the time view between visible and invisible; BlinkTimer sets when ticks
	 * happen.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				if(titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time view visible, so stopping in the middle of a blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if(blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A playing state counts only if the service plays this playlist. So another screen's playback
	 * shows the play button here, and only pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Phone type 0 means no phone radio. If there is no TelephonyManager, the device is taken to
	 * have a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			return telephonyManager.getPhoneType() != 0; // TelephonyManager.PHONE_TYPE_NONE
		}
		return true;
	}

	/**
	 * A null uri is never new, and a uri equal to lastBadHtml is not new either.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		showTrackInfo(item, info, null);
	}

	/**
	 * The dialog work is posted to the main handler. The task and item are cleared first, so
	 * onDestroy and a cancel find nothing left to stop. The scroll offset resets to the top for
	 * each new track. A file's tags, when given, fill artist, album and year.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
		clearTrackInfo(this);
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog opens, so the two
					// never show at once.
					removeDialog(3);
					setTrackInfo(item, info, tags);
					refreshTrackInfo(Radio249351.this);
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the info request that has finished: its task and its track.
	 */
	static void clearTrackInfo(Radio249351 owner) {
		owner.infoTask = null;
		owner.pendingItem = null;
	}

	/**
	 * A new track's info is shown scrolled to the top.
	 */
	static void refreshTrackInfo(Radio249351 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Nothing is left to prepare before dialog 2 is shown; the step is named for the track-info
	 * helpers.
	 */
	static void showInfoDialog(Radio249351 owner) {
	}

	/**
	 * Server details are added to the title after a blank line: "Song" becomes "Song", two line
	 * separators, then the server text. The listener block has five lines: status, current/slots,
	 * peak, max and bitrate. Artist, album and year come from a file's tags; without tags they are
	 * blanked, so their dialog sections stay hidden. The description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info, TrackInfo tags) {
		String shoutcastText;
		// Info is compared by reference, so only the exact instance that empty() returns counts as
		// no info.
		if(info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// A status of 0 reads as offline and any other value as online; the listener line
			// shows current and unique counts together.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

}
