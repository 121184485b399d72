/*
 * Hosts a radio track list with transport controls, driving a bound AudioService through intents
 * and keeping a playlist manager service in step. onCreate either builds the playlist from bundled
 * resource arrays or asks Radio249330_PlaylistManager to load a saved JSON copy; that result comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds the audio service and
 * registers three local receivers, audioConnection then shares or adopts the service's playlist,
 * and AudioServiceReceiver updates the title, time and buttons while the service holds this
 * playlist. Row menus send a track to sharing, caching or the ringtone flow, which passes through
 * the write-settings and storage permission steps using pendingRequestCode and pendingItemId.
 * onStop saves the playlist, unbinds and unregisters, undoing what onStart set up.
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
 * Acts as the click listener for the play, pause and stop buttons and as the row click and row
 * menu listener for PlaylistAdapter. The fields hold one shared state across the lifecycle
 * callbacks, the service connection, the broadcast receivers and the dialogs. playlist and
 * audioService are the two values most methods check before acting.
 */
public class Radio249330 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // Defines
    private static final int CONTEXT_PLAY = 14;
    /**
     * Context menu group ids. A row menu entry carries its action in the group id and the track
     * position in the item id, and onContextItemSelected reads both back. Group 15 has no constant
     * but is handled like CONTEXT_PLAY.
     */
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DELETE_CACHE = 19;
    private static final int CONTEXT_RESET_PLAY_TIME = 18;
    private static final int CONTEXT_ADD_TO_QUEUE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    /**
     * Dialog ids for the managed showDialog and onCreateDialog calls. They are a separate
     * numbering from the menu groups, so DIALOG_TRACK_INFO sharing the value 2 with
     * CONTEXT_SET_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request codes for the ringtone flow. Each is passed to requestPermissions and stored in
     * pendingRequestCode, and both checkStoragePermissionAndSet and onRequestPermissionsResult map
     * it to the matching RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int PERMISSIONS_RINGTONE = 1;
    private static final int PERMISSIONS_NOTIFICATION = 2;
    private static final int PERMISSIONS_ALARM = 3;

    // static instances
    private static ActivityHelper parentChecker = new ActivityHelper();
    private static boolean enabled = true;

    // Member variables
    private AudioService audioService;
    /**
     * Set only by cacheConnection's onServiceConnected. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DELETE or DOWNLOAD
     * intents, and CacheSyncTask does nothing.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    private Playlist playlist;
    /**
     * Saved to and restored from the instance state bundle. needRefreshAction decides whether the
     * options menu keeps its refresh item. startProgressWhenReady records that the refresh spinner
     * was asked for before the menu existed, so onCreateOptionsMenu can start it.
     */
    private boolean playlistExpandable, needRefreshAction, startProgressWhenReady;
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Carry the ringtone type code and the track position across the asynchronous permission
     * steps, because the permission and activity-result callbacks only return a request code. A
     * value of -1 means nothing is pending; a cancel, a denial and a finished result all reset
     * both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the track title view. setTrackTitle records it even when the view is
     * missing, so the bundle can restore it after recreation and the receivers can compare it with
     * the no_track string.
     */
    private String statusText;
    /**
     * State of the track info dialog. The strings are written by setTrackInfo, drawn by
     * onPrepareDialog and saved to the bundle, so a dialog that was open before a rotation comes
     * back with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running info lookup. It is replaced when a new lookup starts and cancelled when the wait
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose details are being fetched. onPrepareDialog reads it to pick a lookup task, so it
     * must be set before showDialog(DIALOG_GETTING_INFO). It is saved as a parcelable, and finding
     * it on restore makes onCreate load the playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * URI compared by isNewBadHtml. A live stream whose URI equals it skips the network lookup and
     * shows empty stream info straight away. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * audioBindRequested is set when bindService is called and audioBound when the connection
     * arrives; together they stop onStart and playTrack from binding twice, and onStop unbinds if
     * either is set. retainingConfig is set during a configuration change and cleared in onPause.
     */
    private boolean audioBound = false, audioBindRequested = false, cacheBound, ringtoneEnabled, notificationEnabled, alarmEnabled,
        shareEnabled = true, autoPlayOnStart, showShareAction = true, retainingConfig;
    private boolean blinkVisible = false;
    /**
     * Tint for the play, pause and stop icons and the title and time text. applyToolbarColors
     * replaces it with the theme's primary color or a toolbar swatch color.
     */
    private int controlsColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int appNameResId = -1;
    private int toolbarColor;
    /**
     * Created while the activity is being built, so it posts to the main thread; the info lookup
     * callbacks use it to reach the dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private PlaylistLoader cacheObserver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by refreshPlaylistView or the service connection, whichever first finds both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Overrides

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int pos) {
        // Every entry added below uses the row position as its item id and the action as its group
        // id; onContextItemSelected decodes them in that form.
        if (playlist == null || !playlist.isValidIndex(pos)) { // invalid track
            return;
        }

        AudioItem item = playlist.getItem(pos);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is only offered where isCellular reports a phone radio;
        // startSetRingtone checks the same thing again before it acts.
        if (ringtoneEnabled && isCellular()) {
            menu.add(CONTEXT_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_SET_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249330_activity_title);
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
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static ActivityHelper with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 50 is the one requestWriteSettingsPermission uses when it opens the
            // system write-settings screen. The result code is ignored and the permission is
            // checked again, because that screen returns no grant status. On success the flow
            // moves on to the storage permission step with the saved type and position.
            case 50: {
                // Did the user grant permission to change system settings?
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // Got a cancel
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }

                break;
            }
        }

        // super still runs for code 50, so the base class sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service before starting it, so the
                // service plays this list. It sends the current index, or 0 when there is no
                // playlist, and player type 3, the value every intent in this class uses.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service holds this playlist, previous and next are sent to the service.
            // Otherwise only the local cursor moves and the list is redrawn to show the new
            // current row; nothing starts playing.
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                break;
            }
            // Shuffle flips between SEQUENTIAL and SHUFFLE. setShuffleMode writes the mode to both
            // the local and the service playlist and saves it to preferences.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode each time.
                switch (getRepeatMode()) {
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track position set in onCreateTrackMenu. An id of -1 belongs to a
        // menu this activity did not build, so it goes to super. Groups handled below return true
        // even when a guard stops them early.
        int pos = menuItem.getItemId();

        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch(menuItem.getGroupId()) {
            // The three sound-setting groups follow the same chain: get write-settings access
            // first, then the storage permission, then startSetRingtone. The flag check repeats
            // the menu's condition in case the flag changed while the menu was open.
            case CONTEXT_SET_RINGTONE: {
                if (!ringtoneEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSIONS_RINGTONE, pos);
                } else {
                    checkStoragePermissionAndSet(PERMISSIONS_RINGTONE, pos);
                }

                break;
            }
            case CONTEXT_SET_NOTIFICATION: {
                if (!notificationEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSIONS_NOTIFICATION, pos);
                } else {
                    checkStoragePermissionAndSet(PERMISSIONS_NOTIFICATION, pos);
                }

                break;
            }
            case CONTEXT_SET_ALARM: {
                if (!alarmEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSIONS_ALARM, pos);
                } else {
                    checkStoragePermissionAndSet(PERMISSIONS_ALARM, pos);
                }

                break;
            }
            case CONTEXT_SHARE: {
                if (!shareEnabled) {
                    break;
                }

                // Share builds a plain-text ACTION_SEND from getListeningText. When there is no
                // playlist or no item at the position, a toast names the problem and no chooser is
                // started.
                int errorMessageId = 0;
                Intent shareIntent = null;


                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);

                    if (track != null) {
                        String listeningText = getListeningText(track);

                        // An empty text falls back to the listening_to message with the app name,
                        // so the share never sends an empty text.
                        if (listeningText.length() == 0) {
                            listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                    } else {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }

                if (errorMessageId != 0) {
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            }
            case CONTEXT_PLAY:
            case 15: {
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case CONTEXT_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // Stop, pause and reset only act on the clicked row if it is the current track of
                // the playlist the service holds. A menu on any other row does nothing to
                // playback.
                boolean isPlayingClickedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                if (isPlayingClickedTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean isPlayingClickedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                if (isPlayingClickedTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Reset play time: for the playing track the service position goes back to 0 and the
            // cached progress is zeroed. For another track only the cached progress is zeroed, and
            // only when the cache service is bound. The list is redrawn only when something
            // actually changed.
            case CONTEXT_RESET_PLAY_TIME: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean isPlayingClickedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                boolean needNewAdapter = false;

                if (isPlayingClickedTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(pos), 0);
                    }
                    needNewAdapter = true;
                } else {
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(pos), 0);
                        needNewAdapter = true;
                    }
                }

                if (needNewAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            // The delete goes to the bound cache service directly, or is sent as a DELETE intent
            // to AudioCacheService when that service is not bound.
            case CONTEXT_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            Intent intent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) { // shouldn't be null, but just in case...
                        if (!item.type.isLiveStream()) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for DIALOG_GETTING_INFO reads it to choose the lookup task and
                            // starts that task.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_INFO);
                        } else {
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                }
                break;
            }
            case CONTEXT_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        // Only downloadable items that are not live streams can be cached. Other
                        // rows fall through silently and the group still reports handled.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Set up an Intent and PendingIntent to start playback when asset is downloaded
                            int pendingId = IdGenerator.next();
                            Playlist pl = playlist;

                            String title = item.title;

                            Intent playbackIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", pos);
                            playbackIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playbackIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", pl.id);
                            }
                            playbackIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249330_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra("com.PelriTix.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio249330_PlaylistManager.createLoadIntent(this, "Radio249330_playlist.json");
                            playbackIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendPlaybackIntent = PendingIntent.getService(this, pendingId, playbackIntent, 0);

                            if (pendPlaybackIntent != null) {
                                if (cacheService != null) {
                                    // The three arguments after the URI are passed as false, true
                                    // and the pending play intent; the fallback intent sends
                                    // AUTOPLAY true with the same pending intent.
                                    cacheService.download(item.uri, false, true, pendPlaybackIntent);
                                } else {
                                    Intent intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendPlaybackIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Queueing downloads without autoplay: the direct call takes only the URI, and the
            // fallback intent sends AUTOPLAY false and no pending intent.
            case CONTEXT_ADD_TO_QUEUE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
                                intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; with no binding there is no intent
                // fallback and nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249330_activity_title);

        // The controls stub is filled with the radio_controls layout. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout. A stub that
        // inflates to null is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and each use is null-checked, so a control layout without
        // one of them still works.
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

        // This local copy of showingTrackInfo shadows the field and is only used below to choose
        // the load age limit; the field itself is set from the bundle.
        boolean showingTrackInfo = false;
        boolean newInfoTask = false;

        // Restores the track info dialog state, the last title text and the refresh menu flags. A
        // restored pendingItem means an info lookup was in progress and will be restarted when the
        // managed dialog is prepared again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                newInfoTask = true;
            } else {
                newInfoTask = false;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play on start only applies to a fresh launch that did not come from a notification;
        // a recreated activity or a tap on the notification keeps the current playback as it is.
        boolean fromNotif = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotif = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotif;

        // When the manager is idle there are two routes. A playlist that can be expanded is loaded
        // from its saved JSON, accepting a copy up to 24*60*60*1000 = 86,400,000 ms (one day) old,
        // or passing 0 when an info dialog is being restored. Otherwise the playlist is built on
        // the spot from the resource arrays.
        if (!Radio249330_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249330_track_types, R.array.Radio249330_track_files);
            if (playlistExpandable) {
                // load playlist instead of displaying the bundled track list
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || newInfoTask ? 0 : 24*60*60*1000);
            } else {
                // build the playlist from the bundled track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249330/radio_playlist_596408_412595_249330";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio249330_track_files, R.array.Radio249330_track_titles, R.array.Radio249330_track_descriptions, R.array.Radio249330_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, nothing new is started: a fresh create recomputes
            // the flags, a restored one keeps the saved values, and the spinner is shown if an
            // expansion is running. The result arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249330_track_types, R.array.Radio249330_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio249330_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Make the hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in displayRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the theme's primary color until onToolbarSwatchReady
        // supplies a real one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        // The info view is inflated once and kept in trackInfoView so that onPrepareDialog can
        // fill it each time the dialog is shown. Both OK and cancel clear showingTrackInfo, so a
        // closed dialog is not reopened after recreation.
        if (dialogId == DIALOG_TRACK_INFO) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            return dialog;
        } else if (dialogId == DIALOG_GETTING_INFO) {
            // The wait dialog shown while a lookup runs. Cancelling it stops the task, clears the
            // pending item and removes the dialog instance from the managed-dialog cache.
            ProgressDialog waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.getting_track_info));
            waitDialog.setIndeterminate(true);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            return waitDialog;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept and pinned to the action bar with its icon; when sharing is off
        // it is removed from the inflated menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference lets
        // startRefreshIndicator expand it later, and a start that was requested before the menu
        // existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the pending item and the service reference before
        // the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // The shuffle entries leave handled false, so after changing the mode they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries only count as handled when a playlist exists; with none they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The toolbar share prefers the service's now-playing text, skipping it when it equals
            // the no_track string, and appends the current item's URI when the item is shareable.
            // Without a current service track it uses the playlist's current item, and with
            // neither it falls back to the app name message.
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    shareString = getListeningText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position and playback state first, then asks the manager to
            // expand the playlist again and starts the spinner.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        // Anything not handled above is left to the base class, and its answer is returned.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the list scroll position and playback state, which refreshPlaylistView
        // reads back.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills the info dialog from the trackInfo fields. A missing title shows the
        // track_has_no_title text; each other section hides its heading, divider and text together
        // when its value is null or empty.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View nonetextView, lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                nonetextView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                nonetextView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                nonetextView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                nonetextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                nonetextView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would not reach the restored offset.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }); // scroll after layout done
                        }
                    }
                } else {
                    if (nonetextView != null) {
                        nonetextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_INFO) {
            // Chooses how to fetch details for pendingItem. A live stream uses StreamInfoTask2,
            // unless its URI matches lastBadHtml, in which case empty info is shown at once. A
            // bundled asset is read by AssetInfoTask through a file descriptor, and any other
            // track uses StreamInfoTask on its URI.
            final AudioItem item2 = pendingItem;
            if (item2 != null) {
                if (item2.type.isLiveStream()) {
                    if (isNewBadHtml(item2.uri)) {
                        pendingItem = item2;
                        StreamInfoTask2 liveTask = new StreamInfoTask2(new Radio249330TrackListener(this, item2));
                        infoTask = liveTask;
                        liveTask.execute(item2.uri);
                    } else {
                        showTrackInfo(item2, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item2;
                    TrackInfoCallback listener = new Radio249330TrackInfoCallback(this, item2);
                    if (item2.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // An asset path is the item URI under the playlist folder when a
                            // folder is set; for example a URI "a.mp3" with folder "tracks" opens
                            // "tracks/a.mp3".
                            String fileName = item2.uri;
                            String audioPath = playlist.folder;
                            if (audioPath != null && !"".equals(audioPath)) {
                                fileName = audioPath + "/" + fileName;
                            }
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item2, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item2.uri);
                    }
                }
            } else {
                // With no pending item, as when the dialog is prepared again without a saved
                // lookup, an empty item and empty info are shown so the wait dialog is replaced.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), StreamInfo.empty());
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The result only carries the request code, so the track comes from pendingItemId. Only
        // the first grant result is checked. Pending values are cleared afterwards whether or not
        // permission was granted.
        switch (requestCode) {
            case PERMISSIONS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity an expandable playlist follows the manager status: EXPANDED
        // starts a new expansion, SAVED reloads the saved copy with the one-day age limit, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio249330_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only when set, so on restore a null value means no lookup was in
        // progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is left out and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so only broadcasts from
        // inside this app reach them. The null checks pair with onStop, which unregisters each
        // receiver and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.PelriTix.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.PelriTix.Radio249330.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If the service is not bound yet this does nothing; audioConnection calls it again once
        // the binding arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to JSON on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio249330_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        // Unbinds even when only the request was made, matching the bindService call in onStart or
        // playTrack.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view matters: refreshPlaybackUi only writes the now-playing
        // title when trackTitleView is null, so clearing it makes the next start show the current
        // title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 means no swatch color, so the controls keep their background and only
        // the tint is updated.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Helpers

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the shared "listening to" text. A title with details gets them in parentheses: artist
     * "A", no album, year "1999" gives "Song (A, 1999)"; album "B" and year "2001" give "Song (B,
     * 2001)"; year alone gives "Song (2001)". A shareable item gets " " plus its URI appended.
     * With no title the URI alone is used, and a null item gives empty text. The result is always
     * passed through the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the type and position first, because the rationale dialog and the permission request
     * answer asynchronously. When storage permission is missing it shows the rationale if the
     * platform asks for one, or requests the permission directly; the answer arrives in
     * onRequestPermissionsResult. When permission is already held, the setting starts at once and
     * the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests the permission with the stored
                                // pendingRequestCode, so onRequestPermissionsResult can map it
                                // back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio249330.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case PERMISSIONS_RINGTONE:
                startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_NOTIFICATION:
                startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_ALARM:
                startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting a copy no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.PelriTix.Radio249330.PlaylistManager.action.LOAD", null, this,
                Radio249330_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249330_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from lookup callbacks. The pending state is cleared at once; the dialog work
     * is posted to the main thread. There the wait dialog is removed, the fields are filled and
     * the scroll is reset before showingTrackInfo is set and showDialog runs, so onPrepareDialog
     * finds complete data.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, info);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Clears the pending track info request. */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** A newly filled track info sheet starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track info sheet changes no menu here; the helpers call this step. */
    void refreshTrackInfoMenu() {
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // With real stream info, the title becomes the item title, two line separators and the
        // current song, for example "Jazz FM\n\nSome Song". A five-line block follows: status,
        // current and unique listeners, peak, maximum and bitrate. Artist, album and year are
        // always cleared, so those dialog sections stay hidden.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers tell them apart by the which value, with
        // BUTTON_POSITIVE for OK and any other value treated as a refusal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing the playlist the service holds; in every other case,
        // including another list playing, the play button is shown.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the bound cache service to turn a cached file name into a path; with no binding,
        // or a null or empty name, the file counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles. Any other button, or a cancel, clears the pending values.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its place. When the service list differs
     * from the current one but is the same playlist as the new one, the service's track is located
     * in the new list. Its old index is kept if the item there still matches; otherwise it is
     * searched by item, then by URI. For example, a track that moved from index 3 to 5 is found at
     * 5. A service list that is another playlist entirely is left in place.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // find the service's current track in the new playlist
                int index = servicePlaylist.getCurrentIndex();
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

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied onto the new list so that savePlaybackState
            // and the adapter read the current state.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Empty or null messages are ignored; all others reuse the single Toast field.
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

    private void applyToolbarColors(int color) {
        // -1 means use the toolbar theme's primary color; when the theme attribute is missing, the
        // previous controlsColor stays. secondaryColor is the theme's text color for that
        // background, or controlsColor when there is no theme.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }

        secondaryColor = controlsColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), controlsColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startSetRingtone(int itemId, int type) {
        // Checks run in this order, each ending in its own toast: external storage mounted, a
        // playlist, a valid index, not a live stream, and a phone radio for ringtones. The work is
        // then handed to SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(itemId)) {
            item = playlist.getItem(itemId);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and every write is null-checked, so layouts without it
        // are fine.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the local cursor first. Playback starts only if the adapter has an item at that index
     * and the service exists. If the service is not bound yet, the same intent is used to bind and
     * the method returns; audioConnection refreshes the UI later. Clearing trackTitleView makes
     * refreshPlaybackUi write the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Registers a playlist built with the expander's path and modes as the manager's current
     * playlist, then starts EXPAND with the four resource array ids and the JSON file name.
     * SAVE_AFTER_EXPANDING asks for the result to be written to that file. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249330.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249330_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249330/radio_playlist_596408_412595_249330";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio249330_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249330_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249330_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249330_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249330_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249330_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the list is not
        // rebuilt.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249330));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved under "listIndex" by savePlaybackState, with 0 as the
        // default.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and the service. An explicit track wins and is consumed.
        // Otherwise track 0 plays only on a fresh start. Either one plays only if the service is
        // stopped, or is paused on a different playlist; && binds tighter than ||, so a service
        // paused on this list is left paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shared preferences file that holds the saved shuffle and repeat mode names.
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Mode comes from the activity's playlist first, then from the service, and SEQUENTIAL
            // is the final fallback.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A playlist with no repeat mode set counts as OFF.
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object, and saves its name under "PLAYLIST_MODE". Menu callers pass a null message, so only
     * the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
     * name is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved; -1, meaning no row is fully visible, is stored as
        // 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service holds a playlist that isSamePlaylist matches with this
        // activity's playlist. The receivers, buttons and UI refresh all use this test to ignore
        // playback of other lists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check reports true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as cellular; only PHONE_TYPE_NONE counts
        // as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Before the menu is created
     * the request is stored in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // the menu item doesn't exist yet, so start once the options menu is created
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only updates when the service holds this playlist. A position of -1 shows "0:00". While
     * playing, progressUpdater is scheduled one second later and then keeps rescheduling itself.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249330.PlaylistManager.action.SAVE", null, this,
                Radio249330_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249330_playlist.json");
        Radio249330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ServiceConnections

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Records the service and redraws the UI, starting the blink when this playlist is paused.
        // If the service has no tracks it takes this playlist. If it holds the same playlist, the
        // activity adopts the service's object so both share one instance. A different playlist on
        // the service is left alone. Pending auto-play is then handled as in refreshPlaylistView.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service is pointed at "audio_cache.dat" and preloads this
        // activity's "Radio249330_cache.dat".
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio249330_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // UI Timers

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible; stopping the timer can
        // leave it hidden, so callers set it back to VISIBLE after stop.
        public final void run() {
            if (timeCurrentView != null) {
                int visibility = blinkVisible? View.VISIBLE: View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, updates the seek bar when one exists, and shows "0:00" for
        // -1. It reposts itself every 1000 ms only while the service is playing, so the loop ends
        // when playback stops.
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int restoredPosition = audioService.getPosition();

                if (restoredPosition != -1) {
                    seekBar.setProgress(restoredPosition);

                    String curTime;
                    curTime = TimeFormatter.format(restoredPosition);
                    setTimeText(curTime);
                } else {
                    seekBar.setProgress(restoredPosition);

                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int restoredPosition = audioService.getPosition();

                if (restoredPosition != -1) {
                    String curTime = TimeFormatter.format(restoredPosition);
                    setTimeText(curTime);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    // Broadcast Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this playlist. The state name goes
            // through valueOf, which throws for a missing or unknown name.
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets progress to 0 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play and stops the blink. It
                    // clears the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time as a paused cue.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast extra, defaulting to 0, rather than
                    // from the service.
                    int restoredPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(restoredPosition);
                    String curTime = TimeFormatter.format(restoredPosition);
                    setTimeText(curTime);
                } else {
                    int restoredPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    String curTime = TimeFormatter.format(restoredPosition);
                    setTimeText(curTime);
                }

            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped, any
                // other text is replaced by an empty title unless the title already shows
                // no_track.
                String track = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }

                setTrackTitle(track);
            } else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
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
            final String action = intent.getAction();

            if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // update is computed before the playlist is replaced, so it compares the service list
            // with the old one. The current repeat and shuffle modes carry over to the loaded
            // list. It is then synced with the service, shown, saved back and, when update holds,
            // given to the service.
            if ("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Radio249330_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the load case, without saving here, because the expand request
                // already asked the manager to save; the spinner stops afterwards.
                boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Radio249330_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshIndicator();
            } else if ("com.PelriTix.Radio249330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.PelriTix.Radio249330.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from the broadcast; only an expansion error changes the
                // UI, by stopping the spinner. Save and load errors are ignored here.
                String statusStub = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (statusStub != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStub);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    // Helper classes

    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles cache records with the files on disk in the background, and returns whether
         * any record changed so onPostExecute can redraw the list. Both loops stop early once the
         * task is cancelled.
         */
        Radio249330 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean persistentCacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, isSameAsCurrent is false, and the
                    // marking step below also requires it, so no row is marked as playing.
                    AudioItem currentItem = isSameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isSameAsPlayer = item.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A record marked downloaded whose file is missing, or whose
                                // persistent cache is off, loses the downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean itemExists = false;
                                    if (persistentCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        itemExists = true;
                                    }

                                    if (!itemExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is reconciled: the flag
                                    // is set if the file exists, otherwise the state drops to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemExists = false;
                                        if (persistentCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            itemExists = true;
                                        }

                                        if (itemExists) {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued downloadable non-stream items are
                                // queued again; a PLAYING or STREAMING record that is not the
                                // service's current item becomes STOPPED.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSameAsCurrent || !isSameAsPlayer) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isSameAsCurrent && isSameAsPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    cacheChanged = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheChanged = true;
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled; play states
                    // are left untouched.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    int i;

                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean itemExists = false;
                                    if (persistentCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        itemExists = true;
                                    }

                                    if (!itemExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemExists = false;
                                        if (persistentCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            itemExists = true;
                                        }

                                        if (itemExists) {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is a raw AsyncTask; onPostExecute casts it back to Boolean.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object ret) {
            Boolean cacheChanged = (Boolean) ret;

            // A cancelled task, or a pass with no changes, leaves the list as it is.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
