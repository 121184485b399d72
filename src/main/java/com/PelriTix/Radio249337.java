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
 * Implements View.OnClickListener for the transport buttons and both PlaylistAdapter listener
 * interfaces; refreshPlaylistView passes this activity to the adapter as those listeners, so row
 * taps arrive in onItemClick and long-press menus in onCreateTrackMenu.
 */
public class Radio249337 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    //region Private Static Variables

    private static boolean flagEnabled = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    //endregion

    //region Private Const Variables

    private static final String PREFERENCES_NAME = "com.PelriTix.AudioActivity";

    /**
     * Keys in the activity's own getPreferences file, all written by saveListState; of the three
     * only the list index is read back, by refreshPlaylistView, to restore the scroll position.
     */
    private static final String PREFERENCE_KEY_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";
    /**
     * Shuffle and repeat go to the named PREFERENCES_NAME file through getAudioPreferences rather
     * than getPreferences, stored as enum name() strings.
     */
    private static final String PREFERENCE_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each key is written and
     * read as the same type (status text as a string, the other three as booleans).
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Launch-intent extras read once in onCreate: AutoPlayTrack is a track index that defaults to
     * -1 when absent, and a true fromNotification suppresses the automatic start of track 0.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Used as context menu group ids, so each value must stay unique. Values not added in
     * onCreateTrackMenu are still handled in onContextItemSelected.
     */
    private static final int MENU_RINGTONE = Menu.FIRST;
    private static final int MENU_NOTIFICATION = Menu.FIRST + 1;
    private static final int MENU_ALARM = Menu.FIRST + 2;
    private static final int MENU_SHARE = Menu.FIRST + 3;
    private static final int MENU_TRACK_INFO = Menu.FIRST + 5;
    private static final int MENU_PLAY_CACHED = Menu.FIRST + 10;
    private static final int MENU_DOWNLOAD = Menu.FIRST + 11;
    private static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
    /**
     * MENU_PLAY and MENU_PLAY_ON_TAP share one case in onContextItemSelected, both calling
     * playTrack with the item id as the row position.
     */
    private static final int MENU_PLAY = Menu.FIRST + 13;
    private static final int MENU_PLAY_ON_TAP = Menu.FIRST + 14;
    private static final int MENU_PAUSE = Menu.FIRST + 15;
    private static final int MENU_STOP = Menu.FIRST + 16;
    private static final int MENU_RESET_TRACK = Menu.FIRST + 17;
    private static final int MENU_DELETE_DOWNLOAD = Menu.FIRST + 18;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle; preparing the
     * progress dialog is what starts a lookup, and its result then shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Result code for the system write-settings screen, checked in onActivityResult; the three
     * runtime-permission codes below also act as the keys of setSoundWithPermission's switch and
     * of onRequestPermissionsResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * File name handed to the playlist manager for save, load and expand; the age limit is
     * 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day, and onCreate and onRestart pass it as
     * the load's maximum age.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Radio249337_playlist.json";
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;
    //endregion

    //region Private Variables

    private int toolbarColor;
    /**
     * String resource id of the app name, resolved in onCreate only while still -1, and used to
     * build fallback share text.
     */
    int stationNameId = -1;

    /**
     * Last text given to the title view; it is kept even when the view is missing so
     * onSaveInstanceState can persist it and the state handlers can compare it with the no_track
     * string.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * permissionRequestCode and permissionSoundType carry a pending sound request across the
     * rationale dialog, the system prompt or the write-settings screen; -1 in both means nothing
     * is pending, and the result handlers reset both to -1 once a request ends or is refused.
     */
    private int permissionRequestCode = -1;
    private int permissionSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and reused by showToast, so successive messages reuse
     * one toast with new text.
     */
    private Toast toast = null;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; because binding is
     * asynchronous, the playback paths check it for null before sending any command.
     */
    private AudioService audioService;

    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch's text color.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set when bindService is
     * called and is cleared only in onStop, so onStart does not bind twice and onStop knows an
     * unbind is due even for a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Per-option switches consulted both when the track context menu is built and again when an
     * item is chosen; with these values share is offered and the three sound options are not.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set only through cacheConnection; while it is null, download and delete requests fall back
     * to starting AudioCacheService with an intent carrying the track uri.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop, which also stops its per-item loop through the isCancelled
     * checks.
     */
    private Radio249337.CacheSyncTask cacheTask;
    /**
     * Flipped by titleBlinker on every tick and read to decide whether the time label is shown or
     * hidden next.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted by lookup callbacks touch dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled from the trackInfo
     * fields by onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows; they are saved in onSaveInstanceState
     * and restored in onCreate so a recreated activity can rebuild the dialog with the same
     * content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a result is ready until the dialog's OK or cancel; onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so a recreated activity still
     * has it, and clearTrackInfoState nulls it once a result arrives.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml with a live stream's uri: a match skips the network lookup and shows
     * the item with empty stream info; the value is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * A track index to start automatically, -1 for none; whichever of onPlayerServiceConnected and
     * refreshPlaylistView first finds both the service and the playlist present consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch not coming from the notification; the first path that finds
     * everything ready starts track 0 if the service is stopped, or paused on another playlist.
     */
    private boolean autoStartPending;
    private boolean playlistExpandable;
    /**
     * refreshNeeded decides whether the options menu keeps the refresh item; refreshSpinning
     * remembers that the spinner should run once that item exists.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;

    //endregion

    //region Private Interface Methods

    private void applyThemeColors(int iconColor) {
        // -1 means the caller supplies no color, so the toolbar theme's primary color is used; if
        // the theme attribute is missing, this.iconColor keeps the value it already had.
        if (iconColor == -1) {
            // Not overridden
            // Use the icon color from the theme
            int toolbarThemeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttribute != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute));

                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }

        // Use colors from the toolbar's theme
        this.textColor = this.iconColor;
        // The text color starts as the icon color and is replaced by the toolbar theme's text
        // color whenever the theme attribute resolves to a non-zero resource.
        int toolbarThemeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttribute != 0) {
            // Use the same text color as the theme's toolbar
            this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute), this.iconColor);
        }

        // Tint the music controls
        ImageView button;

        // Every lookup below is null-checked, so a controls layout without one of these views only
        // skips tinting that view.
        button = (ImageView)findViewById(R.id.play);

        if (button != null) {
            // SRC_IN keeps the icon's shape and paints it entirely in iconColor.
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView)findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(this.iconColor);
        }

        text = (TextView)findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(this.iconColor);
        }

        button = (ImageView)findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The request is stored before anything else because the rationale dialog and the system
     * prompt complete later, and their handlers read these fields to know which sound and which
     * row to set.
     */
    private void setSoundWithPermission(int permissionRequestCode, int menuItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionSoundType = menuItemId;

        // Writing the sound file needs external-storage write permission; when it is already
        // granted the sound is set at once and the pending fields are cleared straight away.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to write to external storage has not been granted
            // Check whether the permission was previously denied by the user

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an educational UI, then request the permission

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener is wired to both dialog buttons, so which
                                // tells OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Do request the permission
                                        ActivityCompat.requestPermissions(Radio249337.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Radio249337.this.permissionRequestCode);
                                        break;

                                    // Cancel, or any other button, abandons the request and clears
                                    // both pending fields so no stale request remains.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Don't request the permission
                                        Radio249337.this.permissionRequestCode = -1;
                                        Radio249337.this.permissionSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Don't request the permission
                                Radio249337.this.permissionRequestCode = -1;
                                Radio249337.this.permissionSoundType = -1;
                            }
                        });
            } else {
                // Request permissions now

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        } else {
            // A permission has already been granted

            switch (permissionRequestCode) {
                // Maps the request code to its RingtoneManager type; an unknown code sets nothing,
                // but the pending fields are still cleared below.
                case REQUEST_PERMISSION_RINGTONE:
                    setItemAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setItemAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setItemAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionSoundType = -1;
        }
    }

    /**
     * menuItemId is the row position carried as the context-menu item id. The checks run in order
     * (storage mounted, playlist present, valid index, not a live stream, and for a ringtone a
     * phone radio) and each failure shows its own toast instead of starting SetRingtoneService.
     */
    private void setItemAsSound(int menuItemId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(menuItemId)) {
                    item = playlist.getItem(menuItemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // hasCellularPhone returns true when no TelephonyManager is available, so
                        // only a device that reports PHONE_TYPE_NONE is refused a ringtone here.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Build an intent to run the service

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; the activity listens for the RINGTONE_SET and ERROR broadcasts
                        // through the receiver registered in onStart.
                        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * different objects, then persists it by enum name; a null or empty toastText gives no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            SharedPreferences.Editor audioPreferencesEditor = audioPreferences.edit();

            if (audioPreferencesEditor != null) {
                // commit writes synchronously, so the stored mode is already on disk when the
                // method returns.
                audioPreferencesEditor.putString(PREFERENCE_KEY_SHUFFLE_MODE, shuffleMode.name());
                audioPreferencesEditor.commit();
            }
        }

        if (toastText != null && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Unlike shuffle, repeat is passed to the service through setRepeatMode rather than written
     * into the service's playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            SharedPreferences.Editor audioPreferencesEditor = audioPreferences.edit();

            if (audioPreferencesEditor != null) {
                audioPreferencesEditor.putString(PREFERENCE_KEY_REPEAT_MODE, repeatMode.name());
                audioPreferencesEditor.commit();
            }
        }

        if (toastText != null && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; that is stored as 0 so the later restore scrolls to the
            // top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt(PREFERENCE_KEY_LIST_INDEX, firstVisiblePosition);

                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as the
                        // playlist reports it; only written when a playlist exists.
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        preferencesEditor.putString(PREFERENCE_KEY_PLAYER_STATE, playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        preferencesEditor.putInt(PREFERENCE_KEY_CURRENT_TRACK, currentTrack);
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when playing and the service is on this activity's playlist; while the
        // service plays another playlist, play stays visible here. Play and pause are swapped so
        // one of the two is visible.
        boolean playActive = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is bound and on this playlist, so broadcasts and
        // refreshes about another playlist leave these controls alone.
        if (audioService == null || !isCurrentPlaylistActive()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is refilled only when trackTitleView has been cleared, which playTrack and
            // onStop do, so a fresh track or a restart gets the service's text once.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();

            // -1 means the service knows no position, shown as 0:00.
            if (currentPosition != -1) {
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Starts one-second polling; progressUpdater reschedules itself while playback
                    // continues.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseVisibility(isPlaying);
    }

    /**
     * Runs on every bind. It adopts the service's playlist when it is the same one, hands this
     * playlist to a service that has none or an empty one, leaves a service busy with another
     * playlist alone, then consumes any pending auto-play.
     */
    private void onPlayerServiceConnected() {
        updatePlaybackUi();

        if (audioService != null && isCurrentPlaylistActive()) {
            AudioService.PlaybackState playState = audioService.getState();

            // A paused track is shown by blinking the time label.
            if (playState == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
        }

        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service playlist of size 0 is treated the same as none, so this activity's
            // playlist is given to it.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // The service already has a playlist

                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service is still playing this playlist
                    // Use the service's instance

                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is moved to the same instance so the rows show the service's
                    // current index and state.
                    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // Sync the service with the list

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }

            // An explicit track wins over autoStartPending. Playback starts only when the service
            // is stopped, or paused on a different playlist; for example autoPlayTrack 2 with the
            // service paused on this playlist plays nothing, and both flags are still cleared.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // False when the service or the playlist is null.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The binder is a ServiceBinder whose serviceRef is dereferenced to reach the service;
     * serviceBinding stays set after the connection and is cleared only in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            onPlayerServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its reference after a disconnect; only onDestroy sets it to null.
            serviceBound = false;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249337_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Lower-casing the fixed word gives the event name radio_event.
        return ("Radio".toLowerCase() + "_event");
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once bound, the cache service is pointed at its current file and asked to preload
            // this activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio249337_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The loader is dropped along with the connection.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private void savePlaylist() {
        // The playlist reaches the manager through the static setLastPlaylist slot rather than the
        // intent, which carries only the file name; the slot is filled before the service is
        // started.
        Intent intent = new Intent("com.PelriTix.Radio249337.PlaylistManager.action.SAVE",
                null, this, Radio249337_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);

        Radio249337_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    private boolean isCachedFileAvailable(String localFilename) {
        // False with no bound cache service or a null or empty name; otherwise the file is checked
        // on disk at the path the cache service gives for that name.
        return (cacheService != null) && (localFilename != null) && (localFilename.length() > 0)
                && new File(cacheService.getFilePath(localFilename)).exists();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state, then asks the list to redraw on the UI thread if any
     * entry changed. owner must be set before execute, since every step reads the activity through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio249337 owner = null;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;

            // The list is redrawn only for an uncancelled pass that changed at least one entry.
            if (!isCancelled() && needsUpdate) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean needsUpdate = false;

            // With no playlist or no cache service there is nothing to reconcile, and the result
            // stays false.
            if ((ownerPlaylist == null) || (owner.cacheService == null)) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            } else {
                // autoCache decides whether a file on disk counts as cached at all; autoDownload
                // makes entries still marked QUEUED be queued again.
                boolean autoCache = CachePreferences.isCacheEnabled();

                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Synchronize the playlist items with the cached files
                    // Identify the current track
                    // Update its status

                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current track so no row is treated as playing.
                    AudioItem currentTrack = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = owner.playlist.size();

                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean isPlayingItem = playlistItem.isSameAs(currentTrack);

                            if (owner.cacheService.hasEntry(fromUri)) {
                                // This item is in the cache

                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);

                                // An entry flagged downloaded is demoted when caching is off or
                                // its file is gone; an unflagged entry in DOWNLOADED state is
                                // promoted when its file exists and reset to NONE otherwise.
                                // Either change marks the list for redraw.
                                if (cacheItem.downloaded) {
                                    if (!(autoCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        // It is not actually cached
                                        // Change it from preloaded to normal caching

                                        owner.cacheService.setItemDownloaded(fromUri, false);

                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Live streams and items that are not downloadable are never
                                // queued, even in QUEUED state.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Re-attempt to queue any pending items

                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    // It is no longer playing

                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    needsUpdate = true;
                                }
                            }

                            // For the track the service is on, the cache status mirrors the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused; any
                            // other state leaves the entry untouched and continue moves to the
                            // next item.
                            if (isCurrentPlaylist && isPlayingItem) {
                                CacheItem.CacheState streamingState;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        streamingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        streamingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    streamingState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                owner.cacheService.setItemStatus(fromUri, streamingState);

                                needsUpdate = true;
                            }
                        }
                    }
                } else { // The audio service is not connected
                    // Without the audio service no item can be playing, so only the downloaded
                    // flag and DOWNLOADED status are reconciled; entries that already agree are
                    // skipped by continue and do not mark an update.
                    int itemCount = owner.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;

                            if (owner.cacheService.hasEntry(fromUri)) {
                                // This item is in the cache

                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    if (autoCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.cacheService.setItemDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }
    }

    private boolean canWriteSettings() {
        boolean res = true;

        // Before API 23 there is no runtime grant for writing system settings, so true is
        // returned; from API 23 Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow or later

            res = Settings.System.canWrite(this);
        }

        return res;
    }

    /**
     * Stores the pending request, then shows a rationale; OK opens the system write-settings
     * screen for this package, and onActivityResult resumes the request through
     * SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int menuItemId) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionSoundType = menuItemId;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Do request the permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.PelriTix"));
                            startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Don't request the permission
                            Radio249337.this.permissionRequestCode = -1;
                            Radio249337.this.permissionSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Don't request the permission
                    Radio249337.this.permissionRequestCode = -1;
                    Radio249337.this.permissionSoundType = -1;
                }
            });
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view as a spinner; before onCreateOptionsMenu has
        // found that item, refreshSpinning is set instead so the menu code starts the spinner once
        // the item exists.
        refreshSpinning = false;

        if (refreshMenuItem != null) {
            // Start the action progress spinner

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Keep trying to show progress until the refresh action is ready

            refreshSpinning = true;
        }
    }

    private void stopRefreshProgress() {
        // The flag is cleared even when the menu item does not exist yet, so a spinner requested
        // earlier is not started later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void expandPlaylist() {
        // Builds a playlist from the expander settings with the fixed path, the current shuffle
        // mode and repeat OFF, places it in the manager's static slot, and asks the manager to
        // expand it from the track resource arrays and save the result; PLAYLIST_EXPANDED later
        // swaps it in and stops the spinner.
        Intent intent = new Intent("com.PelriTix.Radio249337.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio249337_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio249337/radio_playlist_596408_412595_249337";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Radio249337_PlaylistManager.setLastPlaylist(playlist);

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249337_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249337_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249337_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249337_track_types);

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMs) {
        // maxAgeMs limits how old the saved file may be for the load; onCreate passes 0 while a
        // track-info dialog is showing or being fetched and PLAYLIST_MAX_AGE_MS otherwise. The
        // reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
        // expandPlaylist.
        Intent intent = new Intent("com.PelriTix.Radio249337.PlaylistManager.action.LOAD",
                null, this, Radio249337_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);

        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and afterwards only given the new playlist, so
        // the RecyclerView keeps its adapter across loads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249337));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Restores the first fully visible row saved by saveListState, 0 when nothing was
            // saved.
            int listInd = prefs.getInt(PREFERENCE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listInd);
            }
        }

        // Determine whether to auto-start playback

        if (playlist != null) {
            // Applies the same auto-start rules as onPlayerServiceConnected, but only when the
            // service is already bound; otherwise the connection callback does it.
            if (audioService != null) {
                // The audio service is ready

                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoStartPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }

                // autoStartPending is cleared whenever the service exists, while autoPlayTrack is
                // cleared only in its own branch.
                autoStartPending = false;
            }
        }
    }

    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel; the cancel listener covers dismissal by back
        // press or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private SharedPreferences getAudioPreferences() {
        // A named file opened by name, unlike getPreferences, which is tied to this activity
        // class.
        return this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Falls back from the activity playlist's mode to the service's, then to SEQUENTIAL, so
        // the result is never null.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
        }

        if (shuffleMode == null) {
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title with the present album, artist and year in brackets, comma separated,
        // followed by the uri when the item is shareable; without a title the uri alone is used.
        // For example title Song, artist A, year 1999 and no album give Song (A, 1999).
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            String uri = item.uri;

            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            boolean hasDescription = false;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                title = itemTitle;

                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The uri is appended only when isShareable reports true, separated by one space.
                hasDescription = item.isShareable();

                if (hasDescription) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // With no title, the uri takes its place, and album, artist and year are ignored.
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        // The assembled text is inserted into the listening_to format string, including when it is
        // still empty.
        return getString(R.string.listening_to, title);
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            // A device reporting PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is
            // treated as having one.
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Each tick flips the time label between visible and invisible. It is started on pause and
     * stopped on prepare, play, stop and in onStop, each of which forces the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private String getSoundTypeLabel(int menuId) {
        int typeId;

        // Takes a RingtoneManager type constant, not a menu id; any other value throws
        // IllegalArgumentException.
        switch (menuId) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + menuId);
        }

        return getString(typeId);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; a layout without it makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects position on the playlist, hands the playlist to the service and sends the play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that position or
     * the service reference is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
                // text.
                trackTitleView = null;

                // When not bound, binding with the same intent lets onPlayerServiceConnected
                // refresh the UI; otherwise it is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling itself when playback
     * stops; it posts on the seek bar when one has been found, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // compared.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isNewHtml(String html) {
        // False for a null uri or for the one equal to lastBadHtml.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * The dialog work is posted to the activity handler, so it runs on that handler's thread
     * whatever thread calls this; the pending lookup state is cleared first.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        clearTrackInfoState();

        Handler handler = this.handler;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A missing or empty StreamInfo gives just the item title and no stream block;
                    // otherwise the song title follows the item title after a blank line, and
                    // status, listener counts, peak, maximum and bitrate are built one per line.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
                            ? (item.title + newline + newline + streamInfo.getSongTitle())
                            : item.title;

                        trackInfoShoutcast = ""
                            + getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                streamInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups fill no artist, album or year, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    refreshTrackInfoFields();
                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the pending request, so onSaveInstanceState does not persist a finished one. */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /** A newly filled track dialog starts scrolled to the top. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs just before the track dialog is shown. Nothing is left to stop there: the lookup was
     * already cleared by clearTrackInfoState and nothing else refreshes the track fields.
     */
    void stopTrackInfoRefresh() {
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Gives the service newPlaylist. While the service is already on a playlist that does not
        // match this one, only the same playlist by id is replaced, and the service's playback
        // state is copied onto the new object first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) { // Already playing
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to restore playback to the current position

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only if the item there is the one
                    // playing; otherwise the playing item is searched in newPlaylist, first as an
                    // item match and then by uri. For example, if index 4 now holds another track,
                    // the playing track is looked up by item and uri instead.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();

                        if (playingTrack != null) {
                            trackIndex = newPlaylist.indexOf(playingTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the new playlist's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Select the currently playing track

                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //endregion

    //region Protected Methods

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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen: with the grant given and a request pending,
        // setSoundWithPermission continues with the storage permission; a refusal drops the
        // request.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            // Returning from settings
            if (canWriteSettings()) {
                // The application may write to the system settings
                // Set the sound now

                if ((permissionRequestCode != -1) && (permissionSoundType != -1)) {
                    setSoundWithPermission(permissionRequestCode, permissionSoundType);
                }
            } else {
                // The user refused the necessary permission

                permissionRequestCode = -1;
                permissionSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, the list and any saved state, then obtains the playlist: it is built
     * from resources at once, or requested from the manager, which answers by broadcast to the
     * receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249337_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {

            // The stub is replaced by the radio controls layout; NO_ID keeps the inflated root's
            // own id rather than assigning the stub's.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so later visibility changes need no lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        // The recycler view is used without a null check, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the info-dialog state and the refresh flags; a saved pendingItem means a lookup
        // was under way, which also makes the playlist load below pass 0 as its maximum age.
        if (savedInstanceState != null) {
            // The activity is being re-initialized
            // Restore its state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Restores the title line from the saved text.
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // If an autostart track has been passed in, save it for use later
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-start happens only on a fresh launch not opened from the notification, so
        // recreation after rotation leaves playback alone.
        autoStartPending = ((savedInstanceState == null) && (!fromNotification));

        // While the manager is busy loading or expanding, its broadcast will deliver the playlist;
        // otherwise the playlist is prepared here.
        if (!Radio249337_PlaylistManager.isLoadingOrExpanding(this)) {
            // Prepare the playlist

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249337_track_types, R.array.Radio249337_track_files);

            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu item and are read from the saved
                // file.
                refreshNeeded = true;

                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_MAX_AGE_MS : 0L);
            } else {
                // Just load the static tracks

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Must stay the same id as in expandPlaylist. isSamePlaylist comparisons between
                // activity and service playlists depend on it.
                expander.path = "Radio249337/radio_playlist_596408_412595_249337";

                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Radio249337_track_files,
                        R.array.Radio249337_track_titles,
                        R.array.Radio249337_track_descriptions,
                        R.array.Radio249337_track_types);

                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();

                // Static tracks are available at once, so the list is filled without waiting for a
                // broadcast.
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The refresh flags are recomputed only on a fresh launch, since a restored bundle
            // already carries them, and the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249337_track_types, R.array.Radio249337_track_files);
            }

            if (Radio249337_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog's OK and cancel both clear showingTrackInfo, so a closed dialog is
            // not rebuilt after recreation.
            case DIALOG_TRACK_INFO:

                // Inflated each time the dialog is created and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup, forgets its
                        // item and removes the dialog, so the next request creates and prepares it
                        // afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Inflate the menu layout into the options menu
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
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
            // There is no share menu to display
            // Remove it

            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh is needed; keeping its reference lets a
        // spinner requested earlier start now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshProgress();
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
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Refresh saves the scroll position and expands the playlist again from the resource
            // arrays; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            // The shuffle items set the mode but leave handled false, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }

                handled = false;

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;

                break;
            // The repeat items are handled only with a playlist loaded; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            // Share text prefers the service's now-playing text (skipped when it equals no_track)
            // plus the uri of a shareable item; without a current service track it uses the
            // playlist's selected item, and failing both it names the app.
            case R.id.share:
                {
                    String shareText = "";

                    if ((audioService != null) && audioService.hasCurrentTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();

                        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            boolean hasDescription = currentItem.isShareable();

                            if (hasDescription) {
                                if (shareText.length() > 0) {
                                    shareText += " ";
                                }

                                shareText += currentItem.uri;
                            }
                        }
                    } else {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            AudioItem nowPlaying = playlist.getCurrentItem();

                            shareText = buildNowPlayingText(nowPlaying);
                        }
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationNameId));
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);

                    handled = true;
                }

                break;
            default:
                break;
        }

        // Unhandled items go to the base class; its answer is returned only when it is true.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The info dialog is refilled from the fields each time it is shown. Each section's
        // heading, divider line and text are shown together when its text is non-empty and hidden
        // together otherwise.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    {
                        TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (title != null) {
                            // An empty or null title falls back to track_has_no_title.
                            title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
                        } else {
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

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
                        } else {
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

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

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
                        } else {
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

                        {
                            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
                            } else {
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
                        }
                        {
                            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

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

                                    // The scroll offset is restored in a posted runnable, after
                                    // the new description has been set.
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

                break;
            // Preparing the progress dialog starts the lookup for pendingItem: live streams use
            // StreamInfoTask2 unless the uri equals lastBadHtml, assets are read through
            // AssetInfoTask, and other items use StreamInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask2 task = new StreamInfoTask2(new Radio249337TrackListener(this, item));

                            pendingTask = task;

                            task.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Runs when a non-live lookup ends; null info still shows the dialog with
                        // the item's own title and description and empty album, artist and year.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                clearTrackInfoState();

                                Handler handler = Radio249337.this.handler;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0))
                                                    ? info.title
                                                    : item.title;
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            refreshTrackInfoFields();
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // An asset path is resolved under the playlist folder when one is set; for
                        // example folder audio and uri a.mp3 give audio/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            pendingTask = task;

                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String assetPath = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + uri
                                        : uri;

                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();

                                clearTrackInfoState();

                                Handler handler = this.handler;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Show what is known about the track
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            refreshTrackInfoFields();
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);

                            pendingTask = task;

                            task.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and an error toast is
                    // shown.
                    Handler handler = this.handler;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code maps to its sound type; the sound is set only when the first result is
        // a grant, and the pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionSoundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_PERMISSION_ALARM:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionSoundType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                // Handle other permissions, if any
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background, an expandable playlist is refreshed: a finished
        // expansion leads to a new expandPlaylist, and a saved file is reloaded subject to the
        // one-day age limit.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio249337_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Save the expanded playlist and update the UI
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it is due
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what is needed to rebuild the info dialog and the refresh spinner: pendingItem
        // only while a lookup runs, and the scroll offset only while the dialog shows; otherwise
        // no offset is written and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        savedInstanceState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // Binding here and unbinding in onStop keep the service connected while the activity is
        // visible; BIND_AUTO_CREATE creates the service if it is not running.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not bound, bind the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.PelriTix.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent within the app
        // process reach them; the null checks stop a second onStart from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once when the service is still bound; after a new bind,
        // onPlayerServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio249337_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to file
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, since serviceBinding stays set from
        // bindService until here.
        if (serviceBound || serviceBinding) {
            // Disconnect the audio service from this activity
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped so they are looked up again after a restart; the blinker is
        // stopped with the time label left visible.
        trackTitleView = null;
        seekBar = null;
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls background is left as it is, while the text
        // color is still applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                // Apply the music controls background color now

                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //region Event Listeners

    @Override
    public void onClick(View v) {
        // Play resends the play action for the playlist's current index (0 without a playlist);
        // pause and stop forward to the service. Previous and next go through the service only
        // when it plays this playlist, and otherwise just move the selection locally and redraw
        // the list.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Start playback of the current track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }    else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }    else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }    else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }    else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }    else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the change with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                String toastText;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Activate shuffle mode
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    // Deactivate shuffle mode
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, toastText);
            }    else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        // Activate repeat mode for the current track

                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Activate repeat mode for all tracks

                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Deactivate repeat mode

                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // The track has been selected
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each item's group id selects the action and its item id carries the row position, which
        // onContextItemSelected reads back. Track info is offered only for a non-null item, and
        // the ringtone option also needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    String trackTitle = track.title;
                    menu.setHeaderTitle(trackTitle);
                    menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularPhone()) {
                    menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        // Items with id -1 go straight to the base class; otherwise the MENU values are matched
        // against the group id.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info records pendingItem and shows the progress dialog, whose prepare step
            // starts the lookup.
            case MENU_TRACK_INFO:

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuItemId);

                    if (currentItem != null) {
                        currentItem.type.isLiveStream();

                        pendingItem = currentItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            case MENU_RINGTONE:

                // Each sound option checks its switch again, then goes through the write-settings
                // screen first when that grant is missing.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, menuItemId);
                    }
                }

                break;
            case MENU_NOTIFICATION:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, menuItemId);
                    }
                }

                break;
            case MENU_ALARM:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, menuItemId);
                    }
                }

                break;
            case MENU_SHARE:

                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuItemId);

                        if (currentItem != null) {
                            String shareText = buildNowPlayingText(currentItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, stationNameId));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            // Play cached asks for the item to be downloaded with a PendingIntent that plays this
            // row of this playlist, and that play intent carries a second PendingIntent that
            // reloads the saved playlist file.
            case MENU_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuItemId);

                    if ((currentItem != null) && currentItem.isDownloadable() &&
                            !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // The play intent and the load intent are then not matched to one another
                        // or to earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = currentItem.title;

                        // Play the track once it has been downloaded
                        Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249337_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.PelriTix.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio249337_PlaylistManager.createLoadIntent(this,
                                SAVED_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent ends the handler with an error toast, still
                        // reporting the item as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is requested directly;
                        // otherwise an AudioCacheService intent carries the uri, the autoplay flag
                        // and the PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PelriTix.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                            intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            // Download queues the file without autoplay; live streams and items that are not
            // downloadable are ignored.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuItemId);

                    if ((currentItem != null) && currentItem.isDownloadable() &&
                            !currentItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PelriTix.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            case MENU_CANCEL_DOWNLOAD:

                if ((playlist != null) && (cacheService != null)) {
                    AudioItem currentItem = playlist.getItem(menuItemId);

                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }

                break;
            case MENU_PLAY:
            case MENU_PLAY_ON_TAP:
                playTrack(menuItemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:

                // Pause acts only when the row is the current track of the playlist the service is
                // using.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case MENU_STOP:

                // Stop has the same guard as pause, so a row of another playlist or another track
                // does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case MENU_RESET_TRACK:

                // Reset sets the stored progress to 0 in the cache; when the row is the current
                // track of the active playlist the service's position is reset too. The list
                // redraws only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean needRefresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(menuItemId), 0);
                        }

                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(menuItemId), 0);

                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case MENU_DELETE_DOWNLOAD:
                // Delete removes the cached file through the bound cache service, or by a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuItemId);

                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.PelriTix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PelriTix.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            // Unknown groups go to the base class; every group handled here returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //endregion

    //region Private Classes

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts arriving while the service is on another playlist are ignored, so these
            // controls reflect only this playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws on a null or unknown name. The STATE extra must
                // always carry a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, stops any blinking and resets the
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);

                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the progress; the title is blanked unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the adapter rebinds its rows
                // with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar when one has been found, and always to the
                // time label.
                if (seekBar != null) {
                    // Update the seek bar position

                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Update the current time text only

                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // Set the no track message

                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Blank the title for a stopped track

                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's last playlist with repeat OFF and the
            // current shuffle mode, sync it into the service and redraw the list; LOADED also
            // saves it again and restarts the paused blink, while EXPANDED stops the spinner.
            String action = intent.getAction();

            if ("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service playlist when it is the same one

                boolean playlistStart = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // playlistStart is decided before the field changes: true when the service has
                    // no playlist or is on the old one; here playlist still names the field, as
                    // the local of the same name is declared below.
                    playlistStart = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist playlist = Radio249337_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    Radio249337.this.playlist = playlist;
                    Radio249337.this.playlist.repeatMode = repeatMode;
                    Radio249337.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio249337.this.playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    // playlistStart can only be true when audioService was non-null above, so it
                    // is not null-checked here.
                    if (playlistStart) {
                        audioService.setPlaylist(Radio249337.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            AudioService.PlaybackState playState = audioService.getState();

                            if (playState == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the service playlist when it is the same one

                boolean playlistStart = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playlistStart = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist playlist = Radio249337_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    Radio249337.this.playlist = playlist;
                    Radio249337.this.playlist.repeatMode = repeatMode;
                    Radio249337.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio249337.this.playlist);

                    refreshPlaylistView();

                    if (playlistStart) {
                        audioService.setPlaylist(Radio249337.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.PelriTix.Radio249337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.PelriTix.Radio249337.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown status name; of the known errors only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            // Do not display these errors

                            break;
                        case ERROR_EXPANDING:

                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion


}
