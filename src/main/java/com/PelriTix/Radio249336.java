/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, controls a bound AudioService
 * through service intents and direct calls, and mirrors the player's state from local broadcasts.
 * The playlist is either built straight from resource arrays or, when expandable, obtained from
 * the Radio249336_PlaylistManager service, which answers load, expand and save requests with
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player and registers the
 * receivers; onStop saves, unbinds and unregisters them. currentPlaylist, audioService and the
 * auto-play fields are shared state, and whichever of refreshList or onServiceConnected first sees
 * both a playlist and a bound service consumes the pending auto play.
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
 * Acts as the click listener for the control buttons and as the adapter's track click and track
 * menu listener; refreshList passes this instance for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Radio249336 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    ///////////////////////////////////////////////////////////////

    // FIELDS

    ///////////////////////////////////////////////////////////////
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // App id used for the default share text
    int appNameResId = -1;

    // Pending intent request parameters
    private int pendingType = -1, pendingIndex = -1;

    /**
     * The list shown on screen. It is replaced when the playlist manager reports a load or an
     * expansion. In onServiceConnected it is swapped for the service's own instance when both
     * describe the same playlist, so the screen and the service then share one object and its
     * current index.
     */
    private Playlist currentPlaylist;

    // UI controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader playlistLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText; it is also the view the blink timer hides and shows, and one of
     * the views the progress runnable re-posts itself on.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null, and updateNowPlaying
     * rewrites the title only while it is null, so clearing it is what makes the next
     * updateNowPlaying call refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Cleared in onStop. The Stopped state handler looks it up again, and the progress runnable
     * falls back to the time view while it is null.
     */
    private SeekBar seekBar;

    /**
     * Reused by showToast, so a new message replaces the visible one instead of queuing another
     * toast behind it.
     */
    private Toast toast = null;

    /**
     * Created and registered in onStart only while null; onStop unregisters it and sets it back to
     * null.
     */
    private Radio249336.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and compared with the no_track string to decide whether
     * the title may be blanked after playback stops.
     */
    private String statusText;

    // Player type most recently selected by the user
    private PlayerType playerType = PlayerType.STREAM;

    // Accent color of the controls
    private int color = 0xdfffffff;

    // Toolbar background color
    private int toolbarColor;

    // Themed accent color
    private int themedColor = 0xdfffffff;

    // Used for communicating with service
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio249336.AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected leaves it in place and only clears serviceBound, so most uses check it
     * for null rather than relying on the flags.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Each cache action checks it for null; when it is null, the same
     * request goes to AudioCacheService as a service intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind that has not yet connected is released as well.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    /**
     * Obtained in onCreate. All receivers here are registered with it, so they only hear
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Context menu settings
    private boolean canRingtone = false, canNotification = false, canAlarm = false, canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible action or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Set by startProgress when the refresh item does not exist yet, so onCreateOptionsMenu can
     * start the spinner once it finds the item; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the options menu. Both flags are set when the
     * track arrays describe an expandable playlist, and both survive recreation through the
     * instance state.
     */
    private boolean needRefreshAction, playlistExpandable;
    /**
     * Held so startProgress and stopProgress can expand and collapse its action view; null while
     * the menu has not been built or has no refresh item.
     */
    private MenuItem refreshItem;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Blinking timer for time display while paused
    private boolean blinkOn = false;

    // Handler to communicate between UI and worker threads
    private final Handler handler = new Handler();

    // For handling orientation changes
    private int rotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent; refreshList
     * or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a start without saved state that did not come from a notification; it asks for
     * track 0 to start when no specific track was requested.
     */
    private boolean autoPlayFirst;

    // Track info dialog and fetch task
    boolean showingTrackInfo;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2); onSaveInstanceState reads the
     * scroll offset from it while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info text; showTrackInfo resets it to 0 through
     * refreshTrackInfoView, and onPrepareDialog applies it again.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. showTrackInfo fills them, onPrepareDialog hides each
     * section whose value is null or empty, and all of them are saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; onPrepareDialog(3) starts the fetch from it. It is
     * cleared on cancel, in onDestroy and by resetTrackInfo, and a non-null value after recreation
     * counts as a fetch in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for the info dialog, cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value is shown without fetching stream details (see
     * isNewHtml); the value is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    ///////////////////////////////////////////////////////////////

    // AUDIOSERVICERECEIVER CLASS + METHODS

    ///////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles each local broadcast from the player service that matches the filter built in
         * onStart, and changes the controls only while the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if this isn't our playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist must not reset this screen's seek bar, title
                // or buttons.
                return;
            }

            // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws for
            // an unknown name and for a missing extra.
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                // Get the PlaybackState constant
                String stateString = intent.getStringExtra("com.PelriTix.extra.STATE");

                // Get the player type (not yet used)
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

                // After any of these states the list is also redrawn below, so each row can
                // reflect the new player state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Show the new track title
                        if (audioService != null) {
                            // Preparing begins a new track, so the title is taken from the service
                            // now rather than waiting for the text broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // This also shows the pause button
                        updateControls(true);
                        // Make sure the timer isn't trying to blink the time text
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset the controls to their initial state
                        if (seekBar != null) {
                            // The new track starts from zero, so the previous track's position is
                            // cleared at once.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the controls to their initial state
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so it is looked up again before it is
                            // reset here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Hide the pause button and show play
                        updateControls(false);
                        // Make sure the timer isn't trying to blink the time text
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, except when it already shows the
                        // no_track text, which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Show a blank track title
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Also shows the current position and schedules the one-second progress
                        // runnable.
                        updateNowPlaying();
                        // Show the pause button
                        updateControls(true);
                        // Make sure the timer isn't trying to blink the time text
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Show the play button
                        updateControls(false);
                        // Start timer to blink the time text
                        if (blinkTimer != null) {
                            // While paused the time text blinks; every other state stops the timer
                            // and forces the time view visible again.
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    // The same integer drives both the seek bar and the formatted time text; a
                    // missing extra counts as 0.
                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the current text
                String text = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // Show "No track" if there is no text
                if (text == null || text.length() == 0) {
                    // An empty or missing text shows the no_track string instead.
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, keep the title blank unless it shows "No track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Show the error while we attempt to continue
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ///////////////////////////////////////////////////////////////

    // SETRINGTONERECEIVER CLASS + METHODS

    ///////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives the two SetRingtoneService result actions registered in onStart; neither one
         * changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    ///////////////////////////////////////////////////////////////

    // CACHESYNCTASK METHODS

    ///////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {

        /**
         * All state is read through this reference rather than through the enclosing instance, so
         * it must be assigned before execute; doInBackground dereferences it without a check.
         */
        Radio249336 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing for now
        }

        /**
         * Runs off the main thread and walks currentPlaylist. It reconciles each cache entry with
         * the file on disk and, when the player service is bound, with the player's play state. It
         * returns Boolean.TRUE when any entry changed, so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean wasUpdated = false;
            // There is nothing to reconcile without a playlist or a cache service, so the result
            // is false.
            if (activity.currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(wasUpdated);
            }

            // With caching turned off, fileExists stays false below, so every entry marked as
            // downloaded is reset.
            boolean keepCached = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // Computed once before the loop; the service's current item matters only when the
                // service plays this very playlist.
                boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                // AudioItem.empty() is used when another playlist is playing, so no item here
                // counts as the current track.
                AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.currentPlaylist.size();
                // isCancelled is checked per item, so cancel(true) from onStop ends the walk
                // between items.
                for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    // Cache entries are keyed by the item's uri.
                    String id = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentItem);
                    // Is this item in the cache?
                    if (activity.audioCacheService.hasEntry(id)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(id);
                        // If it's a pinned item, make sure the file is there
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String audioFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File audioFile = new File(audioFilePath);
                                fileExists = audioFile.exists();
                            }
                            // A pinned entry whose file is gone, or any pinned entry while caching
                            // is off, loses its downloaded flag.
                            if (!fileExists) {
                                activity.audioCacheService.setItemDownloaded(id, false);
                                wasUpdated = true;
                            }
                        } else {

                            // If it's a downloaded item, make sure the file is there
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String audioFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File audioFile = new File(audioFilePath);
                                    fileExists = audioFile.exists();
                                }
                                // An entry in state DOWNLOADED without the flag is promoted when
                                // its file exists and reset to NONE otherwise; both outcomes count
                                // as an update.
                                if (fileExists) {
                                    activity.audioCacheService.setItemDownloaded(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                wasUpdated = true;
                            }
                        }
                        CacheItem.CacheState itemState = cacheItem.state;
                        // Start downloading any queued items
                        if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                            // Queued entries start downloading when auto download is on, unless
                            // the item cannot be downloaded or is a live stream.
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                        } else {
                            // Show items as stopped unless they are the current track of this playlist
                            if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                // Example: the service plays track 2 of this playlist. A stale
                                // PLAYING mark on track 5 becomes STOPPED, while track 2 keeps its
                                // state and is refreshed just below.
                                if (!playingCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    wasUpdated = true;
                                }
                            }
                        }
                    }
                    // Get the latest play/pause state of the current item
                    if (playingCurrentPlaylist && isCurrentTrack) {
                        // Playing maps to STREAMING or PLAYING depending on whether the service
                        // streams, and paused maps to PAUSED. In any other state newState stays
                        // null and the entry is left unchanged.
                        CacheItem.CacheState newState = null;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        }
                        if (newState != null) {
                            activity.audioCacheService.setItemStatus(id, newState);
                            wasUpdated = true;
                        }
                    }
                }
            } else {
                // Without a player service only the file checks run; play states and queued
                // downloads are left alone.
                int trackCount = activity.currentPlaylist.size();
                for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String id = item.uri;
                    // Is this item in the cache?
                    if (activity.audioCacheService.hasEntry(id)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(id);

                        // If it's a pinned item, make sure the file is there
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String audioFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File audioFile = new File(audioFilePath);
                                fileExists = audioFile.exists();
                            }
                            if (!fileExists) {
                                activity.audioCacheService.setItemDownloaded(id, false);
                                wasUpdated = true;
                            }
                        } else {

                            // If it's a downloaded item, make sure the file is there
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String audioFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File audioFile = new File(audioFilePath);
                                    fileExists = audioFile.exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemDownloaded(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                wasUpdated = true;
                            }
                        }
                    }
                }

            }
            return new Boolean(wasUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasUpdated = (Boolean) result;

            // Runs on the main thread; the list is redrawn only when the walk changed something
            // and the task was not cancelled.
            if (!isCancelled() && wasUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////

    // PLAYLISTMANAGERRECEIVER CLASS + METHODS

    ///////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's replies to the load, expand and save requests sent by
         * loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isPlayerUsingPlaylist = false;

            // The player counts as using this playlist when it has none or holds the same one.
            // This is checked against the old currentPlaylist, before it is replaced below.
            if ("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the player is using this playlist
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    isPlayerUsingPlaylist = true;
                }

                // A loaded playlist always starts with repeat off. The shuffle mode carries over
                // through getShuffleMode, from the playlist that was showing or else from the
                // service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist we just loaded
                Playlist newPlaylist = Radio249336_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Runs after the new list becomes currentPlaylist. It keeps the service's
                    // current track in the new list where it can, and gives the list to the
                    // service unless the service plays a different playlist.
                    syncServicePlaylist(currentPlaylist);
                    // Refresh with the new list of tracks
                    refreshList();
                    // Saving right after a load writes the list, with its reset repeat mode, back
                    // to the playlist file.
                    savePlaylist();
                    if (isPlayerUsingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        // The same player type value is set wherever this activity hands a
                        // playlist to the service.
                        audioService.playerType = 3;
                    }
                    // Show the time, play/pause button, etc.
                    updateNowPlaying();

                    // Make sure the timer is on if we're paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A player that is paused on this playlist needs the blink timer, which a
                        // freshly loaded screen has not started.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load from resources instead
                expandPlaylist();
            } else if ("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the player is using this playlist
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    // The same player check as for a load; it is also made before currentPlaylist
                    // is replaced.
                    isPlayerUsingPlaylist = true;
                }

                // The same hand-over as for a load, but without a save here, since the expand
                // request itself asks the manager to save afterwards.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio249336_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (isPlayerUsingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopProgress();
            } else if ("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.PelriTix.Radio249336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only an expanding error
                // stops the spinner, since the spinner only runs during expansion.
                String status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////

    // RUNNABLES

    ///////////////////////////////////////////////////////////////

    private Runnable progressRunnable = new Runnable() {

        // Refreshes the position once. While the service is playing, it re-posts itself one second
        // later, on the seek bar or, when the seek bar is gone, on the time view. Once playback
        // stops it is not re-posted and the loop ends; updateNowPlaying starts it.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then shows 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The Paused state starts it, and
     * the other state changes stop it and leave the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    ///////////////////////////////////////////////////////////////

    // BINDING CONNECTIONS

    ///////////////////////////////////////////////////////////////

    // Service connection for the audio player service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder is the app's ServiceBinder, whose serviceRef yields the AudioService; the
        // null checks below allow for that reference being empty.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Show any current track title the service may have
            updateNowPlaying();

            // If we're paused, make sure the timer is on
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check if we need to update the running playlist
            if (currentPlaylist != null && audioService != null) {
                // Reconciles the playlists. An empty service takes ours without starting. A
                // service holding the same playlist keeps its own instance, which this screen and
                // the adapter adopt so they show its current index. A service on another playlist
                // is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service playlist is empty, use ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto play waits for the binding. A requested track wins over the first
                // track, and both are cleared so a later rebind won't start playback again. This
                // runs only when a playlist already exists; otherwise refreshList handles it. As
                // there, a track starts only when the service is stopped, or paused on another
                // list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    // Service connection for the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Points the cache service at a shared cache file and preloads this screen's own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Use the shared cache file for all albums
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio249336_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only clears the flag and playlistLoader; audioCacheService keeps its reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };


    ///////////////////////////////////////////////////////////////

    // ACTIVITY OVERRIDES

    ///////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a resource array read by the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249336_activity_title);
    }

    // Handle a selection from a track's context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position and the group id carries the action, as
        // onCreateTrackMenu adds them: 6 is track info, 1 to 3 set a system sound and 4 shares.
        // Groups 11 to 19 cover the playback and cache actions below.
        int trackIndex = item.getItemId();
        // An id of -1 belongs to menus not built by onCreateTrackMenu, so the base class handles
        // it.
        if (-1 == trackIndex) {
            return super.onContextItemSelected(item);
        }
        Intent intent;

        // Check if this is the track info menu
        if (item.getGroupId() == 6) {
            // Both branches store the item and show progress dialog 3. onPrepareDialog(3) starts
            // the matching fetch, and its result replaces the progress dialog with dialog 2.
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    } else {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }

        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (canRingtone) {
                        // The group values 1, 2 and 3 double as pendingType and as permission
                        // request codes, matching the cases in onRequestPermissionsResult. Writing
                        // system settings is checked first; once that is granted,
                        // requestFileAction goes on to the storage permission.
                        if (canWriteSettings()) {
                            requestFileAction(1, trackIndex);
                        } else {
                            // Need permission to write settings
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (canNotification) {
                        if (canWriteSettings()) {
                            requestFileAction(2, trackIndex);
                        } else {
                            // Need permission to write settings
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (canAlarm) {
                        if (canWriteSettings()) {
                            requestFileAction(3, trackIndex);
                        } else {
                            // Need permission to write settings
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share the track
                    if (canShare) {
                        intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                // The text is shared with a plain-text ACTION_SEND intent, and the
                                // case returns right after starting it.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 11:
                    // Download and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones, since PendingIntent.getService returns an existing one for an
                            // equal intent with the same code. If createEnqueueIntent yields null,
                            // nothing is downloaded and a toast reports it.
                            int requestId = IdGenerator.next();
                            PendingIntent playPendingIntent = createEnqueueIntent(currentPlaylist, audioItem, trackIndex, requestId);
                            if (playPendingIntent != null) {
                                // Download, and play when it succeeds
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to AudioCacheService as an intent through
                                    // startService.
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    // Fired after the item is downloaded
                                    intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download without playing
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queues the download without an auto-play intent.
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; without one, the case
                            // falls through to the final return true.
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only when the tapped track is the service's current
                        // track in this playlist; other tracks fall through.
                        boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentPlaylist && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentPlaylist && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Reset
                    if (audioService != null && currentPlaylist != null) {
                        // If we are playing this track, reset the player
                        // and set its progress back to 0
                        boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean needUpdate = false;
                        // For the current track the player position is reset and the cached
                        // progress is set to 0. For other tracks only the cached progress is
                        // reset, which needs the bound cache service.
                        if (playingCurrentPlaylist && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(currentPlaylist.getUri(trackIndex), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(currentPlaylist.getUri(trackIndex), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                                return true;
                            } else {
                                intent = new Intent("com.PelriTix.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }

                    break;
               // Unknown groups go to the base class; every other path ends with true.
               default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////
    
    // LIFECYLE OVERRIDES
    
    ///////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub viewStub;

        setToolbarTitle(R.string.Radio249336_activity_title);

        // The controls layout is swapped into the stub; -1 is View.NO_ID, so the inflated root
        // keeps its own id.
        viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflatedStub = viewStub.inflate();
            if (inflatedStub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so buttons from the inflated
        // layout can be found; each one that exists forwards taps to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Set up the PLAY button
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Set up the PAUSE button
            pauseButton.setOnClickListener(this);
        }
        
        // Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            // Set up the stop button
            stopButton.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the state saved in onSaveInstanceState under the same keys. A dialog that was
        // showing, or a pending item, means track info was in progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");

            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Restore the status text that was previously showing
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Writes the restored text back into the title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets autoPlayFirst. A launch from a
        // notification, or any recreation with saved state, does not.
        autoPlayFirst = bundle == null && !fromNotification;

        // While the manager is still loading or expanding, its broadcast will deliver the list, so
        // no new request is made.
        if (!Radio249336_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager. The other branch builds the list here
            // from the resource arrays and shows it at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249336_track_types,
                    R.array.Radio249336_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a 1-day cutoff unless the track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {

                // The builder gets the resource arrays for files, titles, descriptions and types,
                // the same folder path as expandPlaylist, repeat off and the current shuffle mode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio249336/radio_playlist_596408_412595_249336";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio249336_track_files, R.array.Radio249336_track_titles, R.array.Radio249336_track_descriptions, R.array.Radio249336_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Without saved state the flags were not restored, so they are recomputed from the
            // track arrays.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249336_track_types, R.array.Radio249336_track_files);
            }
            // Restart any spinning
            if (Radio249336_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation seen at creation.
            this.rotation = display.getRotation();
        }
        // -1 takes the foreground color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // Stops a running track info fetch and drops the item and service references before the
        // base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // True if we have Material themes
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    ///////////////////////////////////////////////////////////////
    
    // BUTTON AND DIALOG HANDLERS
    
    ///////////////////////////////////////////////////////////////
    
    // Actions to perform when any button is tapped
    @Override
    public void onClick(View view) {
        
        if (view != null) {
            
            int id = view.getId();
            
            // Play hands this playlist to the service, replacing any other, and plays its current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                
                if (audioService != null) {
                    // Build intent to play the song
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                
                if (audioService != null) {
                    // Build intent to pause the song
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                
                if (audioService != null) {
                    // Build intent to stop the song
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Ask the service to do it or do it ourselves
                if (isPlayingCurrentPlaylist()) {
                    // Next and previous go to the service only when it plays this playlist.
                    // Otherwise only the local cursor moves and the rows are redrawn.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (null != currentPlaylist) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Ask the service to do it or do it ourselves
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (null != currentPlaylist) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle on or off in playlist
                Playlist.ShuffleMode st = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL turns
                // shuffle off.
                if (st == Playlist.ShuffleMode.SEQUENTIAL) {
                    st = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(st, getString(R.string.audio_shuffle_is_on));
                } else {
                    st = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(st, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode rp = (currentPlaylist != null && currentPlaylist.repeatMode != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // current mode counts as OFF.
                switch (rp) {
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
    }
    
    //
    // Set a track as ringtone, notification or alarm sound once storage permission is granted
    //
    private void requestFileAction(int type, int index) {
        
        // Need this for the permission callback
        this.pendingType = type;
        // The type doubles as the permission request code, so onRequestPermissionsResult can tell
        // the actions apart and read the index from pendingIndex.
        this.pendingIndex = index;
        
        // Check for the storage permission
        if (PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The rationale dialog appears after an earlier denial. Only its positive button
            // requests the permission; the negative button and cancelling both clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission if the user agrees
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Radio249336.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                // Cancel
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

            } else {
                // No explanation needed, so get the permission directly
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already have permission to perform the action
            switch (type) {
                case 1:
                    setMediaAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Done now
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the types set by requestFileAction. The pending request is cleared
     * after every result, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed entirely.
        if (showShareAction) {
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

        // The refresh item is remembered for the spinner, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        int itemId = item.getItemId();
        boolean handled = false;
        if (itemId == R.id.share) {
            Intent intent;
            String shareText = "";
            AudioItem audioItem = null;
            // When the service has a current track, the text comes from its now-playing text,
            // unless that is empty or the no_track string, plus the item's uri when it is
            // shareable. Otherwise the playlist's current item is described, and the app name is
            // the last fallback.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, text);
                }
                audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                audioItem = currentPlaylist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Reload the playlist from resources
            saveListState();
            // The scroll position has just been saved; the list is now rebuilt from the resource
            // arrays through the manager.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Set shuffle mode
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            // Unset shuffle mode
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Unset repeat mode
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            // Set repeat mode to single track
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            // Set repeat mode to all tracks
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Show "no current track"
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            // Build intent to stop the song
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        // The shuffle items leave handled false, so the base class still sees them. Any item left
        // unhandled goes to the base class, and false is returned when it declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    
    ///////////////////////////////////////////////////////////////
    
    // LIFECYCLE METHODS
    
    ///////////////////////////////////////////////////////////////
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Read the preferred player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the player service if we're not already bound to it
        if (!serviceBound && !serviceBinding) {
            // Binding uses a START action intent with BIND_AUTO_CREATE, which creates the service
            // if it is not running. serviceBinding blocks a second bind before the connection
            // arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.PelriTix.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Declare that we want to receive music service broadcast messages
        if (audioServiceReceiver == null) {
            // The player's five broadcast actions; each receiver is registered once here and
            // unregistered in onStop.
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio249336.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Declare that we want to receive set ringtone broadcast messages
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio249336.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Declare that we want to receive Playlist Manager broadcast messages
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio249336.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If we're already playing a track, make sure we show it at startup
        updateNowPlaying();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {

        // -1 means the swatch has no background color, and the controls' background is then left
        // unchanged.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Update control background to match toolbar.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fgColor);
    }

    private void applyToolbarColor(int fgColor) {

        // An fgColor of -1 reads the primary color of the toolbar theme. Without such a theme,
        // color keeps its previous value, which starts as 0xdfffffff.
        if (fgColor == -1) {
            // Take the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                color = fgColor;
            }
        } else {
            color = fgColor;
        }
        // themedColor is a text color derived from the theme for the chosen color; the icons and
        // texts below are tinted with color itself.
        themedColor = color;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), color);
        }

        ImageView view;

        // Set the new icon color.
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(color);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // Save any status text that was previously showing
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio249336_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the cache walk at its next per-item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind but don't stop the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the view references makes setTrackTitle, updateNowPlaying and the Stopped
        // handler look them up again.
        trackTitleView = null;

        seekBar = null;

        // Make sure the timer isn't trying to blink the time text
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the spinner and forgets any postponed start.
        stopProgress();
    }


    /**
     * Dialog 3 is the indeterminate wait shown while track info is fetched, and dialog 2 shows the
     * result. Both are managed dialogs, so onPrepareDialog runs each time either one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;

        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. When no task is running, the dialog is
                        // only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2:
                android.support.v7.app.AlertDialog.Builder builder;

                // Inflate the dialog layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Closing the dialog clears the flag, so the dialog is no longer saved as
                        // showing and onPrepareDialog stops filling it.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        showingTrackInfo = false;
                    }
                });

                return builder.create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2: {
                View view;
                TextView textView;

                // Each section's heading, divider line and text are shown together when its value
                // is non-empty, and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title text
                    view = trackInfoView;
                    textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    // Set artist
                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);
                    textView = (TextView) view.findViewById(R.id.artist_text);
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
                    // Set album
                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);
                    textView = (TextView) view.findViewById(R.id.album_text);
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
                    // Set year
                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);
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
                    // Set shoutcast
                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view.findViewById(R.id.shoutcast_text);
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
                    // Set description
                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);
                    textView = (TextView) view.findViewById(R.id.description_text);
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
                            // Bring back scroll position
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            // Posting applies the saved offset after the dialog's views have been
                            // laid out.
                            if (scrollView != null) {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Picks the fetch by item kind: live streams use StreamInfoTask2, assets use
                // AssetInfoTask and other items use StreamInfoTask. Each result comes back through
                // a callback object holding this activity and the item.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml is shown without stream
                        // details and without a fetch.
                        if (!isNewHtml(audioItem.uri)) {
                            // Show the track info without stream details
                            showTrackInfo(audioItem, StreamInfo.empty());
                        } else {
                            // Get the stream info
                            pendingTrackItem = audioItem;
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio249336TrackListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }

                    } else {

                        pendingTrackItem = audioItem;
                        TrackInfoCallback callback = new Radio249336TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String url = audioItem.uri;
                                // Add the folder path if there is one
                                String root = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                // Asset paths are relative to the playlist folder when it has one:
                                // folder "x" and url "a.mp3" open "x/a.mp3". Without
                                // currentPlaylist the url is opened as is.
                                if (root != null && ! "".equals(root)) {
                                    url = root + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);

                                // The asset descriptor is handed to the background task; a failure
                                // to open it is handled in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened drops the request. The info is
                                // shown without metadata, posted so the dialog is not removed
                                // while it is still being prepared.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }

                        } else {

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed, with a toast, on a later handler pass rather than while it is being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Radio249336ErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ask service to reload the playlist
        if (playlistExpandable) {

            AdHelper.resume();

            // Only expandable playlists are refreshed. An EXPANDED status expands the resources
            // again, SAVED reloads the file with a one-day cutoff, and any other status does
            // nothing.
            PlaylistStatus status = Radio249336_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the base class retains its instance.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. The result code is ignored and the
        // setting is checked again; a granted request then continues to the storage permission
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission was granted
                // Launch the operation if we have the data
                if (pendingType != -1 && pendingIndex != -1) {
                    requestFileAction(pendingType, pendingIndex);
                }
            } else {
                // Permission denied
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Show ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
    }
    
    ///////////////////////////////////////////////////////////////
    
    // UI AND HELPER METHODS
    
    ///////////////////////////////////////////////////////////////
    
    //
    // Ask the playlist manager service to load the saved playlist
    //
    private void loadPlaylist(long maxAgeInMillis) {
        
        // The manager answers with one of the broadcasts handled by PlaylistManagerReceiver;
        // PLAYLIST_NOT_LOADED leads on to expandPlaylist.
        Intent intent = new Intent("com.PelriTix.Radio249336.PlaylistManager.action.LOAD",
                null, this, Radio249336_PlaylistManager.class);
        
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249336_playlist.json");
        // Example: the 86400000 passed from onCreate and onRestart is 24 × 60 × 60 × 1000
        // milliseconds, one day.
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);

    }

    /**
     * Gives the manager a template playlist through its static setter before startService, plus
     * the resource array ids and the file name, so it can expand the tracks and save the result.
     * PLAYLIST_EXPANDED then installs the list.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.PelriTix.Radio249336.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249336_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Specify the path to the files
        builder.path = "Radio249336/radio_playlist_596408_412595_249336";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The playlist manager picks up this playlist
        Radio249336_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set the tracks for this playlist
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249336_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249336_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249336_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249336_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249336_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the spinner while doing it
        startProgress();
    }

    //
    // Show the current playlist in the list and start any pending auto play
    //
    private void refreshList() {
        
        // Without the list view, nothing is shown and no auto play starts.
        if (recyclerView == null) {
            return;
        }

        // Assign the list to an adapter
        if (null == recyclerView.getAdapter()) {

            // The adapter is created once, with this activity as its click and menu listener;
            // later calls only swap the playlist in.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio249336));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore scroll position
        SharedPreferences myPrefs = getPreferences(Context.MODE_PRIVATE);
        if (myPrefs != null) {
            // Restores the scroll position stored by saveListState, or 0 when none was saved.
            int firstVisiblePosition = myPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        // Example: AutoPlayTrack 3 with the service stopped plays track 3 and clears both
        // auto-play fields. With the service playing, nothing starts, but the fields are still
        // cleared. Without a bound service, the fields wait for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or when it is paused on
                // another list. autoPlayTrack is cleared either way; autoPlayFirst is cleared only
                // when this path runs with a bound service.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    //
    // Make the service use the given playlist, keeping its current track where possible
    //
    private void syncServicePlaylist(Playlist playlist) {
        // Keeps the service on the track it is playing when its playlist is replaced by another
        // copy of the same playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match ours but is the same playlist, its
                // current track is located in the new list. The service's index is used if it
                // still points at the playing item; otherwise the item is searched for, then its
                // uri. Example: the service is at index 5 but item X now sits at index 2, so the
                // new list's index becomes 2.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A service on a different playlist is left alone: neither its index nor
                        // its playlist changes.
                        return;
                    }
                    int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            servicePlaylistPosition = playlist.indexOf(currentServiceItem);
                            if (servicePlaylistPosition == -1) {
                                servicePlaylistPosition = playlist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            servicePlaylistPosition = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (playlist.isValidIndex(servicePlaylistPosition)) {
                        playlist.setCurrentIndex(servicePlaylistPosition);
                    }
                }
                // The new list also takes the service's playback state, and then replaces the
                // service's playlist.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for a track. Without a title it is the uri alone. Otherwise it is the
     * title followed by album, artist and year in parentheses, then the uri for shareable items.
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". The
     * result is always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackInfo = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // Append the URL for shareable items
                if (audioItem.isShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            }
        }

        String info = getString(R.string.listening_to, trackInfo);
        return info;
    }

    // Set shuffle mode both in the current playlist
    // and in the audio service
    // so it will take effect as soon as possible
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Set the shuffle mode
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Saved under PLAYLIST_MODE with commit, which writes the preferences before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the repeat mode
        if (audioService != null) {
            // The service takes the mode through its own setter, and the choice is saved under
            // REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        // Change the current loaded playlist as well
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expanding the refresh item's action view starts the spinner. Before the menu exists, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startProgress() {

        // Postpone until the refresh item exists
        boolean postponeMenuWork = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            postponeMenuWork = true;
        }
        this.startProgressWhenReady = postponeMenuWork;
    }

    private void stopProgress() {

        // Collapses the spinner if the menu exists and drops any postponed start.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Update the title and timer and switch to either the play button or the pause button as needed
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Works only while the service plays this playlist; the title is rewritten only when
            // the title view reference has been cleared.
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Read the current play position
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Don't redraw the time until the next second
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the one-second progress loop, which keeps itself going while the
                        // service plays.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // Show a placeholder duration
                setTimeText("0:00");
            }
            // Make sure the controls reflect the state of the audio service
            updateControls(audioService.isPlaying());
        }
    }

    //
    // Ask the playlist manager service to save the playlist
    //
    private void savePlaylist() {

        Intent intent = new Intent("com.PelriTix.Radio249336.PlaylistManager.action.SAVE", null,
                this, Radio249336_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249336_playlist.json");
        // The manager reads the list from its static holder, so the list is set before the request
        // is sent.
        Radio249336_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void saveListState() {

        // Get the first item completely visible on the screen
        int firstVisiblePosition = 0;
        if (layoutManager != null) {

            // Takes the first fully visible row; NO_POSITION, returned when no row is fully
            // visible, becomes 0.
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Provide a valid default value if we didn't get one
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // Also save if we were paused or playing
            SharedPreferences myPrefs = getPreferences(Context.MODE_PRIVATE);
            if (myPrefs != null) {

                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (currentPlaylist != null) {
                        // Playback state and current index are stored next to the scroll position
                        // in this activity's own preferences.
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void updateControls(boolean playing) {

        // Show the pause button only while playing the current playlist
        boolean canShowPause = playing && isPlayingCurrentPlaylist();
        // Example: the service plays another playlist, so canShowPause is false and the play
        // button stays visible here. Each button that is found is set to the opposite visibility
        // of the other.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Get the shuffle mode to use
    private Playlist.ShuffleMode getShuffleMode() {
        // Sources in order: the screen's playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat choices go to this named preferences file, not to the activity
        // preferences used by saveListState.
        SharedPreferences prefs = getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reuse the old toast, if there is one
            if (toast == null) {
                // Created once with empty text; later calls set new text on the same toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service and a playlist, when the service's playlist is the same
        // playlist as this one.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setMediaAs(int index, int ringtoneType) {

        // Needs mounted external storage, a valid index and an item that is not a live stream;
        // each failure is reported with a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // isNotPhone returns false only when the device reports no phone type. A
                        // ringtone is then refused, while notification and alarm sounds are still
                        // allowed.
                        if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set the ringtone, notification, or alarm sound for the chosen audio file
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService gets the item, its playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its result
                            // actions.
                            intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Tell user we can't set ringtone without external storage
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setMediaAs uses; any other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    private PendingIntent createEnqueueIntent(Playlist newPlaylist, AudioItem playlistItem, int trackIndex, int requestId) {
        // Builds the PLAY request the cache service fires after a download. It carries the track
        // index, player type 3, the playlist id and the manager's action prefix, plus a nested
        // pending intent that loads the saved playlist file, each with its own request code.
        String title = playlistItem.title;
        Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
        if (newPlaylist != null) {
            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", newPlaylist.id);
        }
        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249336_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.PelriTix.extra.TITLE", title);
        }
        // Also send along a pending intent to load the saved playlist
        Intent playlistLoadIntent = Radio249336_PlaylistManager.createLoadIntent(this, "Radio249336_playlist.json");
        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
        return PendingIntent.getService(this, requestId, playIntent, 0);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text survives recreation.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void playTrack(int trackIndex) {

        if (currentPlaylist != null) {
            // The playlist cursor moves even when nothing can be played.
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, an item or a bound service, no
        // request is sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != audioItem && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Build intent to play the song
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio249336.this, audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view reference lets updateNowPlaying rewrite the title for the
            // new track.
            trackTitleView = null;
            // Make sure we're bound so we can reflect changes back to the user
            if (!serviceBound) {
                // If the activity is not yet bound, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the display.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the track title
                updateNowPlaying();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23, writing system settings needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    //
    // Ask the user to allow writing system settings
    //
    private void requestWriteSettings(final int type, final int index) {

        // Need this for the permission callback
        this.pendingType = type;
        // The system screen returns with request code 50, and onActivityResult resumes the pending
        // action from these fields.
        this.pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package.
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Cancel
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        },
                new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    //
    // Dialog explaining a permission request to the user
    //
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message);

        builder.setPositiveButton(android.R.string.ok, okListener);
        // The negative button shares okListener, whose non-positive branch clears the pending
        // request, as cancelListener does for back presses and outside taps.
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private boolean isNotPhone() {
        // Example: a device whose TelephonyManager reports PHONE_TYPE_NONE yields false; any other
        // phone type, or no telephony manager at all, yields true.
        boolean notPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            notPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return notPhone;
    }

    private static String getEventName() {

        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String url) {
        // False for a null uri or for one equal to lastBadHtml.
        return url != null && ! url.equals(lastBadHtml);
    }
    
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {

        // The pending request is cleared right away. The dialog work is posted to the handler
        // created with the activity, so it runs on that thread.
        resetTrackInfo(this);
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Close the progress dialog and show the track info
                    removeDialog(3);
                    String statusText;

                    // Metadata counts only when it is not the shared empty StreamInfo instance,
                    // compared by reference.
                    if (metadata != null && metadata != StreamInfo.empty()) {

                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title.
                            trackInfoTitle = audioItem.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online, and the status text then lists
                        // current, peak and maximum listeners and the bitrate, one per line.
                        int stringId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        statusText = getString(stringId) + nl;
                        statusText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
                        statusText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        statusText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        statusText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        statusText = "";
                    }
                    trackInfoShoutcast = statusText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Each newly shown info opens scrolled to the top.
                    refreshTrackInfoView(Radio249336.this);
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }

    }

    //
    // Clear the pending track info request once its result is shown
    //
    static void resetTrackInfo(Radio249336 radio) {
        // Called by showTrackInfo before its posted work runs.
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
    }

    //
    // New info always opens scrolled to the top
    //
    static void refreshTrackInfoView(Radio249336 radio) {
        radio.trackInfoScrollY = 0;
    }

    //
    // Nothing more is needed before the info dialog opens
    //
    static void updateTrackInfoMenu(Radio249336 radio) {
    }

    /**
     * Builds the menu for a long-pressed row. Each entry uses its action as the group id and the
     * row as the item id, which onContextItemSelected reads back. Track info needs a non-null
     * item, and the ringtone entry also needs isNotPhone; with the field defaults, only info and
     * share appear.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        if (null != currentPlaylist && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);

            // Use the track title as the menu header
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canRingtone && isNotPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
