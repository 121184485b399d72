/*
 * Runs a radio playlist screen that shows a playlist in a RecyclerView and controls playback by
 * sending play, pause, stop, previous and next intents to a bound AudioService. The service
 * reports back through local broadcasts, which AudioServiceReceiver turns into title, elapsed
 * time, seek bar, blinking and button updates. The playlist is either built directly from resource
 * arrays or loaded and expanded by the Radio249354_PlaylistManager service;
 * PlaylistManagerReceiver swaps each delivered playlist in and lines the audio service up with it.
 * Service bindings, receivers and view references are set up in onStart and released in onStop, so
 * service and view fields can be null between those calls and most uses check for it. Track info
 * lookups, ringtone setting behind permission round trips, sharing and cache downloads are started
 * from the per-track context menu, and their state is saved to the instance bundle so dialogs
 * survive recreation.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-menu listener, so all user input ends up in onClick, onItemClick, onCreateTrackMenu and
 * onContextItemSelected.
 */
public class Radio249354 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * One helper shared by every instance of this screen; in this class it is only asked whether
     * the parent screen is reachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    
    private static boolean enabled = true;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Color applied to the play, pause and stop icons and to the title and time texts;
     * applyToolbarTheme replaces the initial value with the theme's primary color or with the
     * swatch text color.
     */
    private int themeColor = -536870913;
    /**
     * Text color derived from themeColor through the toolbar theme; applyToolbarTheme recomputes
     * it each time it runs.
     */
    private int themeTint = -536870913;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share actions use it as a fallback text.
     */
    int appNameResId = -1;

    // Android Data Members
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only between onStart, which registers it with the local broadcast
     * manager, and onStop, which unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved across recreation; newly shown info
     * resets it to 0 so only a restored dialog scrolls back.
     */
    int trackInfoScrollY;
    /**
     * Title of the last shown track info; for a live stream with metadata the current song title
     * is appended after a blank line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from stream metadata; empty
     * when no metadata is available.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; a non-null value is saved
     * to the bundle so the lookup can be restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once showTrackInfo starts.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri that isNewHtml compares against; a live stream whose uri equals it skips the network
     * lookup and shows empty stream info. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides cache loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    
    // Data Members
    private Playlist playlist;

    // View Data Members
    protected RecyclerView recyclerView;
    /**
     * Kept so the first fully visible row can be saved and restored as "listIndex" in the
     * preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null when the menu has not been built or the item was
     * removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored, and compared with the "no track" string when playback stops.
     */
    private String statusText;
    /**
     * Set by onServiceConnected and cleared in onDestroy; most commands are silently skipped while
     * it is null.
     */
    private AudioService audioService;
    /**
     * Looked up lazily by resetProgress and cleared in onStop; progressRunnable falls back to
     * updating only the time text while it is null.
     */
    private SeekBar seekBar;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Looked up lazily by setTrackTitle; cleared in onStop and after playTrack so
     * refreshNowPlayingUi fetches a fresh now-playing title.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; it also hosts the progress loop's delayed posts and the
     * paused-state blinking.
     */
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Binder
    private ServiceConnection audioServiceConnection;
    /**
     * Connection to the audio cache service; once bound, the cache service points at its data
     * files and the download, delete and cancel actions call it directly instead of starting it
     * with intents.
     */
    private ServiceConnection cacheServiceConnection;

    // Service Data Members
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheListener;
    
    // Constants
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 double as the action identifiers stored in permissionRequestCode and
     * are passed to the storage permission request, so onRequestPermissionsResult can tell which
     * sound to set.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the stored
     * action when it comes back with this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Dialog ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    // Instance Members
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the one
     * still showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Pending ringtone action kept across the permission round trips; -1 in either field means
     * nothing is pending. permissionRingtoneType holds the playlist index of the chosen track, not
     * a tone type.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    
    /**
     * serviceBindRequested guards against a second bindService while a bind is still waiting for
     * onServiceConnected; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;

    /**
     * Which per-track context menu actions are offered; the matching cases in
     * onContextItemSelected check the same flags again.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareAction = true;
    private boolean showShareIcon = true;
    
    /**
     * Drives onUpdateBlinkState so the elapsed time blinks while playback of this playlist is
     * paused.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts from background task callbacks run the track info UI
     * work on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Self-rescheduling once-a-second update of the seek bar and elapsed time; onStop removes it
     * from both views that may hold a pending post.
     */
    private Runnable progressRunnable;
    
    // ================================================================================
    // Constructors
    // ================================================================================
    
    public Radio249354() {
        super();
        serviceBound = false;
        // Connection callbacks run on the main thread; on connect it shows the service state first
        // and then reconciles the service's playlist with this screen's playlist.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshNowPlayingUi();
                
                // Reconnecting to a service that is paused on this playlist resumes the blinking
                // time display that onStop turned off.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks gets this playlist, without auto start, so later
                    // commands refer to the list shown here.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds the same playlist, its instance replaces
                        // ours and is handed to the adapter, so current index and state are shared
                        // rather than kept in two copies.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    
                    // Auto play only interrupts nothing: it runs when the service is stopped, or
                    // paused on a different playlist. Example: service playing this list, or
                    // paused on it, gives false and the pending auto play is dropped.
                    boolean resumePlay = audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist());
                    // Both flags are cleared whether or not playback starts, so the auto play from
                    // onCreate runs at most once; refreshPlaylistView applies the same rule if the
                    // playlist arrives after the service.
                    if (autoPlayTrack >= 0) {
                        if (resumePlay) {
                            Radio249354.this.playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (resumePlay) {
                            Radio249354.this.playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        
        cacheServiceConnection =  new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cache service is pointed at its current data file and asked to preload this
                // screen's cache file as soon as it is bound.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Radio249354_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheServiceBound = false;
                // The loader reference is dropped together with the binding.
                cacheListener = null;
            }
        };
        
        // Each timer tick toggles the visibility of the elapsed time view through
        // onUpdateBlinkState.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                onUpdateBlinkState();
            }
        });
        
        // Updates the seek bar and elapsed time once a second while playing.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing to show before the service is bound; the loop ends here and
                // refreshNowPlayingUi starts it again later.
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the text is reset to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop reschedules itself only while playing, so pausing or stopping ends
                    // it without explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated; setTimeText looks up
                // timeCurrentView when it is null, so the post below goes through the view it just
                // found.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        };
    }
    
    // ================================================================================
    // Public Methods
    // ================================================================================
    
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (index < 0) {
            return;
        }
        
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; every item uses the row position as its item id, so
     * onContextItemSelected reads the playlist index from getItemId and the action from the group
     * id.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // Stale positions, for example after the playlist was replaced, produce no menu entries at
        // all.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track info action, offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group 1 sets a ringtone and is offered only on devices with a phone radio; groups 2, 3
        // and 4 are notification sound, alarm sound and share.
        if (showRingtoneAction && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the system write-settings screen: if the permission is now granted the stored
        // ringtone action continues with the storage check, otherwise the pending action is
        // forgotten.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both stored values are needed; they are set together by
                // requestWriteSettingsPermission.
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setAsSoundAfterPermission(permissionRequestCode, permissionRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
            
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; clicks on views without a known id do nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so the play intent's track index
                // refers to the list shown here.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.PelriTix.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous goes through the service; otherwise
            // only this screen's playlist cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                           audioService.getClass());
                startService(intent);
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
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching message; any
            // mode other than SEQUENTIAL counts as on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap always selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by onCreateTrackMenu, and the group id selects the
        // action.
        int id = item.getItemId();

        // An id of -1 does not name a playlist row, so the item is passed to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Stores the item and shows the progress dialog; the lookup itself starts in
                    // onPrepareDialog when that dialog is shown.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
            
        case 1:
            if (showRingtoneAction) {
                // If writing system settings is already allowed, the flow goes straight to the
                // storage permission check; otherwise the user is first asked to grant the
                // write-settings permission.
                if (canWriteSettings()) {
                    setAsSoundAfterPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                }
            }
            break;

        case 2:
            if (showNotificationAction) {
                if (canWriteSettings()) {
                    setAsSoundAfterPermission(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                }
            }
            break;
            
        case 3:
            if (showAlarmAction) {
                if (canWriteSettings()) {
                    setAsSoundAfterPermission(PERMISSION_REQUEST_SET_ALARM, id);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, id);
                }
            }
            break;
        
        // Shares a description of the chosen track as plain text through the system share chooser.
        case 4:
            if (showShareAction) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String listeningTo = describeItem(audioItem);
                        // With an empty description the share text names the app instead.
                        if (listeningTo.length() == 0) {
                            String version = AppUtils.getAppName(this, appNameResId);
                            listeningTo = getString(R.string.listening_to, version);  
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            
        // Download and play: a play intent for this track is wrapped in a PendingIntent and handed
        // to the cache service, which fires it when the download is ready. Live streams and
        // non-downloadable items are skipped.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep this PendingIntent and the
                    // playlist load PendingIntent distinct, since PendingIntents for the same
                    // component that differ only in extras would otherwise be matched to each
                    // other.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    
                    final Intent serviceIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", id);
                    serviceIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        serviceIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist.id);
                    }
                    serviceIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio249354_PlaylistManager.getActionPrefix());
                    
                    if (title != null && !title.isEmpty()) {
                        serviceIntent.putExtra("com.PelriTix.extra.TITLE", title);
                    }
                    
                    // Also attaches a PendingIntent that loads the saved playlist file, carried as
                    // an extra of the play intent.
                    Intent loadIntent = Radio249354_PlaylistManager.createLoadIntent(this, "Radio249354_playlist.json");
                    serviceIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // When the cache service is bound it is called directly; otherwise it is
                    // started with a download intent carrying the same uri and play intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                    } else {
                        final Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                    }
                    
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        // Queues a download without playing afterwards, either directly on the bound cache service
        // or through a download intent with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;

        // Cancelling a download needs the bound cache service; without it the selection falls
        // through and is still reported as handled.
        case 13:
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            
        // Both groups start the chosen track the same way a row tap does.
        case 14:
        case 15:
            playTrack(id);
            eventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause applies only when the service holds this playlist and the chosen row is its
        // current track; otherwise nothing is sent.
        case 16:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistThePlayingService =
                        (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id));
                if (isPlaylistThePlayingService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, 
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            
        case 17:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistThePlayingService =
                        (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id));
                if (isPlaylistThePlayingService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            
        // Reset rewinds the service position when the row is the current track of this playlist,
        // and zeroes the cached download progress when the cache service is bound; the list is
        // redrawn if either happened.
        case 18:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean rebuildService = 
                        (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id));
                boolean refreshView = false;
                if (rebuildService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    refreshView = true;
                }
                if (audioCacheService != null) {
                    String url = playlist.getUri(id);
                    audioCacheService.updateProgress(url, 0);
                    refreshView = true;
                }
                if (refreshView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            }
            break;

        // Deletes the track's cached file, directly through the bound cache service or by starting
        // it with a delete intent.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.PelriTix.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        
        default:
            return super.onContextItemSelected(item);
        }
        
        // Every handled group reaches here and reports true, even when nothing was done, for
        // example the track info case with no playlist.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Every receiver in this class is registered with this in-process manager, so only
        // broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249354_activity_title);

        // The controls bar is inflated into the stub's place; NO_ID keeps the id the inflated
        // layout declares instead of overriding it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The transport buttons are looked up after the stub is inflated, so buttons that live in
        // the inflated controls layout can be found.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row size changes do not resize the list itself, so the RecyclerView can skip
        // re-measuring on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean showTrackInfo = false;
        // Restores the track info and refresh state written by onSaveInstanceState; keys must
        // match that method exactly.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was in progress, which also counts as showing
            // track info for the cache max age below.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            
            // track info data member fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown again only when one was saved; setTrackTitle also stores it back
            // into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // The refresh animation cannot start yet because the options menu does not exist;
            // onCreateOptionsMenu starts it from this flag.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the launching intent names no track to auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity or one opened from a notification does not start playback by
        // itself; only a fresh normal launch does.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Start playlist loader
        if (!Radio249354_PlaylistManager.isLoading(this)) {
            // Only when the playlist manager is not already loading does this screen decide how to
            // get its playlist.
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio249354_track_types, R.array.Radio249354_track_files);

            // loading playlist from cache
            if (playlistExpandable) {
                // Expandable playlists are loaded from the cache file with a maximum age of one
                // day, 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is showing or pending
                // the age passed is 0. The result arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFromCache(maxAge);
            } else {
                // A non-expandable playlist is built right here from the resource arrays and shown
                // immediately, without the manager service.
                String pathToData = "Radio249354/radio_playlist_596408_412595_249354";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = pathToData;
                Playlist.PlaylistExpander wrapper = expander.fromResources(this,
                        R.array.Radio249354_track_files,
                        R.array.Radio249354_track_titles,
                        R.array.Radio249354_track_descriptions,
                        R.array.Radio249354_track_types);
                // Repeat starts OFF, shuffle follows getShuffleMode, and the owner class name lets
                // the playlist be tied to this screen.
                wrapper.expandMode = Playlist.ExpandMode.AUTOMATIC;
                wrapper.shuffleMode = getShuffleMode();
                wrapper.repeatMode = Playlist.RepeatMode.OFF;
                wrapper.ownerClassName = getClass().getName();
                playlist = wrapper.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example after a rotation; its broadcast will
            // deliver the playlist, so only the flags are set for a fresh start and the spinner is
            // restored if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio249354_track_types, R.array.Radio249354_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio249354_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // loading banner ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Current display rotation, recorded at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarTheme to derive the control colors from the toolbar theme; the
        // toolbar swatch can later replace them.
        applyToolbarTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown; OK and cancel both mark the dialog as no longer showing.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info,  null); 
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
            
        // Indeterminate progress dialog shown while track info is fetched; cancelling it stops the
        // running task and removes the dialog so the next request creates a fresh one.
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface iface) {
                    // Nothing is cleared when no task is pending, for example while an asset
                    // lookup failed and its error result is still posted.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when showShareIcon is set, and
        // removed from the menu otherwise.
        if (showShareIcon) {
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

        // The refresh item is kept only for playlists that need refreshing; a refresh animation
        // requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        // Retries loading the banner ad into the same layout as onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not try to show dialogs for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The shuffle items change the mode silently and leave handled false, so the superclass is
        // still consulted and its answer returned.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        // Repeat items set the mode silently and count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        // Refresh saves the list scroll position, then asks the playlist manager to expand the
        // playlist again with the spinner running.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The service's now-playing text is preferred when the service has a current track; its
        // uri is appended when the item is shareable. Example: text "Tune" and uri "u" give the
        // listening_to string for "Tune" followed by " u".
        case R.id.share: {
            String listeningTo = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                listeningTo = describeItem(currentItem);
            }

            // Falls back to the app name so the share text is never empty.
            if (listeningTo.length() == 0) {
                String version = AppUtils.getAppName(this, appNameResId);
                listeningTo = getString(R.string.listening_to, version);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
            break;
        }

        // This item only reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The list scroll position and playback state are written whenever the screen leaves the
        // foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // The info view is filled only while the dialog is meant to be showing and its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the "track has no title" text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional field has a heading, a separator line and a text; all three are shown
            // together when the value is non-empty and hidden with GONE otherwise. Album, year,
            // stream status and description follow the same pattern.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // dialog has laid out its text; scrolling before layout would have no effect.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the lookup for the stored item each time the progress dialog is shown; the
            // result comes back through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried only when isNewHtml accepts the uri; otherwise the info
                // dialog is shown at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio249354TrackListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback infoCallback = new Radio249354TrackInfoCallback(this, item);
                    // Bundled assets are read through an asset file descriptor; the playlist
                    // folder, when set, is prefixed to the item path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        pendingTask = task;

                        try {
                            String fromPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fromPath = folder + "/" + fromPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fromPath);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is looked up from its uri by a StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(infoCallback);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }     
                }
            } else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is removed with a toast. The removal is posted so that it runs after the
                // current showDialog call has finished.
                if (mainHandler != null) {
                    // Posted so that it runs after the current showDialog call has finished.
                    mainHandler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_SET_RINGTONE:
            // 0 is PackageManager.PERMISSION_GRANTED; permissionRingtoneType holds the track
            // index, and the request code picks tone type 1, 2 or 4 for ringtone, notification or
            // alarm.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsSound(permissionRingtoneType, 1);
            }
            break;
            
        case PERMISSION_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsSound(permissionRingtoneType, 2);
            }
            break;

        case PERMISSION_REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsSound(permissionRingtoneType, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending action is cleared after every permission result, granted or not.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists are brought up to date when the screen comes back: an EXPANDED
        // status triggers a new expansion and SAVED reloads the cache file with a one-day maximum
        // age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio249354_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylistFromCache(maxAge);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        
        // The pending item is written only when a lookup is running, so its presence on restore
        // means the lookup must restart.
        AudioItem item = pendingItem;
        if (item != null) {
            bundle.putParcelable("GettingTrackInfo", item);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open; otherwise no offset is
        // written and restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds once per start; BIND_AUTO_CREATE creates the service if needed and the result
        // arrives in audioServiceConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.PelriTix.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        // The null checks make registration idempotent, so calling onStart twice without onStop
        // does not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows whatever the service already knows if it is still bound from before; otherwise
        // onServiceConnected repeats this call.
        refreshNowPlayingUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // The playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Radio249354_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is still pending, so a requested bind is not left behind
        // after the screen stops.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Stops the blinking, forgets the title view and removes pending progress updates from
        // both views, so no UI updates run while stopped.
        stopBlinking();
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no background color; the controls keep their current background
        // and only the foreground theme is reapplied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    // ================================================================================
    // Protected Methods
    // ================================================================================
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249354_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared helper with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }    
    
    @Override 
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ================================================================================
    // Private Methods
    // ================================================================================
    
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" with only the present parts, or just the title when
        // none are present, then appends the uri for shareable items and wraps the result in the
        // listening_to string. Example: title "Song", artist "A", year "1999", no album gives
        // "Song (A, 1999)".
        String describe = "";
        
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    describe += title + " (";
                    if (hasArtist) {
                        describe += artist;
                        if (hasAlbum) {
                            describe += ", " + album;
                        }
                        if (hasYear) {
                            describe += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            describe += album;
                            if (hasYear) {
                                describe += ", " + year;
                            }
                        } else if (hasYear) {
                            describe += year;
                        }
                    }
                    describe += ")";
                } else {
                    describe = title;
                }
                
                // The uri is appended after a space only when the item allows sharing.
                if (item.isShareable()) {
                    if (describe.length() > 0) {
                        describe += " ";
                    }
                    describe += item.uri;
                }
            } else {
                // Without a title the uri alone describes the item; an empty uri leaves the
                // description empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    describe = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, describe);
        return listeningTo;
    }
    
    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the resource arrays and save it
        // afterwards; the prototype playlist is stored in the manager before the service starts,
        // and the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast that stops the spinner.
        Intent serviceIntent = new Intent("com.PelriTix.Radio249354.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249354_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249354/radio_playlist_596408_412595_249354";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio249354_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249354_track_files);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249354_track_titles);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249354_track_descriptions);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249354_track_types);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249354_playlist.json");
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        
        startRefreshAnimation();
    }
    
    private SharedPreferences getAudioPreferences() {
        // Private preferences file that holds the "REPEAT_MODE" and "PLAYLIST_MODE" values written
        // by setRepeatMode and setShuffleMode.
        SharedPreferences prefs = getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Precedence: the playlist's own mode, then the service's mode, then SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    private boolean isNewHtml(String url) {
        // A null uri is never new; any other uri counts as new unless it equals lastBadHtml.
        boolean choice = (url != null && !url.equals(lastBadHtml));
        return choice;
    }
    
    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the cache service maps that name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    private boolean isPhoneCapable() {
        // Devices without a TelephonyManager are treated as phones; otherwise the phone type must
        // differ from PHONE_TYPE_NONE.
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }
    
    private boolean isPlayingThisPlaylist() {
        // True when the service holds the same playlist as this screen, whether or not it is
        // producing sound; false while unbound or without a playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }
    
    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for writing system settings, so it counts
        // as allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    private void loadPlaylistFromCache(long maxAgeMilliseconds) {
        // Asks the playlist manager to load the saved playlist file no older than the given age.
        Intent serviceIntent = new Intent("com.PelriTix.Radio249354.PlaylistManager.action.LOAD", null,
                this, Radio249354_PlaylistManager.class);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249354_playlist.json");
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }
    
    private void onUpdateBlinkState() {
        if (timeCurrentView != null) {
            // Applies the current phase and then flips it, so ticks alternate; starting from
            // false, the first tick hides the time.
            int visibility =  (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
            timeCurrentView.setVisibility(visibility);
            
            blinkVisible = !blinkVisible;
        }
    }
    
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    private void stopBlinking() {
        // Only stops when the time view exists and leaves it visible, so a blink cycle never ends
        // with the time hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void resetProgress() {
        // Looks up the seek bar on demand, then zeroes it and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    
    // Brings the service playlist in line with a newly loaded playlist and keeps its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing to do while unbound or without a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist differs from this screen's, the new playlist is adopted
            // only if it is the same playlist as the service's, and the service's current track is
            // located in it.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if its item there is the track the service
                // is playing; otherwise the current item is searched in the new playlist, first as
                // an item and then by uri. Example: item at uri "x" found at row 4 makes 4 the new
                // current index.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index that is -1 or out of range leaves the new playlist's current index
                // untouched.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's playback state so the list can show it.
            newPlaylist.playbackState = audioService.getState();
        }
        // Reached also when the service has no playlist yet, in which case the new playlist is
        // simply handed over.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }
    
    private void refreshNowPlayingUi() {
        // Updates the title, time and buttons only while the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when no title view is cached, so clearing
                // trackTitleView forces a refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                
                // Removing before posting keeps a single progress loop running even when this
                // method is called repeatedly.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once; later calls only hand it the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio249354);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scrolls back to the row saved by savePlaybackPosition, or the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Auto play needs both a playlist and a service; if the service is not bound yet,
                // onServiceConnected applies the same rule when it connects.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean onAlbum = playlist.isSamePlaylist(servicePlaylist);
                    // The auto play still waiting from onCreate runs here only while the service
                    // is stopped, or paused on a different playlist. The flags are cleared
                    // either way so that it never runs twice.
                    if (audioService.isStopped() || (audioService.isPaused() && !onAlbum)) {
                        Radio249354.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean onAlbum = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !onAlbum)) {
                        Radio249354.this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }
    
    private void requestWriteSettingsPermission(int sourceId, int id) {
        // The action and track index are stored before the dialog, since the answer arrives later
        // through onActivityResult.
        permissionRequestCode = sourceId;
        permissionRingtoneType = id;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRingtoneType = -1;
                            break;
                            
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user can grant this package
                            // permission to modify system settings; the result comes back with
                            // request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.PelriTix"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                            
                        // Any other button clears the pending action, the same as the negative
                        // button.
                        default:
                            permissionRequestCode = -1;
                            permissionRingtoneType = -1;
                            break;
                        }
                    } 
                },
                
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
    }
    
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, for an empty or not yet laid out
            // list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state name and current track index are stored with the list
                        // index; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private static String eventName() {
        // Returns "radio_event": "Radio" lowercased becomes "radio" and "_event" is appended.
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }
    
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is moved first, even if the steps below stop early.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // With no adapter or no item at that index the method stops here and the service is not
        // told anything.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
            
        // Without a service only the cursor moves; otherwise the service gets this playlist
        // without auto start and is sent the play intent for the index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshNowPlayingUi fetch the new track title.
            trackTitleView = null;

            // If the binding was lost, the service is bound again with the same intent and the UI
            // refresh happens in onServiceConnected; otherwise it happens now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshNowPlayingUi();
            }
        }
    }
    
    private void savePlaylist() {
        // The playlist is handed to the manager before starting it, and the manager writes it to
        // the playlist file.
        Intent serviceIntent = new Intent("com.PelriTix.Radio249354.PlaylistManager.action.SAVE", null,
                this, Radio249354_PlaylistManager.class);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249354_playlist.json");
        Radio249354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    private void setAsSound(int index, int toneType) {
        // Setting a sound needs mounted external storage; otherwise a message naming the sound
        // type is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A ringtone (type 1) needs a phone radio; notification and alarm sounds
                        // are set on any device.
                        if (isPhoneCapable() || toneType != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", toneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; the message names the sound type
                        // that was requested.
                        String item_name = soundTypeName(toneType);
                        String message = getString(R.string.unable_to_set_live_stream, item_name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String item_name = soundTypeName(toneType);
            String message = getString(R.string.unable_to_set_no_external_storage, item_name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setAsSoundAfterPermission(int sourceId, int id) {
        // Stores the action and track index first, because the permission request below answers
        // asynchronously in onRequestPermissionsResult.
        permissionRequestCode = sourceId;
        permissionRingtoneType = id;

        // 0 is PackageManager.PERMISSION_GRANTED; without storage permission the user is asked,
        // with an explanation first when the system suggests one.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRingtoneType = -1;
                            break;
                            
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored action id is used as the request code, so
                            // onRequestPermissionsResult can map it to tone type 1, 2 or 4.
                            ActivityCompat.requestPermissions(Radio249354.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"},
                                    permissionRequestCode);
                            break;
                            
                        default:
                            permissionRequestCode = -1;
                            permissionRingtoneType = -1;
                            break;
                        }
                    }
                },
                
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, sourceId);
            }
        } else {
            // With the permission already granted the sound is set at once: ringtone, notification
            // and alarm map to tone types 1, 2 and 4, and the pending action is cleared.
            switch (sourceId) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setAsSound(id, 1);
                break;
                
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setAsSound(id, 2);
                break;
                
            case PERMISSION_REQUEST_SET_ALARM:
                setAsSound(id, 4);
                break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist and the preferences; menu callers pass no
        // message, so only the toolbar toggle shows a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates this playlist and, separately, the service's playlist, which can be a different
        // instance, then stores the mode under "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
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
    
    private void setTimeText(String text) {
        // Looks up the time view on demand; when the layout has no such view the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // The text is remembered in statusText even when no title view exists, so it can be saved
        // and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers switch on the button constant they
        // receive.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    
    /**
     * Called with the lookup result, possibly from a background callback; the pending state is
     * cleared right away, and all dialog work is posted to the main handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        access$5200(this);
        final StreamInfo info = streamInfo;
        
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The shared empty StreamInfo is recognised by identity and treated like null:
                    // no song title and no stream summary.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The current song is appended after a blank line. Example: title
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        // A non-zero status is reported as online, zero as offline, followed by
                        // listener counts, peak, maximum and bitrate lines.
                        String online = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = online + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, 
                                info.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, 
                                info.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier item do not
                    // show up in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    access$5000(Radio249354.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Forgets the finished track info request, its task and its item, so that a later cancel of
     * the progress dialog cannot cancel a finished task.
     */
    static void access$5200(Radio249354 radio) {
        // Runs on the calling thread before the post, so a dialog cancel arriving in between finds
        // no task to cancel.
        radio.pendingTask = null;
        radio.pendingItem = null;
    }
    
    /**
     * Newly shown track info starts at the top; only a restored dialog uses the saved scroll.
     */
    static void access$5000(Radio249354 radio) {
        radio.trackInfoScrollY = 0;
    }
    
    /**
     * The track info helpers call this step before dialog 2 is shown; nothing needs preparing.
     */
    static void access$5400(Radio249354 radio) {
    }
    
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0) {
            return;
        }
        // The Toast is created once and then only its text changes, so rapid toggles replace the
        // visible message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    private String soundTypeName(int toneType) {
        int resourceId;
        // Maps tone types 1, 2 and 4 to the ringtone, notification sound and alarm sound names;
        // any other value throws IllegalArgumentException.
        switch (toneType) {
        case 1:
            resourceId = R.string.ringtone;
            break;
            
        case 2:
            resourceId = R.string.notification_sound;
            break;
            
        case 4:
            resourceId = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return getString(resourceId);
    }
    
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists; otherwise the request is
        // remembered in refreshAnimating for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
    
    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and clears the deferred request either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown and play hidden only while playing this playlist; for example, the
        // service playing another playlist leaves play visible here.
        boolean servicePlayingPlaylist = playing && isPlayingThisPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void applyToolbarTheme(int foregroundColor) {
        // -1 derives the color from the toolbar theme's primary color; if the theme attribute is
        // missing the previous color is kept. Any other value is used as given.
        if (foregroundColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeColor = foregroundColor;
        }
        
        int toolbarThemeRes;
        
        // themeTint starts as themeColor and becomes the theme's text color for it when the
        // toolbar theme resolves.
        themeTint = themeColor;
        toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            themeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
        }
        
        // The play, pause and stop icons and the two texts are all colored with themeColor;
        // themeTint is not applied here.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    // ================================================================================
    // Public Classes
    // ================================================================================
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change this screen's controls.
            String action = intent.getAction();
            boolean showTrackTitle = isPlayingThisPlaylist();
            if (showTrackTitle) {
                if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra is parsed by name into PlaybackState.
                    String state = intent.getStringExtra("com.PelriTix.extra.STATE");
                    intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                        
                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already shows the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    
                    // Rows are redrawn after every state change so their playing markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0; the seek bar is updated only when it
                        // has been looked up.
                        int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows "no track"; a real title that arrives after
                    // the service stopped is blanked, unless the title already shows "no track".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title; a broadcast without a message
                    // changes nothing.
                    String error = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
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
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's
     * playlist, a missing cache triggers expansion, and expansion failures stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced; a bound service with no playlist also
                // counts as playing this one.
                boolean playingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist starts with repeat OFF and keeps the shuffle mode read from
                // the current playlist or service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio249354_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back to the playlist file.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    // Resumes the blinking time when the service is paused on the newly loaded
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cache file, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, without saving, since the expand
                // request already asked the manager to save.
                boolean playingThisPlaylist = (audioService != null && 
                        (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio249354_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after every expansion broadcast, even when no playlist came
                // with it.
                stopRefreshAnimation();
            } else if ("com.PelriTix.Radio249354.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra is parsed by name; only an expansion failure needs action,
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                        
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PelriTix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the service's playback state in the background, and returns whether any record changed so
     * the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio249354 owner;
        
        @Override
        protected Object doInBackground(Object... arg0) {
            boolean syncNeeded = false;

            // Without a playlist or a bound cache service there is nothing to reconcile.
            if (owner.playlist == null || owner.audioCacheService == null) {
                syncNeeded = false;

            } else {
                boolean cacheAllEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean sameViewAndService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used so that no
                    // row counts as the service's current track.
                    AudioItem serviceItem = (sameViewAndService) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop can end the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean sameItemAsService = audioItem.isSameAs(serviceItem);

                        if (owner.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // An item marked downloaded loses the mark when caching is
                                // disabled or its file is gone.
                                if (!(cacheAllEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemDownloaded(url, false);
                                    syncNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                syncNeeded = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, items still queued are queued again on the
                            // cache service.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameViewAndService || !sameItemAsService) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    syncNeeded = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing,
                        // depending on whether it streams, or PAUSED while paused; a stopped
                        // service leaves the record as it is.
                        if (sameViewAndService && sameItemAsService) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                owner.audioCacheService.setItemStatus(url, state);
                                syncNeeded = true;
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                                owner.audioCacheService.setItemStatus(url, state);
                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks and DOWNLOADED states are
                    // reconciled; items without a cache entry are skipped.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (!owner.audioCacheService.hasEntry(url)) {
                            continue;
                        }

                        CacheItem item = owner.audioCacheService.getItem(url);
                        if (item.downloaded) {
                            if (!(cacheAllEnabled && owner.isCachedFileAvailable(item.fileName))) {
                                owner.audioCacheService.setItemDownloaded(url, false);
                                syncNeeded = true;
                            }

                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheAllEnabled && owner.isCachedFileAvailable(item.fileName)) {
                                owner.audioCacheService.setItemDownloaded(url, true);
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            syncNeeded = true;
                        }
                    }
                }
            }
            return new Boolean(syncNeeded);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            Boolean result = (Boolean)data;
            // Rows are redrawn only when the task finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && result.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
