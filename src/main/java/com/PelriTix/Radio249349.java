/*
 * Shows a fixed radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while reacting to local broadcasts from that service, from
 * Radio249349_PlaylistManager and from SetRingtoneService. onCreate either builds the playlist
 * directly from resource arrays or asks the playlist manager service to load or expand it; the
 * manager's answer comes back as a broadcast, whose receiver replaces the playlist field, hands it
 * to the audio service and redraws the list. The playlist field, the audioService reference and
 * the autoplay flags are shared by these receivers, the service connection and the click handlers,
 * which can run in any order. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves the playlist. Per-track context menu actions cover sharing, a track info
 * dialog filled by background tasks, setting a track as a phone sound after permission checks, and
 * cache downloads.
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

import com.PelriTix.Playlist.AdvanceReason;
import com.PelriTix.Playlist.RepeatMode;
import com.PelriTix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both track listeners of the
 * PlaylistAdapter, since refreshList passes this activity three times when it creates the adapter.
 * Track positions from the adapter are indexes into the playlist field, and the context menu
 * carries them as menu item ids.
 */
public class Radio249349 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    // Receivers for Intents

    /**
     * The Audio Service state receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers these on the main thread, and the filter registered in
         * onStart limits them to the state, position, now-playing text, track change and error
         * actions handled below. Each branch only updates views and relies on the null checks in
         * the helper methods when a view has not been found.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from the audio service are ignored unless the service holds a playlist
            // that isSamePlaylist this screen's playlist. Playback started from another screen therefore
            // never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must hold the exact name of an AudioService.PlaybackState constant,
            // since Enum.valueOf throws IllegalArgumentException for any other text and
            // NullPointerException when the extra is missing. States without a case here fall
            // through to the list refresh at the end.
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

                switch (playerState) {
                    // A track is being prepared: the title is taken from the service when bound,
                    // the buttons show pause, and the seek bar and time restart at zero so the
                    // previous track's position does not linger. stopBlinking also makes the time
                    // view visible again if a pause had left it hidden.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already holds the no_track text. For
                    // example a stored title "Song A" becomes "", while the no_track message stays
                    // on screen.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Only the paused state starts the blinker, which toggles the time view each
                    // tick; the other handled states stop it and restore visibility.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are rebound after any state change so they reflect the new state;
                // recyclerView is set in onCreate before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. The time text is updated in both
                // branches; only the seek bar update depends on progressBar having been found.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));

                } else {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Audio track description

                String trackTitle = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by no_track. A real text is dropped while
                // the service is stopped unless the screen currently shows no_track: with the
                // service stopped and the title "Song A", a broadcast of "Song B" yields "",
                // matching the stop handling above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);

                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("com.PelriTix.broadcast.ERROR".equals(action))  {
                // The error text is shown in the title slot; a broadcast without a message leaves
                // the current title unchanged.
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The Set-As-Ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the results of SetRingtoneService for the two actions registered in onStart;
         * neither action changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here

            } else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist. The playlist itself
     * does not travel in the intent: the loaded and expanded branches read it from
     * Radio249349_PlaylistManager.getCurrentPlaylist(), and a null there leaves the current
     * playlist in place.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the playlist this screen had until now. It is true when the bound
                // service has no playlist or one matching that old playlist, and false when no
                // service is bound or the service holds another playlist.
                boolean needPlaylistSet = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Also read before the swap: getCurrentShuffleMode returns the old playlist's
                // shuffle mode, so the user's choice carries over to the loaded playlist, while
                // getRepeatMode yields OFF.
                RepeatMode desiredRepeatMode = getRepeatMode();
                ShuffleMode desiredShuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Radio249349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore settings for shuffle / repeat mode
                    playlist.repeatMode = desiredRepeatMode;
                    playlist.shuffleMode = desiredShuffleMode;

                    // Order matters: syncServicePlaylist first carries the service's current track
                    // index onto the new playlist, then refreshList rebinds the adapter and may
                    // autoplay, and only then is the result saved with the restored modes.
                    syncServicePlaylist(playlist);

                    // Update display

                    refreshList();

                    // Saving here writes the restored shuffle and repeat modes back into the
                    // playlist file.
                    savePlaylist();

                    // When the service had no playlist or matched the old one, it is pointed at
                    // the loaded instance and its player type set, so the service and the list
                    // work on one object from here on.
                    if (needPlaylistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYING_STREAM;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi does not start the blinker, so a service already paused on
                    // this playlist needs it started here to keep the paused look after the list
                    // is reloaded.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load playlist. Create new playlist.
                // This will be saved after expanding
                expandPlaylist();

            } else if ("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch with two differences: there is no save here, because
                // expandPlaylist asks the manager to save after expanding, and updatePlaybackUi is
                // not called.
                boolean needPlaylistSet = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode desiredRepeatMode = getRepeatMode();
                ShuffleMode desiredShuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Radio249349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore settings for shuffle / repeat mode
                    playlist.repeatMode = desiredRepeatMode;
                    playlist.shuffleMode = desiredShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (needPlaylistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYING_STREAM;
                    }
                }

                // The refresh indicator is hidden even when the manager returned no playlist, so
                // an expansion without a result does not leave it running.
                hideRefreshProgress();

            } else if ("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("com.PelriTix.Radio249349.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must name a PlaylistStatus
                // constant. Only ERROR_EXPANDING has a visible effect, stopping the refresh
                // indicator that expandPlaylist started; save and load errors change nothing on
                // screen, and a missing extra is skipped by the null check.
                String intentStringExtra = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (intentStringExtra != null) {
                    switch (PlaylistStatus.valueOf(intentStringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here
        }
    }

    /**
     * Task for handling updates from the AudioCacheService.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Radio249349 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean retval = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(retval);
            }

            // With caching disabled every filePresent check below is false, so each entry flagged
            // as downloaded loses that flag. The auto-download setting decides whether QUEUED
            // entries are queued for download again.
            boolean useTempFiles = CachePreferences.isCacheEnabled();
            boolean deleteUnplayed = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // Playback states are written only when the service is on this very playlist;
                // otherwise every PLAYING or STREAMING entry is reset to STOPPED below.
                boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is compared against
                // each item instead of a real track.
                AudioItem currentTrack = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int numItems = activity.playlist.size();
                // The loop checks isCancelled before each item, so a cancel stops it part way and
                // the returned flag covers only the items already checked.
                for (int i = 0; i < numItems && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded flag without its file on disk is cleared: an entry
                            // marked downloaded whose file is gone, or any such entry while
                            // caching is off, becomes not downloaded and marks the result as
                            // changed.
                            if (cacheItem.downloaded) {
                                boolean filePresent = useTempFiles && activity.isCachedFilePresent(cacheItem.fileName);

                                if (!filePresent) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    retval = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The reverse case: the state says DOWNLOADED but the flag is not
                                // set. The flag is set when the file exists, otherwise the state
                                // drops back to NONE; both outcomes count as a change.
                                boolean filePresent = useTempFiles && activity.isCachedFilePresent(cacheItem.fileName);

                                if (filePresent) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                retval = true;
                            }

                            // Queued entries are queued again only when auto-download is on and
                            // the item can be downloaded and is not a live stream. An entry still
                            // marked PLAYING or STREAMING for a track that is not the service's
                            // current track on this playlist is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (deleteUnplayed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }

                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsCurrent || !isCurrentTrack) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    retval = true;
                                }
                            }
                        }

                        // The service's current track then gets its live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // entry as set above.
                        if (playlistIsCurrent) {
                            if (isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming mode
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    retval = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    retval = true;
                                }
                            }
                        }
                    }
                }

            } else {
                // Without a bound audio service only the file checks run; playback states in the
                // cache are left as they are.
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean filePresent = useTempFiles && activity.isCachedFilePresent(cacheItem.fileName);

                                if (!filePresent) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    retval = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean filePresent = useTempFiles && activity.isCachedFilePresent(cacheItem.fileName);

                                if (filePresent) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                retval = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(retval);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task, an unchanged cache
            // or a missing recyclerView skips the redraw.
            Boolean value = (Boolean) result;
            if (!isCancelled() && value && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Event handlers

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bindService call from onStart or playTrack connects. It stores the
        // service, refreshes the controls, settles which playlist instance both sides share, and
        // then honours any autoplay request that refreshList could not handle because the service
        // was not bound yet.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An empty or missing service playlist receives ours. A service playlist that
            // isSamePlaylist ours replaces our instance, so the adapter and the service work on
            // the same object. Any other playlist in the service is left playing undisturbed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty playlist in the audio service
                    // Send the playlist we have loaded
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYING_STREAM;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the playlist held by the Audio Service
                    playlist = servicePlaylist;

                    audioService.playerType = PLAYING_STREAM;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific AutoPlayTrack index wins over the default autoplay of track 0. Both
                // are cleared so a later rebind does not start playback again. As in refreshList,
                // autoplay starts only if the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                if (autoPlayTrack >= 0) {
                    // Autoplay track requested
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService field keeps its last value until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the bound cache service and points it at its data files; cacheService is
        // dereferenced without a null check, so the binder's reference must be set when this runs.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set current file used to persist list of cached files
            cacheService.setCurrentFile("audio_cache.dat");

            // Preload cache data file
            cacheService.preloadFile("Radio249349_cache.dat");
        }

        // Clears the bound flag and any pending loader when the cache service connection is lost.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and time once and re-posts itself after 1000 ms while the service is
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00".
     * Posting through progressBar or currentTimeView keeps every run on the main thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        progressBar.setProgress(curPosition);
                        setCurrentTime(TimeFormatter.format(curPosition));
                    } else {
                        progressBar.setProgress(curPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        setCurrentTime(TimeFormatter.format(curPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Codes for permission requests
    private final static int PERMISSION_SET_RINGTONE = 1;
    private final static int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_SET_ALARM_SOUND = 3;

    // Sound types passed to SetRingtoneService
    private final static int SRS_TYPE_RINGTONE = 1;
    /**
     * These values go into the RINGTONE_TYPE extra and select the label in getTypeLabel;
     * setSoundWithPermission and onRequestPermissionsResult map the request codes above onto them,
     * for example PERMISSION_SET_ALARM_SOUND (3) onto SRS_TYPE_ALARM_SOUND (4).
     */
    private final static int SRS_TYPE_NOTIFICATION_SOUND = 2;
    private final static int SRS_TYPE_ALARM_SOUND = 4;

    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Written into the service's playerType and into the PLAYER_TYPE extras where this screen
     * starts or hands over playback, so the service sees one player type from this activity.
     */
    private final static int PLAYING_STREAM = 3;

    // Dialog ids
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog creates each through onCreateDialog and
     * onPrepareDialog fills it every time it is shown.
     */
    private final static int DIALOG_PROGRESS = 3;

    // Context menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id, which picks the action in
     * onContextItemSelected, while the entry's item id carries the track position.
     */
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_TO_CACHE = 11;
    private final static int MENU_GROUP_ADD_TO_DOWNLOAD_QUEUE = 12;
    private final static int MENU_GROUP_RESET_CACHE_ENTRY = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_RESUME = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_MARK_AS_PLAYED = 18;
    private final static int MENU_GROUP_CLEAR_DOWNLOAD_CACHE_ENTRY = 19;

    // State variables

    View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
     * in onCreate, reset to 0 by updateTrackInfoUrl before each new dialog, and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These text fields are written by showTrackInfo or the track info callback and read by
     * onPrepareDialog; a null or empty value hides that section's heading, line and text. All of
     * them survive recreation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), which
     * makes onPrepareDialog start the fetch, and it is saved in the bundle so a recreated screen
     * fetches it again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request failed; isNewBadHtml uses it to skip a
     * second request for the same stream. It is written from the task's error callback and read on
     * the main thread, and volatile makes that write visible across threads; it also survives
     * recreation through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate resolves the app name resource, which the share actions use for their
     * fallback text.
     */
    int appNameResId = -1;

    // Member variables

    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Together with pendingTrackIndex, holds the sound request that waits on a permission dialog,
     * the system permission prompt or the write-settings screen; -1 means none. Granting, refusing
     * or cancelling each ends by resetting both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStop unbinds when either is set, so a bind whose connection
     * has not arrived yet is released too, and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources must be expanded by Radio249349_PlaylistManager rather than
     * used as they are. It selects the load path in onCreate, the save in onStop and the reload in
     * onRestart, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of refreshList or
     * onServiceConnected first sees both a playlist and a bound service consumes it, playing track
     * 0 if the service is free.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;

    // Callback booleans
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both adding each entry in onCreateTrackMenu and acting on it in
     * onContextItemSelected. With these values only the share entry of the four is offered, and a
     * ringtone entry would also need telephony support.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * Remembers a request to show the refresh indicator made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found. Kept in the saved state so a
     * recreation during a refresh shows it again.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needsRefresh;

    /**
     * Null until the options menu is created with a refresh item, and while that item is removed;
     * the refresh indicator methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Replaced whenever a load or expand broadcast delivers a playlist, and by the service's own
     * instance on connect when both match. It can stay null while an expandable playlist is still
     * loading, which the handlers check for.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the toast
     * already showing instead of queueing another.
     */
    private Toast toast = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int toolbarColor;
    private int tintColor = 0xDFFFFFFF;
    private int tintColorVariant = 0xDFFFFFFF;

    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view could not be found. The
     * receivers compare it with no_track, and onCreate puts it back into the title after
     * recreation.
     */
    private String statusText;

    /* package */ boolean showingTrackInfo;
    /**
     * The visibility the next blink tick applies; it starts false, so the first tick hides the
     * time view and the next one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Toggles the time view on each tick once the view has been found; stopBlinking stops the
     * timer and forces the view visible whatever the last tick did.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. It takes precedence over
     * autoPlayPending and is cleared once used, whether or not playback could start.
     */
    private int autoPlayTrack = -1;

    /**
     * This builds share text. For example, title "Song", album "A", artist "B" and year "1999"
     * give "Song (A, B, 1999)", with the URI added after a space when isShareable. With no title,
     * only the URI is used. The result is always wrapped in listening_to, even when it is empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String changedTitle = title + " (";

                    // With no album the artist leads: artist "B" and year "1999" give "Song (B,
                    // 1999)", and a year alone gives "Song (1999)".
                    if (hasAlbum) {
                        changedTitle += itemAlbum;
                        if (hasArtist) {
                            changedTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            changedTitle += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        changedTitle += itemArtist;
                        if (hasYear) {
                            changedTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        changedTitle += itemYear;
                    }
                    title = changedTitle + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        String retStr = getString(R.string.listening_to, description);
        return retStr;
    }

    // Check whether the device can use ringtones

    private boolean supportsRingtones() {
        // Ringtones count as supported unless the telephony manager reports PHONE_TYPE_NONE; a
        // missing manager leaves the answer true. The result hides the ringtone entry and refuses
        // a ringtone request.
        boolean retval = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            switch (manager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    retval = false;
                    break;
            }
        }

        return retval;
    }

    /**
     * Named preferences file for the repeat and shuffle choices, separate from getPreferences, the
     * activity's own file that holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always OFF, so loaded and expanded playlists start with repeat off and the repeat button
     * treats a playlist without a mode as OFF.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Prefers the playlist's own mode, which may itself be null, then the service's mode, and
     * falls back to SEQUENTIAL only when neither a playlist nor a service exists.
     */
    private ShuffleMode getCurrentShuffleMode() {
        ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Maps a sound type to its display label; any value other than the three SRS constants throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case SRS_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SRS_TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case SRS_TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The playlist travels through the manager's static current playlist, not the intent, so it is
     * stored there before the service is started; the intent only names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249349.PlaylistManager.action.SAVE",
                null, this, Radio249349_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249349_playlist.json");

        Radio249349_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, so refreshList can scroll back to it. commit writes the values
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Save list position and playback state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the playlist and the preferences in turn; either
     * object may be missing. A null or empty toast text, as the options menu passes, shows
     * nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be the same
     * object, so whichever drives playback next uses it, then stores the choice.
     */
    private void setCurrentPlaylistMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The null and empty checks let callers pass no text to mean no toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded reply
     * triggers expandPlaylist. onCreate passes a maximum age of 0 when a track info dialog or
     * fetch is being restored and 86400000 ms, that is 24 hours, otherwise; onRestart passes 24
     * hours.
     */
    private void loadPlaylist(long maxCacheTimeMillis) {
        // Load saved playlist
        Intent intent = new Intent("com.PelriTix.Radio249349.PlaylistManager.action.LOAD",
                null, this, Radio249349_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249349_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTimeMillis);

        startService(intent);
    }

    /**
     * Publishes a playlist built from this screen's path and modes as the manager's current
     * playlist, then has the manager fill it from the four resource arrays. The refresh indicator
     * stays on until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249349.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio249349_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249349/radio_playlist_596408_412595_249349";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio249349_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249349_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249349_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249349_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249349_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249349_playlist.json");
        // Saving inside the manager after expanding is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. The autoplay part needs both a playlist and a bound service; without the
     * service the request stays set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio249349));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle autoplay requests
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist. A
            // service paused on this same playlist is left paused so the user can resume it, yet
            // the request is still cleared.
            if (autoPlayTrack >= 0) {
                // Play requested track in new playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // With no pending request the method ends here; autoPlayPending is already false,
                // so skipping the reset below changes nothing.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Does nothing unless the service is bound and on this playlist. A null titleView marks the
     * title as stale: playTrack and onStop clear it, and here the now-playing text is fetched
     * again, which also looks the view up anew through setTrackTitle.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPosition = audioService.getPosition();
                if (curPosition != -1) {
                    setCurrentTime(TimeFormatter.format(curPosition));
                } else {
                    setCurrentTime("0:00");
                }

                // Starts the once-a-second progress chain only while playing; progressUpdater
                // stops re-posting by itself when playback ends.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one, so a null URI counts as
     * already known.
     */
    private boolean isNewBadHtml(String currentHtml) {
        boolean isNew = currentHtml != null && !currentHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False when no service is bound, no playlist exists, or the service holds a playlist that is
     * not the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;

        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (playlist != null &&
                    playlist.isSamePlaylist(currentPlaylist)) {
                playingThis = true;
            }
        }
        return playingThis;
    }

    /**
     * Short-circuits so a missing cache service or an empty name counts as absent before any file
     * is checked; the path comes from the cache service.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Make the audio service use the given playlist, keeping its current track selected
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // This only replaces the service playlist when the service has none, holds this very
        // instance, or holds one that isSamePlaylist the target. A different playlist already in the
        // service makes the method return before setPlaylist, so that playback is left alone.
        if (audioService != null && targetPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match this screen's playlist field, which
                // the receivers set to targetPlaylist just before calling, the service's current
                // track must be found again in the target.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }

                    // Try getting the track from the current track index first
                    int newTrackIndex = currentPlaylist.getCurrentIndex();
                    // The old playlist's current index is trusted only while it still points at
                    // the service's current item; otherwise the item is searched in the target
                    // with indexOf, then by URI. For example, if index 3 holds the current item, 3
                    // is used; if index 3 now holds another track and the current item sits at 5
                    // in the target, 5 is used.
                    if (newTrackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        // Indices don't match, try getting the track by item
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newTrackIndex = targetPlaylist.indexOf(currentTrack);
                            if (newTrackIndex == -1) {
                                // Got nothing by item, try using URIs.
                                newTrackIndex = targetPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the target's own current index
                    // unchanged.
                    if (targetPlaylist.isValidIndex(newTrackIndex)) {
                        targetPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // The target takes over the service's playback state, so a list built while paused
                // or playing shows that state.
                targetPlaylist.playbackState = audioService.getState();
            }

            // Reached both when the service had no playlist and after the carry-over above.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = PLAYING_STREAM;
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise the view is forced visible since
     * the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both buttons report to acceptListener, which tells them apart by the which value, while back
     * or an outside touch reports to cancelListener; the callers clear the pending request on the
     * cancel paths.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener acceptListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, acceptListener)
                .setNegativeButton(android.R.string.cancel, acceptListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API level 23 this returns true without checking; from there on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retval = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);

        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * Remembers the request, then on OK opens the system screen where write-settings access can be
     * granted to this package. The answer arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which resumes through setSoundWithPermission when access was
     * granted.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case -1: // OK
                            {
                                // Let the user grant the setting permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.PelriTix"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            }

                            break;
                        case -2: // Cancel
                        default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The second step after write-settings access: permission to write external storage. Without
     * it a rationale dialog or the system prompt is shown and the flow continues in
     * onRequestPermissionsResult; with it the pending code just stored picks the sound type and
     * the service starts at once.
     */
    private void setSoundWithPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1: // OK
                                    {
                                        // The stored pending code, equal to type, is the request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // was asked for.
                                        ActivityCompat.requestPermissions(Radio249349.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }

                                    break;
                                    case -2: // Cancel
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }

                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;

        } else {
            // Maps request codes onto sound types; a code outside the three does nothing, and the
            // pending state is cleared either way.
            switch (pendingRequestCode) {
                case PERMISSION_SET_RINGTONE:
                    startRingtoneService(pendingTrackIndex, SRS_TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    startRingtoneService(pendingTrackIndex, SRS_TYPE_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    startRingtoneService(pendingTrackIndex, SRS_TYPE_ALARM_SOUND);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream, and that a ringtone request runs on a
     * device with telephony; each failure shows its own toast and returns. An index of -1 fails
     * the item check.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!supportsRingtones() && ringtoneType == SRS_TYPE_RINGTONE) {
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

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * An empty result array, as when the prompt is interrupted, counts as refused. The pending
     * request is cleared after every result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, SRS_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, SRS_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, SRS_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist's current index is set first so the service receives the playlist already
     * pointing at the track, and the play intent names the same index. If the adapter yields no
     * item, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must exist here; onCreate sets it before any track can be chosen.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYING_STREAM;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes updatePlaybackUi fetch the now-playing text again.
                titleView = null;

                // Binding with the play intent when not yet bound lets onServiceConnected refresh
                // the controls; when already bound they are refreshed right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Drops the pending fetch, its task and its item.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    void updateTrackInfoUrl() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog fills the track info dialog from the fields when it is shown.
     */
    void removeTrackInfoDialog() {
    }

    /**
     * Called from task callbacks on any thread, so the work is posted to the main-thread handler.
     * It closes the progress dialog, fills the fields for a stream, resets the scroll and shows
     * the track info dialog, whose content onPrepareDialog sets from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String currentListenersString = "";
                    // StreamInfo.empty() is treated like null: only the item title is shown, with
                    // no listener section.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        // The song title from the metadata goes under the item title after a blank
                        // line: "Radio A" and "Track B" give "Radio A", two line separators, then
                        // "Track B". An empty song title keeps the item title alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text and zero the offline one; the
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        currentListenersString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineBreak + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = currentListenersString;

                    // Streams have no tags, so artist, album and year are blanked and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoUrl();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for a row with no position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Nothing is added for an index outside the playlist. Each entry carries the position as its
     * item id and the action as its group id, which onContextItemSelected reads back; the info
     * entry appears only when the item exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony.
            if (ringtoneAllowed && supportsRingtones()) {
                menu.add(MENU_GROUP_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 and any group not handled here go to the superclass; handled groups report
     * true even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent;
            switch (menuItem.getGroupId()) {

                // Shares the track's description as plain text through ACTION_SEND; a missing
                // playlist or item shows a toast and starts nothing.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String description = describeItem(item);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this,
                                            appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch that fits pendingItem.
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();

                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Each sound entry first needs write-settings access, then storage permission;
                // both steps keep the request in pendingRequestCode and pendingTrackIndex until
                // answered.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Downloads the track and arranges playback when it is done: the play intent
                // carries the track index, player type, playlist id, manager action prefix,
                // optional title and a PendingIntent that loads the saved playlist file. Live
                // streams and items that cannot be downloaded are skipped.
                case MENU_GROUP_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent apart
                            // from earlier ones for the same service, since a matching request
                            // code and equal intent would return the existing PendingIntent.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // Intent that starts playback once the download is done
                            Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", PLAYING_STREAM);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249349_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.PelriTix.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio249349_PlaylistManager.loadIntent(this,
                                    "Radio249349_playlist.json");
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action starts the service with the same URI and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoPlayIntent);

                                } else {
                                    Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(cacheIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues the download without autoplay, directly or through a DOWNLOAD intent with
                // AUTOPLAY false.
                case MENU_GROUP_ADD_TO_DOWNLOAD_QUEUE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                String previewUrl = item.uri;
                                cacheService.queueDownload(previewUrl);

                            } else {
                                Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                String previewUrl = item.uri;

                                cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", previewUrl);
                                cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Acts only while the cache service is bound; there is no intent fallback here.
                case MENU_GROUP_RESET_CACHE_ENTRY:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the position is the current track of the playlist
                // the service holds, so they cannot touch another screen's playback.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (servicePlaylistIsCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYING_STREAM;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (servicePlaylistIsCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYING_STREAM;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track the service position is reset as well; for any
                // other track only the cache progress is zeroed, which needs a bound cache
                // service. The list is redrawn when anything changed.
                case MENU_GROUP_MARK_AS_PLAYED:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        boolean servicePlaylistIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (servicePlaylistIsCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYING_STREAM;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;

                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the track through the bound service or, when
                // unbound, through a DELETE intent.
                case MENU_GROUP_CLEAR_DOWNLOAD_CACHE_ENTRY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                String previewUrl = item.uri;
                                cacheService.delete(previewUrl);

                            } else {
                                Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String previewUrl = item.uri;

                                cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", previewUrl);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249349_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The refresh item stays only when needsRefresh, and its reference is kept for the refresh
     * indicator; a request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Anything not handled here, or handled with retVal still false, goes to the superclass. The
     * shuffle items leave retVal false, so the superclass sees them too, and the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            // The list position is saved first so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;

            // With a current track in the service the text is built from its now-playing text plus
            // the URI when shareable: "Song" with URI U gives the listening_to text for "Song", a
            // space, then U. Otherwise the playlist's current item is described, and the app-name
            // text covers an empty result.
            case R.id.share:
                {
                    String description = "";

                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isShareable()) {
                                if (description.length() > 0) {
                                    description += " ";
                                }
                                description += currentItem.uri;
                            }
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                description = describeItem(playlist.getCurrentItem());
                            }
                        }
                    }

                    if (description.length() == 0) {
                        description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sendIntent);
                }
                retVal = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                retVal = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setCurrentPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setCurrentPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            default:
                retVal = false;
                break;
        }

        if (!retVal) {
            if (super.onOptionsItemSelected(menuItem)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Play, pause and stop go to the service as intents when it is bound. Previous and next go to
     * the service only when it holds this playlist; otherwise they move the playlist's own pointer
     * and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYING_STREAM;

                // Play sends the playlist's current index, or 0 without a playlist.
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", PLAYING_STREAM);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));

            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL; only
            // SEQUENTIAL switches to SHUFFLE.
            ShuffleMode currentShuffleMode = getCurrentShuffleMode();

            if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
                setCurrentPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setCurrentPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, using OFF when
            // the playlist has no mode.
            RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();

            switch (currentRepeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Managed dialogs: each is created here once and reused, with onPrepareDialog filling it
     * before every show, until removeDialog discards it and the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, forgets its item and discards the dialog; with
                // no task running only the dialog closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the write-settings screen, granted access resumes the stored sound request; otherwise
     * the request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * Cancels a running fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters each receiver and nulls it so
     * onStart registers afresh, drops cached views and hides the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio249349_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist for later use
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the setters look these views up again after a restart.
        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts a new expansion and a SAVED one
     * loads a file up to 24 hours old; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio249349_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binding is asynchronous, so updatePlaybackUi here may find no service yet;
     * onServiceConnected repeats it. Each receiver is registered only while null, matching
     * onStop's cleanup.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent bindIntent = new Intent("com.PelriTix.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", PLAYING_STREAM);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.PelriTix.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the views and the RecyclerView come first, then the saved state, the autoplay
     * flags and finally the playlist, because refreshList uses the RecyclerView and the autoplay
     * flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249349_activity_title);

        // The control stub is inflated with the radio controls layout before the buttons are
        // looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)  {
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean playerStopped = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation forces the playlist load with a maximum
            // age of 0, and the restored item is fetched again when the progress dialog is
            // prepared.
            if (pendingItem != null) {
                // Cause item to reload
                playerStopped = true;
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
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean notificationStart = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notificationStart = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh launch not started from a notification; a recreated
        // screen or a notification launch gets false.
        autoPlayPending =
                savedInstanceState == null ? !notificationStart :
                        false;

        // When the manager is idle the playlist is loaded or built now; while it is loading or
        // expanding, its result arrives later as a broadcast, so only the flags and the refresh
        // indicator are restored.
        if (!Radio249349_PlaylistManager.isLoadingOrExpanding(this)) {
            // We are not currently loading or expanding the playlist

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249349_track_types,
                    R.array.Radio249349_track_files);

            if (playlistExpandable) {
                // Attempt to load saved playlist

                needsRefresh = true;
                // A maximum age of 0 is passed when a track info dialog or fetch is being
                // restored, otherwise 86400000 ms (24 hours).
                loadPlaylist(showingTrackInfo || playerStopped ? 0L : 86400000L);

            } else {
                // All tracks are ready to play already

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Tracks that need no expansion skip the manager: the playlist is built from the
                // resource arrays directly and the adapter created. The service is not bound yet,
                // so any autoplay waits for onServiceConnected.
                expander.path = "Radio249349/radio_playlist_596408_412595_249349";
                expander = expander.fromResources(this,
                        R.array.Radio249349_track_files,
                        R.array.Radio249349_track_titles,
                        R.array.Radio249349_track_descriptions,
                        R.array.Radio249349_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }

        } else {
            // Already loading or expanding the playlist

            playlistExpandable = savedInstanceState == null ? Playlist.isExpandable(this,
                    R.array.Radio249349_track_types,
                    R.array.Radio249349_track_files) : playlistExpandable;
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resources.
            needsRefresh = savedInstanceState == null ? playlistExpandable : needsRefresh;

            if (Radio249349_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 means no contrasting colour is known yet, so the theme's colour is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * For DIALOG_PROGRESS this starts the fetch that fits pendingItem; for DIALOG_TRACK_INFO it
     * copies the stored fields into the dialog view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI failed before is not asked again: with lastBadHtml
                        // equal to the URI, the dialog shows straight away with the title only.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Remember the address so its metadata is not requested again
                                    lastBadHtml = item.uri;
                                    // The URI is recorded as bad before onStreamInfo shows the
                                    // empty info, so reopening the dialog does not retry this
                                    // stream.
                                }

                                public void onTrackInformationCancelled(AudioItem inputItem) {
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                            }
                                        });
                                    }
                                }
                            });
                            // Stored so cancelling the progress dialog or onDestroy can cancel it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    // Shared by the asset and stream tasks; each result is posted to the handler,
                    // where the progress dialog closes and the tags, or an empty title-only view
                    // on error, are shown, while a cancel only closes the dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            clearTrackInfo();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        // Tags that could not be read (info null) leave these empty.
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        updateTrackInfoUrl();
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onTrackInformationError(AudioItem inputItem, String errorMessage) {
                            showTrackInfo(item, null);
                        }

                        public void onTrackInformationCancelled(AudioItem inputItem) {
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist's folder: folder "radio" and URI "a.mp3"
                    // give "radio/a.mp3", and a null or empty folder uses the URI alone. If
                    // opening fails the fetch is dropped and the dialog shows only the title.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String trackUrl = item.uri;
                            String assetFilename = playlist != null ? playlist.folder : null;
                            if (assetFilename == null || "".equals(assetFilename)) {
                                assetFilename = trackUrl;

                            } else {
                                assetFilename += "/" + trackUrl;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item is read by URI with StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});

                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is closed
                    // and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Radio249349.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            // Filled only while showingTrackInfo is set. Each section's heading, divider and text
            // are hidden when its field is null or empty, and an empty title shows
            // track_has_no_title instead.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        if (textView != null) {
                            textView.setText(trackInfoTitle);
                        }
                    } else {
                        if (textView != null) {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog view has been
                                // laid out with its text; before layout there is no content height
                                // to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the screen is being kept for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
     * dialog shows; otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar colour of -1 leaves the controls bar background as it is; the text colour is
     * applied in any case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastingTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(contrastingTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 asks for the toolbar theme's primary colour, and if the theme attribute does not resolve,
     * the previous tint is kept. The tint goes to the play, pause and stop icons and to the title
     * and time texts.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(Radio249349.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio249349.this, themeId));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        tintColorVariant = tintColor;
        int themeId = ThemeUtils.getThemeResId(Radio249349.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColorVariant = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio249349.this, themeId), tintColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(tintColor);
        }
        titleTextView = (TextView) findViewById(R.id.time_current);
        if (titleTextView != null) {
            titleTextView.setTextColor(tintColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when the service plays this playlist and play shows otherwise, so exactly
     * one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isServicePlaying) {
        boolean isPlaying = isServicePlaying && isPlayingThisPlaylist();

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
     * statusText is set even if the view is missing, so saved state and the receivers' checks
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Without the menu item yet, the request is kept in refreshAnimating for onCreateOptionsMenu
     * to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;

        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not start the indicator.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
}
