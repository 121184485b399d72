/*
 * Runs a radio screen that lists a playlist of stations or tracks and drives playback through a
 * bound AudioService. onStart binds the service and registers local broadcast receivers; onStop
 * saves, unbinds and unregisters them. The playlist field is the shared state: it is either built
 * at once from resource arrays in onCreate, or it arrives from Radio249342_PlaylistManager through
 * load, expand and save broadcasts, and is then handed to the adapter and the service.
 * Context-menu and toolbar actions reuse that playlist to play, share, cache, fetch track info or
 * set ringtones. Auto-play fires from refreshAdapter or onServiceConnected, whichever first has
 * both a playlist and a service.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.PelriTix.AudioService.PlaybackState;
import com.PelriTix.Playlist.AdvanceReason;
import com.PelriTix.Playlist.ExpandMode;
import com.PelriTix.Playlist.RepeatMode;
import com.PelriTix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the row-click and
 * row-menu listener for PlaylistAdapter, so every control path ends in a method of this class.
 */
public class Radio249342 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static helper, used only by isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Cached title view, looked up lazily by setTrackTitle. onStop and playTrack set it to null,
     * and updateNowPlaying treats null as the signal to reload the title text from the service.
     */
    private TextView trackTitle;

    /**
     * Last text pushed to the title through setTrackTitle. It is saved in the instance state and
     * restored in onCreate, and the Stopped handling compares it with the no_track placeholder to
     * decide whether to blank the title.
     */
    @Nullable
    private String statusText;

    /**
     * Swatch colour from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and it supplies the app name for
     * the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Every control path checks it for null,
     * so a tap before the service connects does nothing.
     */
    @Nullable
    private AudioService audioService;

    @Nullable
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState and refreshAdapter can read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * auto-play attempt, so auto-play is tried at most once per launch.
     */
    private boolean autoPlayPending;

    /**
     * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) held across permission dialogs
     * and the settings screen; -1 means none. It also serves as the runtime-permission request
     * code.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index for the pending ringtone action; reset to -1 together with permissionRequestCode
     * whenever a permission flow ends.
     */
    private int permissionTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Nullable
    private ImageButton playButton;

    @Nullable
    private ImageButton pauseButton;

    @Nullable
    private ImageButton stopButton;

    /**
     * Tint for the play, pause and stop icons and for the title and time text; replaced by
     * applyToolbarColor.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;

    @Nullable
    private TextView timeCurrentView;

    @Nullable
    private SeekBar seekBar;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, so the activity, the adapter and the service can share one object.
     */
    @Nullable
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound means onServiceConnected has run; binding means bindService was called and no
     * connection has arrived yet. onStart checks both to avoid a second bind, and onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the context-menu entries in onCreateTrackMenu and are checked again in
     * onContextItemSelected; as set here only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;

    private boolean cacheBound;
    /**
     * When this is null, the cache actions fall back to starting AudioCacheService with DOWNLOAD
     * or DELETE intents instead of calling it directly.
     */
    @Nullable
    private AudioCacheService audioCacheService;

    /**
     * Cancelled in onStop so a running reconciliation pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the elapsed
     * time blink while playback is paused; the receivers start and stop it on state changes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Visibility the next blink tick will apply.
     */
    private boolean blinkState = false;

    /**
     * Handler for work that must run after the current dialog callback returns, such as showing
     * track info from onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * Single reused toast, so a quick series of messages replaces the shown text instead of
     * queueing.
     */
    @Nullable
    private Toast toast = null;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    @Nullable
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the track-info dialog. showTrackInfo fills them and
     * onPrepareDialog reads them; they are saved and restored so a recreated activity can redraw
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when the playlist goes through the playlist manager (load, expand, save to a JSON
     * file); false when onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * Set when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshNeeded;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Track to auto-play from the "AutoPlayTrack" intent extra; -1 means none. It takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Track whose info is being fetched for the progress dialog (id 3); parcelled into the saved
     * state so the fetch can restart after recreation.
     */
    @Nullable
    AudioItem pendingItem;

    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    @Nullable
    TrackInfoTask pendingTask;

    /**
     * URI of the last live stream that returned no usable info; isNewBadHtml compares against it
     * so the same stream is not queried again.
     */
    @Nullable
    volatile String lastBadHtml;

    /**
     * Refresh menu item, or null when the menu is not built yet or the item was removed.
     */
    @Nullable
    private MenuItem refreshItem;

    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean trackInfoShowing;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds "radio_event" by lowercasing the analytics type name.
     */
    @NonNull
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249342_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared helper with a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Returning from the write-settings screen: run the pending action if the permission was granted.
        if (requestCode == 50) {
            // Request code 50 is the one requestWriteSettingsPermission uses for the system
            // write-settings screen.
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancelled rationale dialog resets them
                // to -1. setAsWithPermissionCheck then still checks the storage permission before
                // acting.
                if ((permissionRequestCode != -1) && (permissionTrack != -1)) {
                    setAsWithPermissionCheck(permissionRequestCode, permissionTrack);
                }
            }
            else {
                // Permission still missing: drop the pending action so a later result cannot act
                // on a stale track.
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        }

        // Every request code still reaches the superclass, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Actions that need the service are
     * ignored while it is not bound, and actions on a playlist that the service is not playing
     * only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed to the service first, so the play intent's
                // track index refers to that playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The action string and class come from the bound service itself, so startService
                // reaches the same service; the index is the playlist's current track, or 0
                // without a playlist.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // If the service is playing this playlist, the previous action goes to the service.
            // Otherwise only the local selection moves and the list is redrawn so the highlighted
            // row follows it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service moves the track if it plays this playlist;
            // otherwise the playlist advances locally with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // If shuffle is off, turn it on
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlayOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            // If shuffle is on, turn it off
            else {
                setPlayOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK and the mode reaches the service
            // through setRepeatMode.
            switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                // If repeat is off, turn it to single
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                // If repeat is single, turn it to all
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                // If repeat is all, turn it off
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action; the groups
     * used by onCreateTrackMenu are 1 to 4 and 6. Any handled group returns true even when its
     * action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        // Items without a track index are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 14 and 15 play the track exactly as a row tap does.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 1:
                // Ringtone path: ignored unless allowed. If the app may write system settings it
                // goes on to the storage-permission check; otherwise the system settings screen is
                // requested first, with type 1 and the track remembered.
                if (!ringtoneAllowed)
                    break;

                if (canWriteSettings()) {
                    setAsWithPermissionCheck(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // Notification-sound path, same flow as the ringtone path with type 2.
                if (!notificationAllowed)
                    break;

                if (canWriteSettings()) {
                    setAsWithPermissionCheck(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // Alarm-sound path, same flow with type 3.
                if (!alarmAllowed)
                    break;

                if (canWriteSettings()) {
                    setAsWithPermissionCheck(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // Share path: sends the item's now-playing text as plain text through a
                // chooserless ACTION_SEND. A missing item or playlist only shows a toast, and no
                // intent is started.
                if (!shareAllowed)
                    break;

                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {

                        String text = buildNowPlayingText(audioItem);
                        // An empty text falls back to "listening to" followed by the app name.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 6:
                // Track-info path: the item becomes pendingItem and progress dialog 3 is shown;
                // onPrepareDialog(3) then starts the actual fetch.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download-then-play path, only for downloadable items that are not live streams.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        Playlist playlistToUse = playlist;

                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh id per request keeps this PendingIntent distinct from
                                // earlier ones, since PendingIntents with the same action,
                                // component and request code would match and be reused.
                                int id = IdGenerator.next();

                                String path = audioItem.uri;

                                Playlist playlist = playlistToUse;
                                // The play intent names the track, the player type, the playlist
                                // id, the manager's action prefix and an optional title, so the
                                // service can start it after the download even if this activity is
                                // gone.
                                Intent autoPlayIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoPlayIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249342_PlaylistManager.getActionPrefix());
                                String label = audioItem.title;
                                if (label != null && !label.isEmpty())
                                    autoPlayIntent.putExtra("com.PelriTix.extra.TITLE", label);
                                // A second PendingIntent asks the playlist manager to reload the
                                // saved playlist file, letting the service rebuild the playlist
                                // before playing.
                                Intent loadPlaylistIntent = Radio249342_PlaylistManager.createLoadIntent(this, "Radio249342_playlist.json");
                                autoPlayIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, id, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to AudioCacheService as a DOWNLOAD intent with
                                    // AUTOPLAY set.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(path, false, true, autoPlayPendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", path);
                                        downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                // Queue-download path: same eligibility as above, but with no auto-play request.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                                else {
                                    Intent intent2 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    intent2.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel-download path: acts only through a bound cache service; when the service
                // is unbound nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 16:
                // Pause path: acts only when the menu's track is the service's current track in
                // this same playlist, and disables auto-start before pausing.
                if (audioService != null && this.playlist != null) {

                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }

                }
                break;
            case 17:
                // Stop path, with the same guard as pause.
                if (audioService != null && this.playlist != null) {

                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }

                }
                break;
            case 18:
                // Reset-progress path. For the playing track the service position and the cached
                // progress both go to 0; for any other track only the cached progress is reset,
                // and only if the cache service is bound.
                if (audioService != null && this.playlist != null) {
                    boolean thisTrackProgressReset = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                        }

                        thisTrackProgressReset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(index), 0);

                            thisTrackProgressReset = true;
                        }
                    }


                    // The list is redrawn only when a reset actually happened, so the row can drop
                    // its progress display.
                    if (thisTrackProgressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete path: removes the cached copy directly or through a DELETE intent to
                // AudioCacheService.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent intent2 = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                            startService(intent2);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen, restores dialog and refresh state, then obtains the playlist: directly
     * from resources, through a load or expand request to the manager, or by waiting for a request
     * already in flight.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249342_activity_title);

        // The stub is swapped for the radio controls layout. NO_ID lets the inflated root keep its
        // own id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, then wired to this activity's
        // onClick.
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

        // -1 marks the id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restores the track-info dialog content, the pending fetch, the refresh flags and the
        // title text, so onPrepareDialog and the menu can rebuild the previous screen.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // The restored title is pushed to the view right away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity (saved state present) or a launch from a notification does not
        // auto-play a track again.
        autoPlayPending = ((savedInstanceState == null) && !startedFromNotification);

        // Only if the manager is not already loading or expanding does this activity start a
        // request of its own.
        if (!Radio249342_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249342_track_types, R.array.Radio249342_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // An expandable playlist is loaded from the saved JSON with a maximum age of
                // 86400000 ms (24 hours), passed to the manager; the age drops to 0 when a
                // track-info dialog or fetch is being restored.
                long maxAgeMillis = 86400000;
                if (trackInfoShowing || pendingItem != null) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the track resource arrays,
                // with shuffle taken from getPlaylistMode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio249342/radio_playlist_596408_412595_249342";
                builder = builder.fromResources(this, R.array.Radio249342_track_files, R.array.Radio249342_track_titles, R.array.Radio249342_track_descriptions, R.array.Radio249342_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy: a fresh create works out expandability itself, while a
            // recreated one keeps the restored flag. The playlist will arrive by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249342_track_types, R.array.Radio249342_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio249342_PlaylistManager.isExpanding(this)) {
                // Expansion in progress: ask for the refresh animation; if the menu item does not
                // exist yet the request is held in progressStarted.
                startRefreshAnimation();
            }
        }

        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation stays -1 when no default display is available.
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the icon colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info alert and dialog 3 is the indeterminate progress dialog shown
     * while the info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismissing the track-info dialog clears trackInfoShowing, so a later
                        // save does not reopen it.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the fetch and forgets the item.
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // creates a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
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

    /**
     * Builds the options menu: the share item is pinned to the action bar with an icon or removed,
     * and the refresh item is kept only while refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the item existed starts now that refreshItem is set.
            if (progressStarted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout on the delayed trigger.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Tears down work tied to this instance: the info fetch, the blink timer and the service
     * reference. Unbinding happens earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        if (blinkTimer != null) blinkTimer.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. When result stays false the item also goes to the superclass; the
     * shuffle items set it to false on purpose, so the superclass still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // The service's now-playing text is preferred when it has a track, skipping the
                // no_track placeholder, with the item URI appended for shareable items. For
                // example, text "Song A" plus URI u gives "listening to Song A" followed by a
                // space and u.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                }
                else {
                    // Without a service track, the text comes from the playlist's current item, or
                    // stays empty when no track is selected.
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position and state are saved first, then the playlist is expanded
                // again from resources; the result comes back as a PLAYLIST_EXPANDED broadcast.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Shuffle items set the mode without a toast, since the menu itself shows the
                // choice.
                ShuffleMode playlistMode = item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                setPlayOrder(playlistMode, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // Repeat items start from OFF and switch to the chosen mode; with no playlist
                // nothing changes and the item goes on to the superclass.
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            break;
                        case R.id.repeat_mode_single:
                            newMode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            newMode = RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(newMode, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a dialog before each show: id 2 from the saved trackInfo strings, id 3 by starting
        // the info fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The track-info views are filled only while the dialog is meant to be showing.
            if (trackInfoShowing) {
                if (trackInfoView != null) {
                    // Dialog title (can be no track)
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title is replaced by the "track has no title"
                        // string.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist section
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below follows one rule: with non-empty text the heading,
                    // divider and text are shown and filled; otherwise all three are GONE, so no
                    // empty heading remains.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // Album section
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // Year section
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast section
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream statistics section built by showTrackInfo; it is empty for
                    // non-stream items.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // Description section
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before layout the
                                // scroll view has no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are queried for stream info only if this URI is not the one that
                // last returned nothing; otherwise the dialog opens at once with empty info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask2.TrackListener streamInfoCallback = new StreamInfoTask2.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // Remember a stream that gave no usable info so it is not queried again
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };

                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoCallback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    // Other items get their tags read either from a bundled asset or from the URI;
                    // the callback receives the item it belongs to.
                    pendingItem = audioItem;

                    TrackInfoCallback trackInfoCallback = new Radio249342TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        String url = audioItem.uri;

                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        pendingTask = assetInfoTask;
                        try {
                            String path = url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + url;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the pending fetch is dropped and the
                            // dialog still opens with empty info; the call is posted so it runs
                            // after this dialog callback.
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        String url = audioItem.uri;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{url});
                    }
                }
            }
            else {
                // No pending item to query. The dialog is removed, with a toast, in a later pass
                // rather than while it is being prepared.
                if (handler != null) {
                    handler.post(new Radio249342ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone types 1 to 3 that setAsWithPermissionCheck passed in. A
     * grant applies the pending track; either way the pending action is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array, which the platform can deliver when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED expands again, SAVED reloads with the one-day age, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Radio249342_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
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

    /**
     * Marks a configuration change so state is kept until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. Scroll is read from the live dialog only while it is
     * showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three local receivers, each at most once;
     * updateNowPlaying does nothing until the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service to the activity
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding  = true;

            Intent serviceIntent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the bind intent.
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to get service status broadcasts
        if (audioReceiver == null) {
            // Service events for state, now-playing text, position, track change and errors,
            // delivered to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Mirrors onStart: saves the playlist, stops background work, unbinds and unregisters, and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes to the
        // same file do not overlap.
        if (playlistExpandable && !Radio249342_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since the same connection
        // object was registered.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding =false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        //noinspection UnusedAssignment
        trackTitle = null;

        //noinspection UnusedAssignment
        seekBar = null;

        // The refresh animation is stopped on every onStop; progressStarted is cleared with it.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no colour was found, so the bar keeps its background; the text colour
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Works out iconColor and textColor and tints the play, pause and stop icons plus the title
     * and time text, all with iconColor.
     */
    private void applyToolbarColor(int result) {
        // NOTE: result can be -1, which means it wasn't set by the caller
        if (result == -1) {
            // With a toolbar theme, the icon colour is that theme's primary colour; without one,
            // iconColor keeps its previous value.
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                iconColor = backgroundColor;
            }
        }
        else {
            iconColor = result;
        }

        textColor = iconColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // textColor is derived from the themed context and the icon colour, falling back to
            // the icon colour when there is no toolbar theme.
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with iconColor.
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected decodes. Invalid indexes and a missing playlist
     * produce no entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int track) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(track))
            return;

        AudioItem audioItem = playlist.getItem(track);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info (group 6) is offered only when the row has an item.
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since a device without a phone cannot use one.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Row tap: negative positions are ignored, and anything else plays that track.
     */
    @Override
    public void onItemClick(int track) {
        if (track < 0)
            return;

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Applies service broadcasts to the controls, but only while the service plays this activity's
     * playlist; with no bound service every event is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state extra is missing or not a PlaybackState name.
                PlaybackState serviceState = PlaybackState.valueOf(stateString);
                switch (serviceState) {
                    case Preparing:
                        // Preparing shows the service's title and the pause button, stops the
                        // blink, and resets the seek bar and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop the current time blinker
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset UI components
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the now-playing display, which also restarts the
                        // one-second progress updates.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        // Stop the current time blinker
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and makes the elapsed time blink.
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinkTimer != null) blinkTimer.start();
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

                        // Stop the current time blinker
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Stopped blanks the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Update the "now playing" text in the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position updates the seek bar when one is cached and always the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // real title is blanked instead, so a stopped player does not show a stale track.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }


                setTrackTitle(trackText);
            }
            else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing for us to do here for now
            }
            else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Receives playlist manager results and installs a loaded or expanded playlist into the
     * activity, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service adopts the new playlist only when it has none or is already on this
                // one. This flag can become true only inside the null check, so audioService is
                // non-null where it is used below.
                boolean addingToExistingPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
                        addingToExistingPlaylist = true;
                    }
                }

                // A loaded playlist is forced to repeat OFF and keeps the current shuffle mode.
                RepeatMode playMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio249342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = playOrder;
                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if (addingToExistingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load, the controls are refreshed and a paused service gets the
                    // blinking time again.
                    updateNowPlaying();

                    // If paused, start the time blinker
                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt by expanding the
                // resources.
                expandPlaylist();
                return;
            }
            else if ("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, but without saving, because the expand request
                // already asked the manager to save; the refresh animation ends here.
                boolean addingToExistingPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
                        addingToExistingPlaylist = true;
                    }
                }

                RepeatMode playMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio249342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = playOrder;
                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    if (addingToExistingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            else if ("com.PelriTix.Radio249342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.PelriTix.Radio249342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws on an unknown status name. Only an expansion error has a
                    // visible effect: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void applyPlaylistToService(Playlist targetPlaylist) {
        // Nothing happens without a service or target; a service without a playlist simply
        // receives the target.
        if (audioService != null && targetPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's, no re-indexing is needed and
                // only the playback state is copied. A different playlist that is not the same one
                // as the target leaves the service untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int playlistTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the target, first by object
                    // and then by URI: a track at index 3 before a reload and found at index 5
                    // afterwards moves the target's current index to 5.
                    if ((playlistTrack == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
                        AudioItem targetTrack = audioService.getCurrentItem();
                        if (targetTrack != null) {
                            playlistTrack = targetPlaylist.indexOf(targetTrack);
                            if (playlistTrack == -1) {
                                playlistTrack = targetPlaylist.indexOfUri(targetTrack.uri);
                            }
                        }
                        else {
                            playlistTrack = -1;
                        }
                    }

                    // An index that is not found (-1) leaves the target's current index unchanged.
                    if (targetPlaylist.isValidIndex(playlistTrack)) {
                        targetPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                targetPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is handed to the manager's static slot before the SAVE intent starts, so the
     * service finds the instance to write.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.PelriTix.Radio249342.PlaylistManager.action.SAVE", null, this, Radio249342_PlaylistManager.class);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249342_playlist.json");
        Radio249342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The load result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the maximum
     * age is passed through unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.PelriTix.Radio249342.PlaylistManager.action.LOAD", null, this, Radio249342_PlaylistManager.class);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249342_playlist.json");
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with an empty playlist that has the same path, modes and owner as
     * onCreate's builder, then asks it to fill that playlist from the resource arrays and save it.
     * The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.PelriTix.Radio249342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249342_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio249342/radio_playlist_596408_412595_249342";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio249342_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249342_track_files);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249342_track_titles);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249342_track_descriptions);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249342_track_types);
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249342_playlist.json");
        serviceIntent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Selects the track locally, then plays it through the service. Nothing plays if the adapter
     * has no item at that index or the service is not bound.
     */
    private void playTrack(int track) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives this playlist and has auto-start disabled before the play
                // intent names the track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", track);
                startService(serviceIntent);

                //noinspection UnusedAssignment
                trackTitle = null;

                // If the connection was reported lost, the service is bound again with the play
                // intent; otherwise the display is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Clears the pending fetch, then on the handler closes the progress dialog, fills the
     * trackInfo strings and shows dialog 2. The item is dereferenced there, so callers must pass a
     * non-null one.
     */
    void showTrackInfo(@Nullable AudioItem audioItem, @Nullable final StreamInfo streamInfo) {
        prepareTrackInfo();

        if (handler != null) {
            final AudioItem currentAudioItem = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // With a stream song title, the dialog title has the item title, a blank
                        // line and the song: "Station" and "Tune" give "Station", newline,
                        // newline, "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = currentAudioItem.title + newline + newline + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = currentAudioItem.title;
                        }

                        StringBuilder shoutcastStringBuilder = new StringBuilder();
                        // The statistics text has five lines: online or offline (status non-zero
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        if (streamInfo.status != 0) {
                            shoutcastStringBuilder.append(getString(R.string.metadata_status_online)).append(newline);
                        }
                        else {
                            shoutcastStringBuilder.append(getString(R.string.metadata_status_offline)).append(newline);
                        }

                        shoutcastStringBuilder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline);
                        shoutcastStringBuilder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newline);
                        shoutcastStringBuilder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newline);
                        shoutcastStringBuilder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        trackInfoShoutcast = shoutcastStringBuilder.toString();
                    }
                    else {
                        trackInfoTitle = currentAudioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so their sections are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentAudioItem.description;
                    setTrackInfoView();

                    trackInfoShowing = true;
                    showDialog(2);

                    isNewBadHtml(currentAudioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track info request.
     */
    void prepareTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A newly filled track info dialog starts at the top.
     */
    void setTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog keeps no other state here; the helpers call this step.
     */
    void onPlay() {
    }

    /**
     * True only for a non-null URI that differs from the last one that returned nothing: with "u1"
     * recorded, "u1" gives false, "u2" gives true and null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise the request is held in
     * progressStarted for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Always clears the held request, even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * The shuffle mode comes from the activity's playlist, then from the service, and falls back
     * to SEQUENTIAL.
     */
    @NonNull
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                }
                else {
                    playlistMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Shared preference file that stores PLAYLIST_MODE and REPEAT_MODE.
     */
    @Nullable
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, the playback state name and the current track to this
     * activity's private preferences. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        int topItem = 0;
        if (layoutManager != null) {
            topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible; 0 is stored instead.
            if (topItem == -1)
                topItem = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll row, then tries auto-play once.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249342));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int topItem = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            topItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // An explicit auto-play track wins over the plain auto-play flag. Playback starts only
            // if the service is stopped, or paused on another playlist, and both flags are cleared
            // whatever the outcome.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // If the service is already playing something, don't auto-play
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Plain auto-play starts track 0 under the same condition.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // If the service is already playing something, don't auto-play
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * False for a null or empty path or when the cache service is not bound; otherwise checks that
     * the cached file exists on disk.
     */
    private boolean isCachedFileExisting(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds "listening to" text. A title gets its non-empty artist, album and year in
     * parentheses, such as "Song (A, 1999)", followed by a space and the URI if shareable. Without
     * a title the URI alone is used, and a null item yields the template with empty text.
     */
    @NonNull
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String composer = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveComposer = (composer != null) && (composer.length() > 0);
                trackTitle = title;
                if (haveArtist || haveAlbum || haveComposer) {
                    trackTitle = title + " (";

                    if (haveArtist) {
                        trackTitle = trackTitle + artist;
                        if (haveAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (haveComposer) {
                            trackTitle = trackTitle + ", " + composer;
                        }
                    }
                    else if (haveAlbum) {
                        trackTitle = trackTitle + album;
                        if (haveComposer) {
                            trackTitle = trackTitle + ", " + composer;
                        }
                    }
                    else if (haveComposer) {
                        trackTitle = trackTitle + composer;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (audioItem.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            }
            else {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the pending action, then either asks for the storage permission or, if it is already
     * granted, applies the track at once and clears the pending state.
     */
    private void setAsWithPermissionCheck(int ringtoneType, int track) {
        permissionRequestCode = ringtoneType;
        permissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249342.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                });
            }
            else {
                // The ringtone type is the request code, which is how onRequestPermissionsResult
                // maps the grant back to a type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrack = -1;
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds this same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist; a service playing another playlist leaves the play button
     * shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below Android M writing system settings needs no grant; from M on, the system decides
     * through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Records the pending action and explains the need; OK opens the system screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        permissionRequestCode = ringtoneType;
        permissionTrack = track;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen where the user can allow writing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener and are told apart by the button argument; a dialog
     * cancelled without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String rationaleString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleString).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Empty messages are skipped; the reused toast's text is replaced and the toast shown again.
     */
    private void showToast(@NonNull String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio249342.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts, and throws for any other
     * value.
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
     * Checks external storage, the playlist, the index, live-stream status and, for ringtones
     * only, telephony. It then passes the item, the playlist folder and the type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtoneFromTrack(int track, int ringtoneType) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Radio249342.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent serviceIntent = new Intent(Radio249342.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                    else {
                        String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio249342.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeString), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio249342.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlist and stores it under
     * PLAYLIST_MODE. The toast appears only for a non-empty message.
     */
    private void setPlayOrder(ShuffleMode playOrder, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playOrder;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the playlist as a field, then is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The time view is looked up lazily and re-cached after onStop; a missing view silently drops
     * the text.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is recorded even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = s;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(s);
        }
    }

    /**
     * Refreshes title, elapsed time and buttons from the service; it does nothing unless the
     * service plays this playlist.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            // Update status (if the service has a track)
            if (audioService.hasCurrentTrack()) {
                // The title is reloaded only when the cached view was dropped, which onStop and
                // playTrack do.
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show the elapsed time
                int currentSeekPosition = audioService.getPosition();
                // Position -1 means no position is known, and it is shown as "0:00".
                setTimeText((currentSeekPosition != -1) ? TimeFormatter.format(currentSeekPosition) : "0:00");

                // Schedule the next time update
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // While playing, the first progress update is scheduled one second later,
                        // and progressUpdater keeps rescheduling itself.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Show pause button if we're playing
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Runs once per 1000 ms while the service is playing, moving the seek bar and time text; it
     * stops rescheduling as soon as playback is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getPosition();

                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    }
                    else {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentSeekPosition = audioService.getPosition();

                    if (currentSeekPosition != -1) {
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls and syncs the playlists, then runs the same
        // one-time auto-play rule as refreshAdapter.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is read from the binder's reference; the activity uses it
            // directly instead of sending messages.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // If paused, start the time blinker
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState playbackState = audioService.getState();
                if (playbackState == PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Sync the activity's playlist with the one in the audio service
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist. If it holds the same playlist,
                // the activity adopts the service's instance so the adapter and the service share
                // one object.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(Radio249342.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter existingAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (existingAdapter != null) {
                        existingAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                // If the service is already playing something, don't auto-play
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending  = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Defines callbacks for binding to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is stored and given its working data file plus a second
        // file to preload.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio249342_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops the playlist loader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Brings the cache state of every playlist track in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are reconciled; the pass reads its fields
         * directly.
         */
        Radio249342 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, every item is compared with
                    // AudioItem.empty() rather than with the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on each item, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries of downloadable non-live
                                // items are queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is set to STREAMING or PLAYING while playing, or
                            // PAUSED while paused; in any other state its entry is left as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled; entries that are
                    // already correct are skipped and do not count as changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
