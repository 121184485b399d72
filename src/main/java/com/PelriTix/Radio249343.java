/*
 * Drives a radio-style audio screen: it lists a playlist in a RecyclerView with play, pause and
 * stop controls, and forwards user actions to a bound AudioService as intents. The playlist is
 * built either from bundled resource arrays or by Radio249343_PlaylistManager, which the activity
 * asks to load, expand or save and whose results come back as local broadcasts. The activity and
 * the service can hold separate Playlist objects, so service connection, load results and shuffle
 * or repeat changes reconcile the two. Pending autoplay requests wait until both a playlist and
 * the service exist. Service broadcasts drive the title, time text, blinking paused display and
 * button visibility, while context menu actions set sounds through a write-settings then storage
 * permission chain, share tracks, drive the cache and fetch track info into managed dialogs 3
 * (progress) and 2 (details).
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
 * Serves as its own View.OnClickListener for the play, pause and stop buttons wired in onCreate.
 * It is also the TrackClickListener and TrackMenuListener that refreshList passes to the
 * PlaylistAdapter it creates, so row taps arrive in onItemClick and row context menus are built by
 * onCreateTrackMenu.
 */
public class Radio249343 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one ActivityHelper instance answers isParentReachable for every instance of this
     * activity, including instances recreated after a configuration change.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Activity state
    private boolean retained;

    // Toolbar theming
    private int toolbarColor;
    /**
     * Starts at 0xffffffff, which as an int is -1 and acts as the not-yet-resolved marker tested
     * in onCreate. After that it holds the result of AppUtils.getAppNameResId, which both share
     * handlers pass to AppUtils.getAppName when they need fallback share text.
     */
    int appNameResId = 0xffffffff;
    private int toolbarColorResult = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    // UI elements
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved under StatusText, and the stop and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    // Playlist list and refresh action
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is created; saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays must go through the
     * playlist manager. It gates the load in onCreate, the reload in onRestart and the save in
     * onStop, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * The activity's own playlist. After onServiceConnected adopts the service's copy it can be
     * the very object the service plays, otherwise it is a separate instance, which is why the
     * mode setters write to both. It stays null until onCreate builds it from resources or a
     * manager broadcast delivers one.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks, menu picks and broadcasts can
     * arrive before binding completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. Several context menu actions fall back to starting
     * AudioCacheService with an explicit intent when this is still null.
     */
    private AudioCacheService audioCacheService;

    // Blinks the time display while paused
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper;
     * showTrackInfo and the asset-error path in onPrepareDialog post through it so that dialog
     * work runs there.
     */
    private final Handler handler = new Handler();

    // Start playback when service is bound
    private int autoPlayTrack = -1;
    /**
     * A value of 0 or more in autoPlayTrack asks for that track and wins; otherwise
     * startPlaybackPending asks for track 0. onServiceConnected needs a playlist and refreshList
     * needs the service, so whichever of the two becomes available last is the one that consumes
     * the request.
     */
    private boolean startPlaybackPending;

    // Display rotation at creation time
    private int rotation = -1;

    // Track info
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. onPrepareDialog for dialog 3 starts a task for it,
     * and it is saved as GettingTrackInfo so onCreate can tell a fetch was in flight and pass a
     * max age of 0 to the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared with a live stream's uri in onPrepareDialog; a match skips the network fetch and
     * shows empty station info. Saved and restored under LastBad7Html, and volatile so a write on
     * one thread is seen by others without locking.
     */
    volatile String lastBadHtml;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset, each only while it is non-null.
     */
    private View trackInfoView;

    // BroadcastReceivers
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, and local broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheBound;
    private PlaylistLoader cacheUi;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast behind it.
     */
    private Toast toast = null;

    // Permissions
    private int pendingPermissionType = -1;        // Pending permission request to handle
    /**
     * Both values are -1 when no request is waiting. The type is 1, 2 or 3 for ringtone,
     * notification or alarm sound, and it doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map the code back to a RingtoneManager type.
     */
    private int pendingPermissionTrack = -1;    // Track index for pending permission request
    /**
     * These flags are only read in this class. With the values set here, onCreateTrackMenu adds
     * share and track info entries but no ringtone, notification or alarm entries, and
     * onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private CacheSyncTask syncTask;
    /**
     * bindService is issued when serviceBinding becomes true, before the connection callback sets
     * serviceBound. onStop unbinds when either flag is set, so a bind that has not connected yet
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;

    // Tasks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time text between visible and invisible, so repeated runs make it
            // flash. Because a stop can land on the invisible phase, the receiver's Stopped,
            // Playing and Preparing branches set the view back to VISIBLE after stopping the
            // timer.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service's position once per run and writes it to the seek bar, when one
            // has been looked up, and to the time text.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service reports none, so the clock shows 0:00
                    // instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing, so the loop ends by itself on pause or stop and updatePlaybackUi
                    // restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; the later null checks cover the case where get returns nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, then starts the blink if this activity's
            // playlist is the one the service holds and it is paused.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Sync the activity's playlist with the one held by the service
            if (playlist != null && audioService != null) {
                Playlist musicServicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's, with
                // autostart turned off, so the service knows the list before any play request
                // arrives.
                if (musicServicePlaylist == null || musicServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(musicServicePlaylist)) {
                    playlist = musicServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(musicServicePlaylist);
                    }
                }
                // Trace: launched with AutoPlayTrack 3, playTrackAt(3) runs here and both requests
                // are cleared. With no track given but startPlaybackPending true, track 0 starts
                // only if the service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service reference for the download, delete and progress actions,
            // then names its current file and asks it to preload the file named after this
            // activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio249343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheUi = null;
        }
    };

    /**
     * The mode goes on both the activity's playlist and the service's, which may be different
     * instances. It is stored as "PLAYLIST_MODE" in the shared "com.PelriTix.AudioActivity"
     * preferences, and commit writes synchronously. A null or empty message shows no toast, which
     * the menu handlers rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist musicServicePlaylist = null;
        if (audioService != null) {
            musicServicePlaylist = audioService.getPlaylist();
        }
        if (musicServicePlaylist != null) {
            musicServicePlaylist.shuffleMode = shuffleMode;
        }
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

    /**
     * Works like setShuffleMode, except the service gets the mode through setRepeatMode rather
     * than a field write. The mode name goes under REPEAT_MODE in the same preferences file, but
     * the load and expand handlers in PlaylistManagerReceiver set loaded playlists to
     * RepeatMode.OFF rather than reading it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    /**
     * Both buttons share one listener that tells them apart by the which argument. Dismissing with
     * back goes to onCancel instead, so callers pass both listeners to clear their pending state
     * on every exit path.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and the
     * toast shown again.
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
     * -1 means no explicit color: the toolbar theme's primary color is used. If
     * the theme attribute does not resolve, toolbarColorResult keeps its previous value, which
     * starts as 0xDFFFFFFF. Only toolbarColorResult is applied to the controls.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, theme);
                int invColor = ThemeUtils.getPrimaryColor(themed);
                color = invColor;
                toolbarColorResult = invColor;
            }
        } else {
            toolbarColorResult = color;
        }

        // toolbarTextColor starts as the control color and, when the toolbar theme resolves,
        // becomes ThemeUtils.getTextColor for that color in the themed context.
        toolbarTextColor = toolbarColorResult;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            toolbarTextColor = ThemeUtils.getTextColor(themed, toolbarColorResult);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorResult, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorResult, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorResult);
        }
        final TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(toolbarColorResult);
        }
        final ImageView imageView2 = (ImageView) findViewById(R.id.stop);
        if (imageView2 != null) {
            imageView2.setColorFilter(toolbarColorResult, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First half of the sound-setting chain: the type and track are recorded as pending, then the
     * storage permission is checked. When it is already granted the sound is set at once;
     * otherwise the action resumes in onRequestPermissionsResult, or is dropped if the user
     * declines the explanation dialog.
     */
    private void requestStoragePermissionAndSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Trace: type 2 for track 5 with storage not granted and a rationale due shows the dialog;
        // OK requests the permission with request code 2, and a grant later reaches
        // startSetRingtoneService(5, TYPE_NOTIFICATION).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Radio249343.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns without clearing the pending fields, because onRequestPermissionsResult
            // still needs the track index when the user answers.
            return;
        }
        // Permission already granted, just perform requested action
        switch (type) {
            case 1:
                startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks conditions in order and toasts the first failure: external storage mounted, a
     * playlist present, a valid index with an item, then the item not being a live stream. Only
     * then is SetRingtoneService started with the item, the playlist folder and the sound type;
     * its results are broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver listens for.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams cannot become a sound; the message names the kind of sound
                        // through getSoundTypeName.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, since onStop does not clear it; if the layout lacks
     * time_current the text is dropped without error.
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
     * Moves the activity playlist's cursor, hands the playlist to the service and starts the
     * service's play action with the index. recyclerView must already exist, and nothing happens
     * when the adapter has no item at that index or the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi look it up again
                // and write the service's now-playing text, since that method only sets the title
                // while the view is null.
                trackTitleView = null;
                // The play intent doubles as the bind intent when no connection exists, so
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed straight
                // away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup so the text survives into the saved state even
     * when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have a name; any other value throws
     * IllegalArgumentException. Callers in this class pass only those three constants.
     */
    private String getSoundTypeName(int type) {
        final int id;
        switch (type) {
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

    /**
     * Lowercases the activity type and appends a suffix: "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEvent() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist through the manager: an expander is configured with the playlist path,
     * automatic expansion, the stored shuffle mode and repeat OFF, and built here. The outcome
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both handlers hide the refresh
     * progress shown at the end of this method.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.PelriTix.Radio249343.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio249343_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249343/radio_playlist_596408_412595_249343";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();

        // The built playlist is published through the manager's static setter before the EXPAND
        // intent is started, so it is in place when the intent is handled.
        Radio249343_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249343_track_files);
        expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249343_track_titles);
        expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249343_track_descriptions);
        expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249343_track_types);
        expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249343_playlist.json");
        // The extras name the four resource arrays that describe the tracks, the JSON file the
        // manager stores the playlist in, and a request to save that file once expansion finishes.
        expandIntent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity as click and menu listener and the
     * row layout, or else swaps the current playlist into the existing adapter. It then restores
     * the saved scroll row and settles any pending autoplay request. It does nothing before
     * onCreate has set recyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249343);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences from getPreferences, separate from the
        // shared file behind getPrefs; savePlaybackState writes it in onPause and refresh and 0 is
        // used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Playback starts only if the service is stopped, or paused on another playlist; if the
        // service is busy with this playlist the request is dropped. When the service is not bound
        // yet both requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isPlayingMyPlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;

            } else if (startPlaybackPending) {
                boolean isPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isPlayingMyPlaylist) {
                        playTrackAt(0);
                    }
                }
            } else {
                // Neither request is pending, so the method ends without clearing any flag.
                return;
            }
            startPlaybackPending = false;

        }
    }

    /**
     * Names a preferences file shared by name, unlike the per-activity file from getPreferences;
     * it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE, then the activity
     * playlist's mode, then the service's, then SEQUENTIAL. setShuffleMode stores ShuffleMode
     * names, so valueOf maps them back; a stored name matching no constant would make valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
        }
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
     * Records the first fully visible row, the playlist's playback state name and its current
     * index in the per-activity preferences. NO_POSITION, reported when no row is fully visible,
     * is stored as 0, and nothing is stored before onCreate sets layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when the service's playlist is the same as this activity's by isSamePlaylist; it
     * does not look at playback state, and either side being null gives false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingMyPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingMyPlaylist;
    }

    /**
     * With false the play button shows and pause hides without consulting the service. With true
     * the buttons flip only if the service holds this playlist, since isPlayingThisPlaylist does
     * not check the playing state itself.
     */
    private void updatePlayPauseButtons(boolean updateVisibility) {
        boolean isPlaying = false;
        if (updateVisibility) {
            isPlaying = isPlayingThisPlaylist();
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
     * Below API 23 (Marshmallow) writing system settings needs no runtime grant, so true is
     * returned; from there on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks before opening the system write-settings screen. The pending fields are set first
     * because that screen returns through onActivityResult with code 50, which continues with
     * requestStoragePermissionAndSet for the same type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Explain first, then open the system settings screen if the user agrees
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry rather than the list of all apps.
                                intent.setData(Uri.parse("package:com.PelriTix"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a reported
     * PHONE_TYPE_NONE returns false, which blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the title with any artist, album and year in parentheses, appends the uri for
     * shareable items and wraps the result in listening_to. Trace: title Song, artist A, no album,
     * year 1999 gives "Song (A, 1999)"; if shareable it becomes "Song (A, 1999) " followed by the
     * uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String music = item.title;
            if (music != null && music.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    music += " (";
                    if (hasArtist) {
                        music += artist;
                        if (hasAlbum) {
                            music += ", " + album;
                        }
                        if (hasYear) {
                            music += ", " + year;
                        }
                    } else if (hasAlbum) {
                        music += album;
                        if (hasYear) {
                            music += ", " + year;
                        }
                    } else if (hasYear) {
                        music += year;
                    }
                    music += ")";
                }
                if (item.isShareable()) {
                    if (music.length() > 0) {
                        music += " ";
                    }
                    music += item.uri;
                }
                nowPlayingText = music;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before onCreateOptionsMenu has run there is no item to expand, so the request is remembered
     * in progressWhenReady and carried out when the menu is built.
     */
    private void showRefreshAction() {
        boolean progress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = progress;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not reopen progress that has
     * already finished.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds.
     * PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by
     * expanding from resources.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.PelriTix.Radio249343.PlaylistManager.action.LOAD",
                null, this, Radio249343_PlaylistManager.class);
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249343_playlist.json");
        loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * A null argument gives false, so a live stream without a uri goes straight to the empty-info
     * path in onPrepareDialog.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Does nothing unless the service holds this playlist. Otherwise it sets the time from the
     * service position, 0:00 for -1 or when there is no current track, and schedules
     * progressUpdater one second out while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrackItem = audioService.hasCurrentTrack();
            if (hasTrackItem) {
                // The title is written only when the cached view is null, which is the case after
                // playTrackAt, after onStop and on first use.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int curPos = audioService.getPosition();
                String timeText;
                if (curPos != -1) {
                    timeText = TimeFormatter.format(curPos);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Passing isPlaying means a paused or stopped service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * following the same handoff as expandPlaylist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.PelriTix.Radio249343.PlaylistManager.action.SAVE",
                null, this, Radio249343_PlaylistManager.class);
        saveIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249343_playlist.json");
        Radio249343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track selection
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service has a different playlist that the loaded one does not replace, the method
        // returns early and the service keeps its own. Otherwise the service's current track is
        // carried over, its playback state copied, and the loaded playlist handed to the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist musicServicePlaylist = audioService.getPlaylist();
            if (musicServicePlaylist != null) {
                Playlist.prepare();
                if (!musicServicePlaylist.matches(playlist)) {
                    if (!musicServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the loaded playlist
                    int index = musicServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // it is actually playing. Trace: index 4 but the playing item now sits at 6 in
                    // the loaded list, so indexOf finds 6; if the item compares unequal,
                    // indexOfUri matches by uri instead.
                    boolean itemMatches = index != -1
                            && AudioItem.areSame(musicServicePlaylist.getItem(index), audioService.getCurrentItem());
                    if (!itemMatches) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the loaded playlist's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whether or not the indexes were reconciled, so the loaded playlist reports
                // the state the service is actually in.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored; otherwise the
     * tapped row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the action as its group, which is how
     * onContextItemSelected gets both back. Rows whose index is not valid get no menu, and an item
     * that is null gets the generic title and no track info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            String music = item.title;
            menu.setHeaderTitle(music);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry additionally requires telephony, matching the check in
        // startSetRingtoneService.
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * retained is set here when the instance is kept for a configuration change and reset in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared static ActivityHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If the grant now holds and both
     * pending values are set, the chain moves on to the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control sends an intent to the service rather than calling it, except prev and next
     * when the service is not on this playlist, which move only the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play button resumes the playlist's current index, or index 0 with no
                    // playlist, and the service is given this activity's playlist first so the
                    // index refers to it.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Only while the service holds this playlist does prev go to the service;
                // otherwise the cursor moves locally and the list is redrawn so the highlighted
                // row follows it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist, or a null
                // mode, counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        Intent msgIntent = null;
        // onCreateTrackMenu stores the track position as the item id, so position is the row index
        // and the group id selects the action; -1 goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:    // Ringtone
                    if (!ringtoneAllowed) {
                        break;
                    }
                    // Trace for group 1 on API 23 or later without the write-settings grant: the
                    // settings screen opens, returns with code 50, and onActivityResult then runs
                    // requestStoragePermissionAndSet(1, position).
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:    // Notification sound
                    if (!notificationAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:    // Alarm sound
                    if (!alarmAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Share sends a text/plain ACTION_SEND with the track's listening text, falling
                // back to the app name only when that text is empty. The activity is started only
                // when an intent was built.
                case 4:    // Share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    String artistUrl = AppUtils.getAppName(Radio249343.this, appNameResId);
                                    shareText = getString(R.string.listening_to, artistUrl);
                                }
                                msgIntent = new Intent(Intent.ACTION_SEND);
                                msgIntent.setType("text/plain");
                                msgIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (msgIntent != null) {
                            startActivity(msgIntent);
                        }
                    }
                    break;
                // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                // pendingTrackItem; the result later replaces the progress dialog with dialog 2.
                case 6:    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and plays it when done. Only downloadable, non-live items
                // qualify. The play intent carries the index, player type, playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist file, and it is
                // wrapped in its own PendingIntent for the cache service to fire.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents with equal intents and equal codes are reused
                            // and would keep the extras of an earlier request.
                            int autoplayIntentId = IdGenerator.next();
                            Intent msgIntent2 = null;
                            PendingIntent autoplayIntent = null;

                            msgIntent2 = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                            msgIntent2.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
                            msgIntent2.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                msgIntent2.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist.id);
                            }
                            String managerPrefix = Radio249343_PlaylistManager.getActionPrefix();
                            msgIntent2.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                msgIntent2.putExtra("com.PelriTix.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio249343_PlaylistManager.createLoadIntent(this,
                                    "Radio249343_playlist.json");
                            final int flags = 0;
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent, flags);
                            msgIntent2.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            autoplayIntent = PendingIntent.getService(this, autoplayIntentId, msgIntent2, flags);

                            if (autoplayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY set and the PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent cacheDownloadIntent = new Intent(
                                            "com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    cacheDownloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    cacheDownloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheDownloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues the track for download without autoplay, under the same downloadable and
                // non-live conditions as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheDownloadIntent = new Intent(
                                        "com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                startService(cacheDownloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups start the selected track.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track, so picking these on another row does nothing.
                case 16:    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent outIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(outIntent);
                        }
                    }
                    break;
                case 17:    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent inIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(inIntent);
                        }
                    }
                    break;
                // For the current track of this playlist, the service position is reset and, if
                // bound, the cache progress set to 0. For any other row only the cache progress is
                // reset, which needs the bound cache service. The list redraws only when something
                // changed.
                case 18:    // Reset position
                    if (audioService != null && playlist != null) {
                        boolean result = false;
                        boolean isPlayingThisTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isPlayingThisTrack = true;
                        }
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            result = true;
                            if (audioCacheService != null) {
                                String cacheUri = playlist.getUri(position);
                                audioCacheService.updateProgress(cacheUri, 0);
                            }
                        } else {
                            // Reset selected track
                            if (audioCacheService != null) {
                                String cacheUri = playlist.getUri(position);
                                audioCacheService.updateProgress(cacheUri, 0);
                                result = true;
                            }
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track, directly when the cache service is bound
                // or through a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheDeleteIntent = new Intent("com.PelriTix.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                startService(cacheDeleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true, even when
                // its conditions stopped it from acting.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249343_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of taking a new one.
            controlsStub.setInflatedId(-1);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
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
        // The recycler view is assumed present in the layout; playTrackAt, onClick and the
        // receivers dereference it later without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;
        // appNameResId starts as 0xffffffff, which is -1 as an int, so on first creation this
        // resolves the theme's accent color.
        if (appNameResId == -1) {
            // Resolved once per instance; later recreations start from the field default again and
            // redo it.
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // Restores the track info dialog contents, the refresh flags and the status line saved by
        // onSaveInstanceState. A restored GettingTrackInfo item marks a fetch that was running
        // when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack in the launching intent selects a track to start once the service and
            // playlist are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Automatic playback of track 0 is requested only on a fresh start that did not come from
        // a notification, so recreation after rotation does not restart playback.
        startPlaybackPending = savedInstanceState == null &&
                !fromNotification;
        // When the manager is not already busy with this playlist, expandable playlists are loaded
        // from the saved file and others are built from resources at once. When it is busy, the
        // flags are recomputed on a fresh start and refresh progress is shown if an expansion is
        // running.
        if (!Radio249343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249343_track_types,
                    R.array.Radio249343_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long staleMillis = 0;
                // While track info is showing or being fetched the max age is 0 rather than 24
                // hours.
                if (!showingTrackInfo && !getTrackInfo) {
                    staleMillis = 86400000;    // 24 hours
                }
                loadPlaylistIfStale(staleMillis);
            } else {

                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249343/radio_playlist_596408_412595_249343";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio249343_track_files,
                        R.array.Radio249343_track_titles,
                        R.array.Radio249343_track_descriptions,
                        R.array.Radio249343_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                Playlist expanderPlaylist = resourceExpander.build();

                playlist = expanderPlaylist;
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Radio249343_track_types,
                        R.array.Radio249343_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Radio249343_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 applies the toolbar theme's primary color to the controls until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress shown while it is
     * fetched. Both are managed dialogs, so this runs once per id until removeDialog discards the
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
                // each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next request builds a fresh one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when shareMenuVisible. The refresh item is kept
     * only while refreshNeeded, and it is expanded here if an earlier showRefreshAction ran before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Saves scroll position and playback state each time the activity leaves the foreground, so
     * refreshList can restore the scroll row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * The platform calls this on every showDialog. For dialog 2 it fills the views from the
     * trackInfo fields; for dialog 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is true, which showTrackInfo sets just
            // before showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row has a heading, a divider line and a text view, all shown for a
                // non-empty value and all hidden otherwise.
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
                View infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; restoring it earlier would have no content height to
                            // scroll into.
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
            // Live streams are queried with StreamInfoTask2, unless their uri equals lastBadHtml,
            // in which case empty station info is shown without a fetch.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(pendingTrackItem.uri)) {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        StreamInfoTask2.TrackListener listener = new Radio249343TrackListener(this, item);
                        StreamInfoTask2 infoTask = new StreamInfoTask2(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{pendingTrackItem.uri});
                    } else {
                        showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio249343TrackInfoCallback(this, item);
                    // Assets are read through an AssetFileDescriptor, and other items by uri with
                    // StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the uri: folder music and uri
                            // a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fileDesc = getAssets().openFd(assetPath);
                            infoTask.execute(new AssetFileDescriptor[]{fileDesc});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing or unreadable asset still shows the dialog, with empty
                            // info, posted through the handler so it does not run inside this
                            // dialog callback.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Handler h = handler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Showing dialog 3 with nothing pending posts the error runnable instead of
                // starting a task.
                Handler h = handler;
                if (h != null) {
                    h.post(new Radio249343ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Handled items leave result true; items returning false, including both shuffle items, are
     * offered to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Scroll position and playback state are saved before the rebuild so they can be
            // restored when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // The mode is applied, and result stays false so the superclass still sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // Prefers the service's current track, unless its text is the no_track string, and
            // appends the uri of a shareable item. Without a service track it uses the playlist's
            // current item, and with nothing at all it falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    String artistUrl = AppUtils.getAppName(Radio249343.this, appNameResId);
                    shareText = getString(R.string.listening_to, artistUrl);
                }
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(msgIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, 1 to 3, so each case maps back to one RingtoneManager
     * type; an empty result array, as on a cancelled request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the result, so a later request starts from a clean state.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On returning from the background, an expanded-but-unsaved playlist is expanded again, and a
     * saved one is reloaded if older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio249343_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000);    // 24 hours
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
     * Everything onCreate restores is written under the same keys; the dialog's scroll offset is
     * captured only while dialog 2 is showing, otherwise the last recorded offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless a bind is already done or in progress, then registers each
     * receiver only if none is held, so repeated onStart calls do not register twice. The UI
     * refresh at the end is a no-op until the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // SAVED isn't currently used
            filter.addAction("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file when the screen stops, unless the manager
        // is already saving or expanding it.
        if (playlistExpandable && !Radio249343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding releases the connection, but audioService keeps its reference until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next updates look them up again, which also lets
        // updatePlaybackUi rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout that holds the views looked up by id throughout the class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the ad into the content ad container again once the superclass signals the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any running track info task and the blink timer before the superclass tears down,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch color of -1 leaves the control panel background alone; the text color is still
     * applied, and -1 there makes applyToolbarTheme fall back to the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    /**
     * May be called off the UI thread; everything touching fields and dialogs is posted to the
     * handler. The pending request is cleared at once so a new one can start.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stationInfo) {
        resetTrackInfo(this);
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so the next fetch builds a new one.
                    removeDialog(3);
                    // The comparison is by reference: it recognises the object StreamInfo.empty()
                    // returns, which the fallback paths in onPrepareDialog pass.
                    if (stationInfo != null && stationInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = stationInfo.getSongTitle();
                        // Trace: item title Jazz FM and song Blue give Jazz FM, a blank line, then
                        // Blue; with no song title only Jazz FM is shown.
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + stationInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        String shoutCast = getString((stationInfo.status == 0) ? R.string.metadata_status_offline :
                                R.string.metadata_status_online) + separator;
                        shoutCast += getString(R.string.metadata_current_listeners, stationInfo.currentListeners,
                                stationInfo.uniqueListeners) + separator;
                        shoutCast += getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + separator;
                        shoutCast += getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + separator;
                        shoutCast += getString(R.string.metadata_bitrate, stationInfo.bitrate);

                        trackInfoShoutcast = shoutCast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their rows are hidden; only the title,
                    // the station block and the item's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    refreshTrackInfoViews(Radio249343.this);
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the views
                    // instead of skipping them.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track info request.
     */
    static void resetTrackInfo(Radio249343 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * A newly filled track info dialog starts at the top.
     */
    static void refreshTrackInfoViews(Radio249343 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The track info dialog needs no preparation here; the helpers call this step.
     */
    static void prepareTrackInfoDialog(Radio249343 activity) {
    }

    /**
     * Reconciles the cache service's entries for each playlist track with the files on disk and
     * with what the service is playing, then redraws the list if any entry changed. Both playlist
     * and cache service must be present; without the audio service only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249343 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A file only counts as found while caching is enabled, so disabling the cache
                // clears every downloaded flag on the next run.
                final boolean clearDownloaded = CachePreferences.isCacheEnabled();
                final boolean clearQueued = CachePreferences.isAutoDownloadEnabled();
                boolean hasError = false;
                if (activity.audioService != null) {
                    boolean isPlayingMyPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem audioItem = null;
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no track of this playlist is matched as playing.
                    if (isPlayingMyPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // The loop checks for cancellation on every item, so onStop's cancel ends
                        // it between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String itemUri = itemAt.uri;
                            boolean playingThisTrack = itemAt.isSameAs(audioItem);
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                // An entry flagged downloaded whose file is absent, or with
                                // caching off, loses the flag. An entry in DOWNLOADED state
                                // without the flag gets the flag if the file exists, or drops to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    // Cached
                                    boolean fileFound = clearDownloaded && (
                                            activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(
                                                    activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName))).exists());
                                    // Drop the cached flag if caching is off or the file is missing
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemDownloaded(
                                                itemUri, false);
                                        hasError = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // Marked downloaded but not flagged as cached
                                    boolean fileFound = clearDownloaded && (
                                            activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(
                                                    activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName))).exists());
                                    if (fileFound) {
                                        activity.audioCacheService.setItemDownloaded(
                                                itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    hasError = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download enabled, queued downloadable non-live tracks
                                // are queued again; PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                if (clearQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(
                                                itemAt.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING)
                                                && (!isPlayingMyPlaylist || !playingThisTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                            itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    hasError = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; each such write sets the changed
                            // flag.
                            if (isPlayingMyPlaylist && playingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    hasError = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    hasError = true;
                                }
                            }
                        }
                    }
                    // hasError means some entry was changed, and that drives the redraw in
                    // onPostExecute.
                    result = hasError;
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String itemUri = itemAt.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // Cached
                                    boolean fileFound = clearDownloaded && (
                                            activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(
                                                    activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName))).exists());
                                    // Drop the cached flag if caching is off or the file is missing
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemDownloaded(
                                                itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // Marked downloaded but not flagged as cached
                                    boolean fileFound = clearDownloaded && (
                                            activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(
                                                    activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName))).exists());
                                    if (fileFound) {
                                        activity.audioCacheService.setItemDownloaded(
                                                itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is boxed because the task is raw-typed and returns Object.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean result = (Boolean) o;
            // A cancelled task or a run that changed nothing leaves the list as it is.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts for this playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Receives status updates from the playlist manager
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the one the activity showed until now.
                boolean restartService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist gets repeat OFF and the stored shuffle mode, is reconciled
                // with the service, shown, and saved back to its file.
                Playlist loadedPlaylist = Radio249343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // When the service had no playlist or the previous one, it is moved to the new
                    // instance as well.
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The blink restarts here because the reload replaced the playlist the paused
                    // service was playing.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to rebuilding the playlist from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio249343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist was delivered, so the refresh progress never stays
                // expanded after expansion ends.
                hideRefreshAction();
            } else if ("com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.PelriTix.Radio249343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must hold a PlaylistStatus name for valueOf; only an
                    // expansion error changes the UI, by hiding the refresh progress.
                    switch (PlaylistStatus.valueOf(error)) {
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

    /**
     * Registered in onStart for the service's state, now-playing text, position, track and error
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receives status updates from the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback does not change this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; each state sets the buttons, the
                // time display and the blink, and the list redraws afterwards so row indicators
                // follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopping resets seek bar and clock, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking clock, which Stopped,
                    // Playing and Preparing each stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the new track's title from the service and resets the clock
                    // to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is written to the seek bar, if
                // looked up, and to the clock.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped and the title shows something other than no_track blanks the title
                // instead.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    track = "";
                }
                setTrackTitle(track);
            } else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                // Show the error in the status line
                String error = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                // An error message replaces the title line; a broadcast without one leaves it
                // unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
