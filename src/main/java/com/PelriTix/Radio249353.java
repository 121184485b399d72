/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * start-service intents for play, pause, stop, next and previous. For a plain playlist, onCreate
 * builds the list from resource arrays. For an expandable one, Radio249353_PlaylistManager loads
 * or expands it and replies through local broadcasts that PlaylistManagerReceiver handles. onStart
 * binds the audio service and registers three receivers; onStop saves the playlist, unbinds the
 * service and unregisters the receivers. Context-menu items set ringtones after permission checks,
 * share a track, manage cached downloads or fetch track info. Shuffle and repeat choices are
 * stored in shared preferences and applied to both the service and the activity's playlist.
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
 * Registers itself as the click listener of the play, pause and stop buttons in onCreate. It is
 * also passed three times to PlaylistAdapter in bindPlaylistList, matching its roles as context
 * and as the adapter's two listener interfaces, so row taps arrive at onItemClick and row menus at
 * onCreateTrackMenu.
 */
public class Radio249353 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Ids for the managed showDialog, onCreateDialog, onPrepareDialog and removeDialog calls.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the info
     * lookup, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups; the first three also serve as permission request codes
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Each menu item's group carries the action and its id carries the track index.
     * onContextItemSelected checks MENU_GROUP_TRACK_INFO first and switches on the other groups.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The cache, playback and progress groups from here on are handled in the nested switch of
     * onContextItemSelected, and each one that breaks out normally ends by returning true.
     */
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_START = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. If a key
     * changes on one side only, that value is lost after rotation or process restore.
     */
    private static final String STATE_KEY_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Name of the shared preferences file opened by getAudioPreferences, which holds the shuffle
     * and repeat mode names. The list index, player state and current track keys go to
     * getPreferences instead, the file belonging to this activity alone.
     */
    private static final String APP_PREFERENCES = "com.PelriTix.AudioActivity";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Actions sent to Radio249353_PlaylistManager with startService. It answers through local
     * broadcasts named with PLAYLIST_MANAGER_BROADCAST_PREFIX, which PlaylistManagerReceiver
     * handles.
     */
    private static final String PLAYLIST_MANAGER_SAVE = "com.PelriTix.Radio249353.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_LOAD = "com.PelriTix.Radio249353.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND = "com.PelriTix.Radio249353.PlaylistManager.action.EXPAND";

    /**
     * PLAYLIST_FILENAME names the saved playlist passed to the manager on load, save and expand.
     * CACHE_FILENAME is preloaded by the cache service when it connects.
     */
    private static final String PLAYLIST_FILENAME = "Radio249353_playlist.json";
    private static final String CACHE_FILENAME = "Radio249353_cache.dat";

    /**
     * Prefixes for the local broadcasts this activity listens to. onStart builds the filters by
     * appending suffixes such as .STATE_CHANGED, and each receiver compares the action against the
     * same concatenations, so both places must keep matching suffixes.
     */
    private static final String SET_RINGTONE_BROADCAST_PREFIX = "com.PelriTix.SetRingtoneService";
    private static final String AUDIO_SERVICE_BROADCAST_PREFIX = "com.PelriTix.broadcast";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.PelriTix.Radio249353.PlaylistManager.broadcast";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings, matched
     * again in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Static helper shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and both
     * share actions use it to name the station when no track text is available.
     */
    int appNameResId = -1;
    private int toolbarColor;

    /**
     * While a permission or settings request is open, permissionRequestCode holds the menu group
     * (ringtone, notification or alarm) and permissionRequestType holds the track index. Both are
     * -1 when nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing so that
     * onSaveInstanceState can restore it, and the receivers compare it against R.string.no_track.
     */
    private String statusText;
    /**
     * A single reused Toast, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * ARGB colors with alpha 0xdf over white. applyThemeColors replaces them with the theme's
     * color or with the toolbar swatch color.
     */
    private int iconColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set when bindService is called
     * and stays set until onStop, which unbinds when either flag is true; onStart binds only when
     * both are false, so it never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set through cacheConnection. The cache menu actions send intents to AudioCacheService
     * instead whenever cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Feature switches for the track context menu: while a flag is false, its item is not added
     * and onContextItemSelected ignores its group. shareVisible separately decides whether the
     * toolbar keeps its share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped by each blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity, the main thread. Track-info callbacks use it to touch the UI.
     */
    private final Handler mainHandler = new Handler();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True when the playlist must be loaded or expanded by Radio249353_PlaylistManager rather than
     * built from the resource arrays. It also decides whether onStop saves the playlist and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack is the AutoPlayTrack extra of the launching intent, -1 for none.
     * autoPlayPending is true for a fresh launch that did not come from the notification.
     * bindPlaylistList or onServiceConnected consumes them once both a playlist and a service
     * exist.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Updates the seekbar and the current time text; while playing it
     * re-schedules itself every second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service bound, the updater returns without posting another tick, which ends
            // the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The seekbar still receives -1, while
                    // the text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Re-run this method every second
                    if (audioService.isPlaying()) {
                        // The chain of ticks ends on its own once the service stops playing.
                        // refreshPlaybackUi removes a pending tick from currentTimeView before
                        // posting a new one.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seekbar, only the time text is updated and the next tick is posted
                    // on currentTimeView instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Re-run this method every second
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService, bound from onStart and from playTrack. The binder is cast to
     * ServiceBinder and the service is taken from its reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The flag and audioService are set before the UI refresh that follows, because
            // refreshPlaybackUi does nothing without a service.
            serviceBound = true;

            // set up UI based on current state of audio service
            refreshPlaybackUi();

            // If the service is paused on this playlist, the time text starts blinking again, as
            // it would after a Paused broadcast.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start(); // start blinking
                        }
                    }
                }
            }

            // If the service already holds a non-empty playlist that isSamePlaylist as ours, the
            // activity and the adapter switch to the service's instance, so both share one current
            // index and state. If the service playlist is missing or empty, ours is handed over
            // instead. A different non-empty playlist is left in place.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // replace playlist with the service's playlist if it's the same one
                        if (Radio249353.this.playlist.isSamePlaylist(playlist)) {
                            Radio249353.this.playlist = playlist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // no existing playlist. use the one we have
                        audioService.setPlaylist(Radio249353.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // Auto play may start only when the service is stopped, or is paused on
                    // another playlist. Example: paused on this playlist gives false, so the
                    // paused track is not restarted from the beginning.
                    boolean resumePlay = (audioService.isStopped())
                            || audioService.isPaused() && !isPlayingPlaylist();
                    // A requested track takes precedence over the generic first-track start. Both
                    // markers are cleared whether or not playback began, so a later reconnection
                    // does not start it again.
                    if (autoPlayTrack >= 0) {
                        if (resumePlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // start first track from beginning
                        if (resumePlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The connected service is kept for the cache menu actions, for CacheSyncTask and for
     * cachedFileExists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Builds share text as the title followed by artist, album and year in parentheses, skipping
     * empty parts. Example: title Morning Show, empty artist, album Live and year 2020 give
     * Morning Show (Live, 2020). With no title the uri alone is used, and a null item leaves the
     * text empty. The result is then formatted into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Parentheses are added only when at least one of the three parts is present;
                // otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // Shareable items append their uri after a space, but only on the titled path; the
                // untitled path already uses the uri.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Each tick flips the visibility of currentTimeView. Blinking starts when this playlist is
     * paused. Since a stop can land on the invisible phase, every place that stops the blinker
     * also sets the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lower-cases the activity type, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored. Any other tapped row
     * is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // playlist shown by this activity
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    // UI components
    private SeekBar seekBar;
    /**
     * Views looked up lazily by setCurrentTimeText and setTrackTitle. onStop clears
     * trackTitleView, and playTrack clears it so that refreshPlaybackUi reloads the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Looked up in onCreate, and again in updatePlayButtons if still null.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Each item's id is the track index and its group is the action; onContextItemSelected decodes
     * both. Nothing is added for an invalid index. A null item gets a generic header and no track
     * info entry, but still gets the ringtone, sound and share entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (!(playlist == null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, as reported by hasPhone.
            if (ringtoneAllowed) {
                if (hasPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group and index are stored first because both the rationale dialog and
     * onRequestPermissionsResult resume later from these fields. The group also serves as the
     * permission request code, so onRequestPermissionsResult can map the answer back to a ringtone
     * type.
     */
    private void setMediaWithPermission(int mediaType, int index) {
        permissionRequestCode = mediaType;
        permissionRequestType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale is shown when the system asks for one, after an earlier refusal.
                // OK then requests the permission; Cancel, back or a touch outside the dialog
                // clears the pending request.
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission to write media
                                ActivityCompat.requestPermissions(Radio249353.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mediaType);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending
            // request is cleared. Other group values do nothing here.
            switch (mediaType) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing maxAgeMillis as the MAX_AGE_MILLISECS
     * extra. onCreate passes 0 while track info is shown, and 86400000 (24 × 60 × 60 × 1000, one
     * day) otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_LOAD, null, Radio249353.this,
                Radio249353_PlaylistManager.class);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Used with stream data only; the null tags make artist, album and year empty.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        showTrackInfo(item, info, null);
    }

    /**
     * Clears the request and fills the track info fields from the item and the stream data, or a
     * file's tags, then shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
        // The request is forgotten on the calling thread, before any UI work. Every dialog change
        // happens in the Runnable posted to the main thread.
        access$5200(this);
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // dismiss progress bar
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, so the empty instance passed
                    // when a live stream skips its lookup gives the plain title and no status
                    // block.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Station X and song title Track Y give Station X, a
                        // blank line, then Track Y. An empty song title leaves only Station X.
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        // Any nonzero status is shown as online. The listener counts, the peak,
                        // the maximum and the bitrate follow, each on its own line.
                        shoutcast =
                                ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags. Without tags they are
                    // blanked, so onPrepareDialog hides their rows.
                    trackArtist = tags != null ? tags.artist : "";
                    trackAlbum = tags != null ? tags.album : "";
                    trackYear = tags != null ? tags.year : "";
                    trackDescription = item.description;

                    // show track info dialog
                    access$5000(Radio249353.this);
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the request that has finished: its task and its item.
     */
    static void access$5200(Radio249353 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /**
     * A new track's info is shown scrolled to the top.
     */
    static void access$5000(Radio249353 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Nothing is left to prepare before the info dialog is shown; the step is named for the
     * track-info helpers.
     */
    static void access$5400(Radio249353 owner) {
    }

    /**
     * Updates both the activity's playlist and the service's, which may be separate objects. It
     * then stores the mode name under PLAYLIST_MODE, so getPlaylistMode reads it back on the next
     * build; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // update both our playlist and the service's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the shuffle indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than a field write, and the mode
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The item id carries the track index and the group carries the action. Every group handled
     * here returns true, unknown groups go to the base class, and an id of -1 goes straight to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                groupSwitch:
                switch (groupId) {
                    // Setting a sound takes two steps. First comes system write-settings access,
                    // through requestWriteSettings and onActivityResult; then the storage
                    // permission is checked inside setMediaWithPermission.
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setMediaWithPermission(MENU_GROUP_RINGTONE, index);
                                return true;
                            } else {
                                requestWriteSettings(MENU_GROUP_RINGTONE, index);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setMediaWithPermission(MENU_GROUP_NOTIFICATION, index);
                                return true;
                            } else {
                                requestWriteSettings(MENU_GROUP_NOTIFICATION, index);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setMediaWithPermission(MENU_GROUP_ALARM, index);
                                return true;
                            } else {
                                requestWriteSettings(MENU_GROUP_ALARM, index);
                                return true;
                            }
                        }
                        break;
                    // The share text comes from buildNowPlayingText. A missing playlist or item
                    // shows a toast and nothing is sent.
                    case MENU_GROUP_SHARE:
                        if (shareAllowed) {
                            Intent msg = null;
                            if (playlist != null) {
                                AudioItem target = playlist.getItem(index);
                                if (target != null) {
                                    String nowPlayingText = buildNowPlayingText(target);
                                    String text = nowPlayingText;
                                    if (text.length() == 0) {
                                        String stationName = AppUtils.getAppName(this, appNameResId);
                                        text = getString(R.string.listening_to, stationName);
                                    }
                                    msg = new Intent(Intent.ACTION_SEND);
                                    msg.setType("text/plain");
                                    msg.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (msg != null) {
                                startActivity(msg);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads the item and then plays it. A PLAY intent for AudioService
                            // is wrapped in a PendingIntent and handed to the cache service as its
                            // autoplay intent. Live streams and items that are not downloadable
                            // are skipped.
                            case MENU_GROUP_CACHE_PLAY:
                                if (playlist != null) {
                                    final AudioItem target = playlist.getItem(index);
                                    if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator. PendingIntents whose intents differ only in
                                        // extras would otherwise be matched as the same one, and
                                        // the track index would be lost.
                                        int taskId1 = IdGenerator.next();
                                        final Playlist playlist = Radio249353.this.playlist;
                                        final String title = target.title;
                                        Intent intent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            intent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        intent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio249353_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.PelriTix.extra.TITLE", title);
                                        }
                                        // A PendingIntent for the manager's load intent travels
                                        // inside the play intent under PLAYLIST_LOAD_INTENT.
                                        Intent loadIntent = Radio249353_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        intent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent startService = PendingIntent.getService(this, taskId1, intent, 0);
                                        if (startService != null) {
                                            if (cacheService != null) {
                                                cacheService.download(target.uri, false, true, startService);
                                                break;
                                            }
                                            // cache service is not bound to activity, let the service handle the download
                                            Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", target.uri);
                                            cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", startService);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Queues the download without playing it; the fallback intent for an
                            // unbound service sends AUTOPLAY false.
                            case MENU_GROUP_CACHE_QUEUE:
                                if (playlist != null) {
                                    final AudioItem target = playlist.getItem(index);
                                    if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(target.uri);
                                            return true;
                                        }
                                        // cache service is not bound to activity, let the service handle the download
                                        Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", target.uri);
                                        cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Cancelling needs the bound cache service; this case has no intent
                            // fallback.
                            case MENU_GROUP_CACHE_CANCEL:
                                if (playlist != null && cacheService != null) {
                                    AudioItem target = playlist.getItem(index);
                                    if (target != null) {
                                        cacheService.cancelDownload(target.uri);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Both groups start the track the same way, through playTrack.
                            case MENU_GROUP_PLAY:
                            case MENU_GROUP_PLAY_FROM_START:
                                playTrack(index);
                                break;
                            // Pause, stop and progress reset act on the service only when it plays
                            // this playlist and the row is its current index. A menu opened on any
                            // other row leaves playback alone.
                            case MENU_GROUP_PAUSE:
                                if (audioService != null && playlist != null) {
                                    // pause only if the item is in the list being played
                                    Playlist servicePlaylist = audioService.getPlaylist();
                                    boolean isExpected = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                                    if (isExpected) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        Intent cmdIntent = new Intent(audioService.getPauseAction(), null,
                                                Radio249353.this, audioService.getClass());
                                        startService(cmdIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            case MENU_GROUP_STOP:
                                if (audioService != null && playlist != null) {
                                    // stop only if the item is in the list being played
                                    Playlist servicePlaylist = audioService.getPlaylist();
                                    boolean isExpected = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                                    if (isExpected) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        Intent cmdIntent = new Intent(audioService.getStopAction(), null,
                                                Radio249353.this, audioService.getClass());
                                        startService(cmdIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // For the current track, the service position is reset and the cached
                            // progress set to zero. For any other row only the cached progress is
                            // zeroed, which needs the bound cache service. The list is then
                            // redrawn so the row shows the change.
                            case MENU_GROUP_RESET_PROGRESS:
                                if (audioService != null && playlist != null) {
                                    boolean isSelected = false;
                                    Playlist servicePlaylist = audioService.getPlaylist();
                                    boolean isExpected = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                                    if (isExpected) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPosition();
                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(index), 0);
                                        }
                                        isSelected = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(index), 0);
                                        isSelected = true;
                                    }
                                    if (isSelected) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            case MENU_GROUP_CACHE_DELETE:
                                if (playlist != null) {
                                    final AudioItem target = playlist.getItem(index);
                                    if (target != null) {
                                        if (cacheService != null) {
                                            cacheService.delete(target.uri);
                                            return true;
                                        }
                                        // cache service is not bound to activity, let the service handle the delete
                                        Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", target.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Cases that break out of the inner switch land here and count as handled.
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                final AudioItem playlistItem = playlist.getItem(index);
                if (playlistItem != null) {
                    playlistItem.type.isLiveStream();
                    pendingItem = playlistItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives in
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // when permission request is answered
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups passed by setMediaWithPermission, and the
        // stored track index picks the item. The pending request is cleared for every code,
        // whether granted or not.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws; the
     * callers here pass only the three types.
     */
    private String describeRingtoneType(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and for the ringtone type a phone radio exists. Each failure shows its
     * own toast. SetRingtoneService does the actual work, given the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromItem(int index, final int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        service.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist index is set before the adapter lookup, so the selection moves even when
     * nothing plays. Playback needs both an adapter item at that index and a connected service.
     * The whole playlist is handed over before the play intent carries the index.
     */
    private void playTrack(int playId) {
        int index = playId;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio249353.this, audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes refreshPlaybackUi reload the title from the service,
            // since it sets the title only when that view is null.
            trackTitleView = null;
            // If the connection is not up, the same play intent is used to bind, and the UI
            // refresh then happens in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id. Play, pause
     * and stop do nothing until the service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio249353.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio249353.this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio249353.this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // When the service is not playing this list, previous and next only move the local
                // selection and redraw the list; otherwise they go to the service. The else branch
                // can use audioService unchecked because isPlayingPlaylist is true only when a
                // service exists.
                if (!isPlayingPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio249353.this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.next) {
                if (!isPlayingPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio249353.this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as
                // shuffled.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * shareVisible decides whether the share item is pinned as an action button or removed. The
     * refresh item exists only when needRefresh is set, which happens for expandable playlists;
     * refreshPending replays a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // always show the item as an action button
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide share button
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean canAddOtherItems = false;
        return super.onCreateOptionsMenu(inflater, menu, canAddOtherItems);
    }

    /**
     * Items this switch handles return true. The rest go on to the base class, including the two
     * shuffle choices, which apply the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Playback state is saved first because expanding replaces the playlist, and
            // bindPlaylistList scrolls back to the saved row.
            case R.id.refresh:
                // save current state now for when playlist is reloaded
                savePlaybackState();
                // start an expanding operation
                loadExpandedPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio249353.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text, unless it is the no-track string,
            // plus the current uri when shareable. Without a service track, the playlist's current
            // item is used; failing both, the station name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // there's an audio service connected and there's a track to show
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        String nowPlayingText = getString(R.string.listening_to, title);
                        text = nowPlayingText;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    // no audio service connected, use selected item from current list
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String stationName = AppUtils.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(msg);
                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and
     * saved state is read before the playlist decision, which depends on showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean savedShowingTrackInfo = false;

        setToolbarTitle(R.string.Radio249353_activity_title);

        // The stub is replaced by the radio controls layout, and setInflatedId(View.NO_ID) leaves
        // the inflated root without an id.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // inflate music controls view
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        // Declares that the RecyclerView's own size does not change with adapter contents, so it
        // need not re-measure itself on item changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // Restores the track info fields, the status text and the refresh flags. A saved
        // pendingItem means a lookup was in progress, which also counts as showing track info.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);
            // a pending item means track info was being retrieved
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_PENDING_ITEM);
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_KEY_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_KEY_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_KEY_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_KEY_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_KEY_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(STATE_KEY_ACTION_PENDING);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto play if there's no saved state and it's not from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no second request is sent and only the
        // playlist flags are set.
        if (!Radio249353_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable tells whether the playlist is expandable. Expandable playlists are
            // loaded from the saved file; the others are built directly from the resource arrays
            // here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249353_track_types, R.array.Radio249353_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 0 is passed while track info was showing or pending; otherwise
                // 86400000 ms, one day, is passed.
                boolean checkImmediately = showingTrackInfo || savedShowingTrackInfo;
                long expiryMilliSecs = checkImmediately ? 0L : 86400000L;
                loadPlaylist(expiryMilliSecs);
            } else {
                // playlist built directly from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Path, modes and owner class name must match loadExpandedPlaylist so both builds
                // describe the same playlist.
                builder.path = "Radio249353/radio_playlist_596408_412595_249353";
                // fromResources receives the four parallel resource arrays, and the built playlist
                // is bound to the list at once, with no round trip to the manager.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio249353_track_files,
                        R.array.Radio249353_track_titles, R.array.Radio249353_track_descriptions,
                        R.array.Radio249353_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                Playlist playlist = resourceBuilder.build();
                Radio249353.this.playlist = playlist;

                bindPlaylistList();
            }
        } else {
            // On a fresh start the flags are computed here; after a restore the saved values are
            // kept. A running expansion also restarts the spinner.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249353_track_types, R.array.Radio249353_track_files);
            }
            if (Radio249353_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display dispDefault = wm.getDefaultDisplay();
        if (dispDefault != null) {
            displayRotation = dispDefault.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    // currently visible track info dialog contents
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * showingTrackInfo is true from showTrackInfo until the dialog's OK or cancel, and
     * onPrepareDialog fills the views only while it is set. trackInfoScrollY is the description
     * scroll offset, saved in onSaveInstanceState and applied again after layout.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    // requested track info
    AudioItem pendingItem;
    /**
     * pendingTask is the running lookup, cancelled by the progress dialog's cancel and in
     * onDestroy. A live stream whose uri equals lastBadHtml skips the network lookup; volatile
     * makes a write from any thread visible to these reads.
     */
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog drops the cached dialog,
     * while onPrepareDialog runs on every showDialog. trackInfoView is kept so that
     * onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio249353.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio249353.this)
                        .setTitle(R.string.audio_context_menu_track_info)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio249353.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request gets a new one. With no task running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each row's heading, divider line and text are shown or hidden together, and a
                // null or empty value hides the row. An empty title shows
                // R.string.track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    // set contents of dialog
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String value = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                        titleView.setText(value);
                    }
                    View descriptionHeading, descriptionLine;

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Only the description path reapplies the scroll offset, posted so
                            // that it runs after the dialog is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // restore the scroll position once the dialog has been laid out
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is copied to a final local because the callbacks below outlive this
                // call; pendingItem is cleared when the request finishes.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // A live stream skips the lookup when hasNewHtml is false and shows the item
                    // with empty stream info. Otherwise it gets a StreamInfoTask2, whose listener
                    // receives the result.
                    if (requestedItem.type.isLiveStream()) {
                        if (hasNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio249353TrackListener(this, requestedItem));
                            pendingTask = task;
                            task.execute(requestedItem.uri);
                        } else {
                            showTrackInfo(requestedItem, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingItem = requestedItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(requestedItem, null, result);
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder music and
                    // uri a.mp3 open music/a.mp3, while a null or empty folder opens a.mp3.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String uri = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String file = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(getAssets().openFd(file));
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the request is dropped and the
                            // progress dialog gives way to the item's title and description.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio249353NoInfoRunnable(this, requestedItem));
                            }
                        }
                    } else {
                        // Other items are read from their uri by StreamInfoTask, which answers
                        // through the same tag callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(requestedItem.uri);
                    }

                } else if (mainHandler != null) {
                    // With nothing requested, the progress dialog is closed with a toast; posting
                    // lets the current showDialog finish first.
                    mainHandler.post(new Radio249353ErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each receiver is registered only if onStop has cleared it, so repeated starts never register
     * twice. The closing refresh covers a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service to keep audio alive
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The binding intent uses the START action with player type 3, the value the other
            // intents here send to the service.
            Intent i = new Intent("com.PelriTix.audio.action.START", null, Radio249353.this, AudioService.class);
            i.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // set up filter for audio service broadcasts
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_BROADCAST_PREFIX + ".STATE_CHANGED");
            filter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + ".POSITION_CHANGED");
            filter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + ".TRACK_CHANGED");
            filter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // set up filter for set ringtone broadcasts
            IntentFilter filter = new IntentFilter(SET_RINGTONE_BROADCAST_PREFIX + ".RINGTONE_SET");
            filter.addAction(SET_RINGTONE_BROADCAST_PREFIX + ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu is not built yet,
     * refreshPending tells onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // no menu item yet; start once the options menu is created
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the action view if present and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * refreshItem is set by onCreateOptionsMenu when needRefresh is true; refreshPending and
     * needRefresh are both saved across restarts.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;

    /**
     * Acts only when the service plays this playlist. With a current track it sets the title if
     * the title view was cleared, shows the position and, while playing, restarts the one-second
     * updater. The play or pause button then follows the playing state.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
                if (audioService.hasCurrentTrack()) {
                    // current track is set so show play position
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing the pending tick first keeps a single chain of ticks when
                            // this is called repeatedly.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // show the play or pause button
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list),
     * with the playlist's playback state name and current index. bindPlaylistList scrolls back to
     * this row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int saveListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveListIndex == RecyclerView.NO_POSITION) {
                saveListIndex = 0;
            }

            // save state to restore when coming back
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, saveListIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is saved only when expandable and when the manager is not already saving or
     * expanding. Then the sync task is cancelled, the service unbound and the receivers
     * unregistered. Finally the blinking and the updater stop, with the time view left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save playlist for next startup
        if (playlistExpandable) {
            if (!Radio249353_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // clean up components
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even while binding is still in progress, because bindService has
        // already registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        // Stops the spinner view while the activity is hidden; needRefresh stays set.
        stopRefreshAnimation();
    }

    /**
     * Saves the list position on every pause and clears configChanging, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * On return from the background, an expandable playlist follows the manager's last status.
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
     * leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus savedStatus = Radio249353_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again instead.
     * When allowed, the stored request continues with the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setMediaWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a playlist with the same path, modes and owner as onCreate and hands it to the
     * manager through its static holder. The intent carries the four resource array ids and asks
     * for a save after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void loadExpandedPlaylist() {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(),
                Radio249353_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio249353/radio_playlist_596408_412595_249353";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Radio249353_PlaylistManager.setCurrentPlaylist(playlist);

        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249353_track_files);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249353_track_titles);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249353_track_descriptions);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249353_track_types);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * A color of -1 means taking the toolbar theme's primary color; with no theme, iconColor keeps
     * its current value. The chosen color tints the play, pause and stop icons and colors the
     * title and time texts.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // see if there's a color theme
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        iconTint = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then on OK opens the system screen for this app's write-settings
     * access. The answer returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int mediaType, int index) {
        permissionRequestCode = mediaType;
        permissionRequestType = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ask the system to allow writing settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.PelriTix"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    private boolean configChanging;

    /**
     * Set while the system keeps objects across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when non-null, so onCreate reads null when no lookup was
     * running. The scroll offset is captured only while the dialog shows; otherwise it is not
     * written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_PENDING_ITEM, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_KEY_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_KEY_INFO_TITLE, trackTitle);
        outState.putString(STATE_KEY_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_KEY_INFO_ARTIST, trackArtist);
        outState.putString(STATE_KEY_INFO_YEAR, trackYear);
        outState.putString(STATE_KEY_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_KEY_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_KEY_ACTION_PENDING, refreshPending);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Cancels a running track-info lookup, then drops the request and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml. Example: a live stream whose uri
     * is in lastBadHtml shows its title without a lookup, while any other stream is fetched.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service returns for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The playlist is handed over through the manager's static holder before the save intent is
     * sent. The manager answers with PLAYLIST_SAVED or an ERROR_SAVING status.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_MANAGER_SAVE, null, Radio249353.this, Radio249353_PlaylistManager.class);
        saveIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio249353_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the saved row (0 if none) and runs any pending auto play.
     */
    private void bindPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        // create or update playlist adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio249353));

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = 0;

            // restore position in list
            index = settings.getInt(KEY_LIST_INDEX, index);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto play starts only when the service is stopped, or is paused on another playlist.
        // autoPlayTrack is consumed even when nothing starts. With no service yet, both markers
        // stay for onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean resumePlay = (audioService.isStopped())
                            || audioService.isPaused() && !isPlayingPlaylist;
                    if (resumePlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else if (autoPlayPending) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean resumePlay = (audioService.isStopped())
                            || audioService.isPaused() && !isPlayingPlaylist;
                    if (resumePlay) {
                        playTrack(0);
                    }

                } else {
                    // nothing pending
                    return;
                }
                autoPlayPending = false;

            }
        }
    }

    /**
     * A stored mode name takes precedence; without one the activity's playlist, then the service,
     * then SEQUENTIAL decide. The stored name must match a ShuffleMode constant, since valueOf
     * throws IllegalArgumentException for any other.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getAudioPreferences();
        String storedMode = settings != null ? settings.getString(KEY_PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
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

    /**
     * @return True if an audio service exists and is playing the same playlist
     * as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Merges the playback position and state of the service's playlist into the given
     * playlist and hands it to the audio service.
     */
    private void mergeServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Index and state are remapped unless oldPlaylist.matches(this.playlist). A
                // playlist that is not the same playlist returns without handing anything to the
                // service.
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // if old index isn't set or isn't the same track
                    // then look up the index of the current track in the new list
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the index needs no remapping.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows. Example: when the service plays a different playlist, play stays visible
     * here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                // hide play button
                playButton.setVisibility(View.GONE);
            } else {
                // show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                // show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            // couldn't get telephony manager
            return true;
        }
        return false;
    }

    /**
     * Null or empty text shows nothing.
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
     * A swatch color of -1 leaves the controls background unchanged. statusColor goes to
     * applyThemeColors, where -1 means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's entries with the playlist on a worker thread. Downloaded
     * flags are checked against files on disk and the cache setting, and play states against the
     * service. The activity field must be set before execute, and onPostExecute redraws the list
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249353 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // hasPlaylist tells whether the service plays this playlist. When it does not,
                    // the comparison item is the empty item, which marks no row as current.
                    boolean hasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // either the current item or an empty item used for comparisons
                    AudioItem current = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // synchronize item's cache status with its file and the playback status
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays downloaded only when caching is
                                    // enabled and its file exists. Example: with caching turned
                                    // off, the flag is cleared even though the file is still on
                                    // disk.
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries are queued again in the
                                // service; live streams and items that are not downloadable are
                                // skipped.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!hasPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item has outlived its playback and becomes STOPPED.
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves the
                            // entry as it is.
                            if (hasPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(key, playState);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // no audio service, just sync with stored statuses
                    int max = activity.playlist.size();
                    // Without a service, only the downloaded flags are reconciled and the play
                    // states stay as stored.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter can be notified directly.
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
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

    /**
     * Handles the manager's local broadcasts. A loaded playlist replaces the current one, a
     * missing saved file starts an expansion, an expanded playlist replaces the current one and
     * stops the spinner, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED").equals(action)) {
                // Decided before the playlist field is replaced. The new playlist goes to the
                // service if the service has no playlist or holds the old version of this one;
                // with no service the flag stays false.
                boolean playMinimalPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        playMinimalPlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                // get the loaded playlist
                Playlist savedPlaylist = Radio249353_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    // The loaded copy starts with repeat OFF and the stored shuffle mode. It takes
                    // the service's position through mergeServicePlaylist, then is bound to the
                    // list and saved back.
                    Radio249353.this.playlist = savedPlaylist;
                    Radio249353.this.playlist.repeatMode = repeatMode;
                    Radio249353.this.playlist.shuffleMode = shuffleMode;
                    // merge current service status into incoming version of same playlist
                    mergeServicePlaylist(Radio249353.this.playlist);
                    bindPlaylistList();
                    savePlaylist();
                    if (playMinimalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Blinking resumes when the service is paused on this playlist, as in
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start(); // start blinking
                                }
                            }
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED").equals(action)) {
                // playlist doesn't exist so expand it
                loadExpandedPlaylist();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED").equals(action)) {
                boolean playMinimalPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        playMinimalPlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio249353_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio249353.this.playlist = expandedPlaylist;
                    Radio249353.this.playlist.repeatMode = repeatMode;
                    Radio249353.this.playlist.shuffleMode = shuffleMode;
                    // merge current service status into incoming version of same playlist
                    mergeServicePlaylist(Radio249353.this.playlist);
                    bindPlaylistList();
                    if (playMinimalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                stopRefreshAnimation();
            } else if (!(PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED").equals(action)
                    && (PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR").equals(action)) {
                // PLAYLIST_SAVED needs no action. ERROR carries a PlaylistStatus name that valueOf
                // must match, and only an expansion error changes the UI.
                String errorCodeString = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (errorCodeString != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeString);
                    switch (errorCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
            if (!(SET_RINGTONE_BROADCAST_PREFIX + ".RINGTONE_SET").equals(action)) {
                (SET_RINGTONE_BROADCAST_PREFIX + ".ERROR").equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from the audio service are ignored unless it plays this activity's
            // playlist.
            if (!isPlayingPlaylist()) {
                // ignore unless we're playing this list
                return;
            }

            if ((AUDIO_SERVICE_BROADCAST_PREFIX + ".STATE_CHANGED").equals(action)) {
                String stateString = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, because a null or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seekbar is looked up only here. Once found, the updater and the
                        // position broadcasts use it too.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        // stop blinking progress textView
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, unless the title already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text and the pause button, and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // show pause button
                        updatePlayButtons(true);

                        // stop blinking progress textView
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi restarts the one-second updater for the new playing state.
                    case Playing:
                        refreshPlaybackUi();

                        // show pause button
                        updatePlayButtons(true);

                        // stop blinking progress textView
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the position stays on screen but blinks.
                    case Paused:
                        // show play button
                        updatePlayButtons(false);

                        // start blinking progress textView
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ((AUDIO_SERVICE_BROADCAST_PREFIX + ".POSITION_CHANGED").equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ((AUDIO_SERVICE_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and a title
                // is shown, the text is cleared instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!(AUDIO_SERVICE_BROADCAST_PREFIX + ".TRACK_CHANGED").equals(action)
                    && (AUDIO_SERVICE_BROADCAST_PREFIX + ".ERROR").equals(action)) {
                // TRACK_CHANGED needs nothing here. An ERROR shows its message in the title line
                // when one is present.
                String message = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (message != null) {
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

}
