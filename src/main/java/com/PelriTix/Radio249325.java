/*
 * Plays a fixed radio playlist through a bound AudioService, lists its tracks in a RecyclerView,
 * and offers per-track actions through a context menu. onCreate either builds the playlist at once
 * from string-array resources or, when the playlist is expandable, asks
 * Radio249325_PlaylistManager to load a saved copy; PlaylistManagerReceiver then swaps in what the
 * manager reports. onStart binds the service and registers three local broadcast receivers, and
 * onStop removes them again; AudioServiceReceiver keeps the title, time display and play/pause
 * buttons in step with playback broadcasts. Ringtone-type actions pass through write-settings and
 * storage permission steps that share permissionRequestCode and permissionTrackIndex before
 * SetRingtoneService is started. Track info uses managed dialogs: a waiting dialog starts a
 * background lookup, showTrackInfo fills the trackInfo fields, and onPrepareDialog renders them.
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
 * Listens to its own control buttons through onClick and to the playlist rows through
 * PlaylistAdapter's callbacks, onItemClick for a tap and onCreateTrackMenu for the context menu
 * that onContextItemSelected then acts on.
 */
public class Radio249325 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getAnalyticsEvent, which gives
     * "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * Obtained in onCreate; all three receivers register through it, so they only see broadcasts
     * sent in-process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in playbackConnection.onServiceConnected from the binder's serviceRef and cleared only
     * in onDestroy; nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * True only on a fresh launch that did not come from a notification; onServiceConnected or
     * refreshPlaylistView, whichever runs with both a playlist and a service, decides whether to
     * start track 0 and then clears it.
     */
    private boolean autoStartPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh create; -1 means no
     * explicit track, and it is set back to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the connection reports in; serviceBinding (set when bindService is called) covers
     * the gap before that, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
     * share paths use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Palette color from onToolbarSwatchReady, used as the background of the playback controls.
     */
    private int toolbarColor;

    /**
     * Replaced as a whole by loaded or expanded playlists and by the service's own instance when
     * onServiceConnected finds they are the same playlist, so the adapter and the service can end
     * up sharing one object.
     */
    private Playlist playlist;
    private PlaylistLoader cacheLoader;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private String statusText;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Last resolved tint for the controls; applyToolbarTheme falls back to it when it is given -1
     * and no toolbar theme resolves.
     */
    private int CURRENT_COLOR = -536870913;
    /**
     * Text color derived for the toolbar; applyToolbarTheme rewrites it on every call.
     */
    private int CURRENT_TOOLBAR_COLOR = -536870913;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts; nothing in this class assigns them after these initial values, so only track info and
     * share entries are offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cancelled and cleared in onStop so a running cache pass does not outlive the visible
     * activity.
     */
    private Radio249325.CacheSyncTask cacheTask;

    /**
     * Supplies the base activity with the class-name list stored in the activity_000_classes array
     * resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A calculatedColor of -1 means no computed color: the toolbar theme's primary color is used
     * when the theme attribute resolves, otherwise the remembered CURRENT_COLOR. Any other value
     * is applied and remembered. The result tints play, pause and stop and colors the title and
     * time text; views missing from the layout are skipped. onCreate passes -1, while
     * onToolbarSwatchReady passes the swatch text color.
     */
    private void applyToolbarTheme(int calculatedColor) {
        // set text color
        int appliedColor;
        // Example: called from onCreate with -1 and a toolbar theme present, the theme's primary
        // color becomes both the applied color and the new CURRENT_COLOR.
        if (calculatedColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId == 0)
                appliedColor = CURRENT_COLOR;
            else {
                appliedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                CURRENT_COLOR = appliedColor;
            }
        } else {
            appliedColor = calculatedColor;
            CURRENT_COLOR = appliedColor;
        }

        // Starts as the applied color and is replaced by the theme's text color for that
        // background when a toolbar theme resolves.
        CURRENT_TOOLBAR_COLOR = appliedColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            CURRENT_TOOLBAR_COLOR = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), appliedColor);
        }

        ImageView buttonPlay = (ImageView)findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(appliedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = (ImageView)findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(appliedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textMain = (TextView)findViewById(R.id.track_title);
        if (textMain != null) {
            textMain.setTextColor(appliedColor);
        }

        TextView textSub = (TextView)findViewById(R.id.time_current);
        if (textSub != null) {
            textSub.setTextColor(appliedColor);
        }

        ImageView buttonStop = (ImageView)findViewById(R.id.stop);
        if (buttonStop != null) {
            buttonStop.setColorFilter(appliedColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * onCreate looks up the recycler, the music_controls stub and the ad container in this layout,
     * so each id must exist in it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bundle key under which playlistExpandable survives recreation.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;

    /**
     * Set true when the framework asks for a non-config instance, that is during a configuration
     * change, and reset in onPause.
     */
    private boolean retainingConfig = false;

    private boolean serviceBinding;

    /**
     * Passed to AudioCacheService.setCurrentFile when cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * True while the track info dialog is open; it is saved in the bundle and both dialog buttons
     * and cancel clear it, so a closed dialog is not rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These fields are the track info dialog's content: showTrackInfo fills them,
     * onSaveInstanceState stores them, and onPrepareDialog reads them, so the dialog can be
     * rebuilt after rotation without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it must be set before showDialog(DIALOG_WAITING) because
     * onPrepareDialog reads it to start the lookup, and it is saved so a recreated activity knows
     * a request was in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled when the waiting dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * URI of the last live stream whose lookup returned nothing; isNewHtml refuses to query that
     * URI again. volatile makes writes to it visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is built through the playlist manager (load, expand, save) rather than
     * straight from resources; it also decides whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item, kept so progress can be shown on it by expanding its action view; null
     * when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu honours it, and it is saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * The pending ringtone request: code 1 ringtone, 2 notification, 3 alarm, plus its track
     * index. They live in fields because the request passes through dialogs and a settings screen;
     * -1 in either means no request, and every exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Set by cacheConnection; when null, the download and delete actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Request codes 1 to 3 are the same codes requestStoragePermission passes to
     * requestPermissions. A grant runs setRingtone with the saved track index; a denial or an
     * empty result (a cancelled request) does nothing. Any other code goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int trackIndex;

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = permissionTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = permissionTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = permissionTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // The reset below still runs for codes handled by super, so any saved ringtone
                // request is dropped by any permission result.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset storage access variables
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted the ringtone is set at once; otherwise a
     * rationale dialog or the system prompt is shown and the answer arrives in
     * onRequestPermissionsResult under the same request code. The fields are set first because the
     * rationale dialog's OK button reads permissionRequestCode, not the parameter.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        // Save storage access variables
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Check Android permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says to explain, which is
            // typically after an earlier denial; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the saved field, which still holds requestCode
                                        // unless a cancel path has reset it.
                                        ActivityCompat.requestPermissions(Radio249325.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Reset storage access variables
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        // Reset storage access variables
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset storage access variables
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Show Android permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission already held: map the code straight to a ringtone type; an unknown code
            // does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset storage access variables
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 on; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Saves the request and explains why settings access is needed. OK opens the system screen for
     * modifying system settings, and its return arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which continues with the storage check using the saved code and
     * index. Cancel, back and any other button clear the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        // Save storage access variables
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the "Can modify system settings" screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is a fixed string and has to match the app's
                                // package for the screen to open on this app's toggle.
                                intent.setData(Uri.parse("package:com.PelriTix"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Reset storage access variables
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }

                            default: {
                                // Reset storage access variables
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset storage access variables
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; dismissing
     * with back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String permissionRequest,
                                      DialogInterface.OnClickListener dialogListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in this order, each failure showing a toast and stopping: external storage
     * mounted, playlist present, valid index, not a live stream, and for the ringtone type only, a
     * phone-capable device. On success the item, the playlist folder and the type are handed to
     * SetRingtoneService; SetRingtoneReceiver is registered for that service's RINGTONE_SET and
     * ERROR actions.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without it.
                    if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three ringtone types to their display string; any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM. Example: TYPE_ALARM gives the alarm_sound string.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Counts a device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here, and it goes by canWriteSettings rather than
     * resultCode. With access granted and a request still saved, it moves on to the storage
     * permission step; without access the request is dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // A -1 in either field means the request was cleared while the settings screen
                    // was open.
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        // Try again with new permissions
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    // Reset storage access variables
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order of work: inflate the controls stub and wire its buttons, set up the recycler, restore
     * bundle state, read launch extras, then either ask the playlist manager for a playlist or
     * build one from resources, and finally load the ad, record display rotation and apply the
     * toolbar theme.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Radio249325_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as inflated id the
        // inflated root keeps its own id, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Buttons are looked up lazily and cached, the same way updatePlayPauseButtons does it.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);


        // No null check here, so the layout must contain R.id.recycler; fixed size tells the
        // RecyclerView that adapter changes do not alter its own size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // A non-null bundle means recreation, for example after rotation, so dialog, status and
        // progress state come from it rather than being reset.
        boolean resuming = (savedInstanceState != null);

        if (resuming) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TI_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TI_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TI_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TI_SCROLL_Y, 0);

            // Status
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Re-shows the last title or error before the service reconnects and sends fresh text.
            if (statusText != null)
                setTrackTitle(statusText);

            // Loading progress
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play options from the launching intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Reading the extra only on a fresh create keeps a rotation from replaying the
            // requested track.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification gives false, so opening the screen does not
        // restart playback; a plain fresh launch gives true.
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already working (for example the activity was recreated mid-load),
        // no second load is started; the reply will still reach PlaylistManagerReceiver once
        // onStart registers it.
        if (Radio249325_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is being loaded or expanded by the Playlist Manager.
            if (savedInstanceState == null) {
                // First time through
                playlistExpandable = Playlist.isExpandable(
                        this,
                        PLAYLIST_TRACK_TYPE_RES_ID,
                        PLAYLIST_TRACK_FILES_RES_ID
                );
                // The refresh action is kept exactly when the playlist is expandable.
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress; if the menu is not built yet,
            // startRefreshProgress only records the request.
            if (Radio249325_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else {
            // Expandable playlists are loaded from the manager's saved file, and the reply arrives
            // as PLAYLIST_LOADED or, failing that, PLAYLIST_NOT_LOADED, which triggers
            // expandPlaylist. Other playlists are built right here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    PLAYLIST_TRACK_TYPE_RES_ID,
                    PLAYLIST_TRACK_FILES_RES_ID
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cache age check while track info is shown or pending
                long cacheTimeMS = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(cacheTimeMS);
            } else {
                // Built synchronously from the four resource arrays. At this point neither
                // playlist nor audioService is set on a new instance, so getPlaylistMode returns
                // SEQUENTIAL; the repeat mode starts OFF and ownerClassName names this activity
                // class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249325/radio_playlist_596408_412595_249325";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        PLAYLIST_TRACK_FILES_RES_ID,
                        PLAYLIST_TRACK_TITLES_RES_ID,
                        PLAYLIST_TRACK_DESCRIPTIONS_RES_ID,
                        PLAYLIST_TRACK_TYPE_RES_ID
                );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();


                // Creates the adapter; audioService is not yet connected here, so the auto-start
                // check inside it is left for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Set up audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads into the same container again.
        LinearLayout adLl = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLl);

        //orientation init
        @SuppressWarnings("deprecation") Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 when no default display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar-theme fallback in applyToolbarTheme.
        applyToolbarTheme(-1);
    }

    /**
     * Display rotation seen in onCreate; -1 until it is read.
     */
    private int lastRotation = -1;

    /**
     * Managed dialogs are created once per id and reused; each showDialog first runs
     * onPrepareDialog. trackInfoView is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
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

            // Cancelling the waiting dialog stops the lookup and discards the dialog with
            // removeDialog, so a later request creates a fresh one.
            case DIALOG_WAITING: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Refreshes the player type, binds AudioService with its START action unless a bind is held or
     * under way, registers the three receivers, and redraws the playback controls from whatever
     * service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.PelriTix.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            // The same player type value 3 that every other play intent and playerType assignment
            // in this class uses.
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(
                    intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the service connects this may do nothing; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Acts only while the service plays this playlist. With a current track it sets the title
     * (when the title view is not cached yet), shows the position, where -1 reads as "0:00", and
     * starts the one-second progress loop if playing; then the play/pause pair is updated.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // A null view means the title has not been drawn since onStop or playTrack cleared
                // the cache, so the service's text is pulled in.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int milliseconds = audioService.getPosition();
                String formatted = (milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");
                setTimeText(formatted);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // progressUpdater reposts itself each second while playing, so this single
                        // post starts the loop.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Update button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves scroll position and current-track state to the activity's private preferences on every
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is under way; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds the service, unregisters every receiver, drops cached views so the
     * next start looks them up again, and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio249325_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed even when only binding, because bindService was already called; both
        // flags are cleared so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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


        // The cached title and seek bar views are dropped; the next setTrackTitle or resetSeekBar
        // looks them up again.
        trackTitleView = null;
        seekBar = null;


        // This also clears progressPending, so a pending progress request does not carry over a
        // stop.
        stopRefreshProgress();
    }

    /**
     * Cancels any running lookup and drops the service reference before the base class tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Everything onCreate restores is written here. The pending item is stored only when present,
     * so a restored null means no lookup was in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog shows and its view exists; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TI_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TI_TITLE, trackInfoTitle);
        outState.putString(KEY_TI_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TI_ARTIST, trackInfoArtist);
        outState.putString(KEY_TI_YEAR, trackInfoYear);
        outState.putString(KEY_TI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TI_DESC, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Status
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists talk to the manager here. Its saved status decides what happens:
     * EXPANDED starts a fresh expansion, SAVED reloads the file with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio249325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the ad into the same container the base class was told about in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A palette color of -1 means no swatch, so the controls keep their background; the text color
     * is passed on, where -1 again selects the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor)
    {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            // Found by the stub's id; after inflation this only finds a view if the inflated root
            // carries that id, and nothing is tinted otherwise.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Runs before every showDialog. For track info it fills the title, using the
     * track_has_no_title text when empty, and for each of artist, album, year, trackInfoShoutcast
     * and description shows heading, rule and text only when the value is non-empty. Example:
     * showTrackInfo always sets artist, album and year to "", so those three sections stay hidden
     * for info it produced.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set, so the dialog is only populated
            // for a request that showTrackInfo completed.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView fileInfoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (fileInfoTitle != null) {
                    String value = (((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)
                    );
                    fileInfoTitle.setText(value);
                }

                View fileInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View fileInfoArtistHorizontalRule  = trackInfoView.findViewById(R.id.artist_line);
                TextView fileInfoArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (fileInfoArtistHeading != null)
                        fileInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (fileInfoArtistHorizontalRule != null)
                        fileInfoArtistHorizontalRule.setVisibility(View.VISIBLE);
                    if (fileInfoArtist != null) {
                        fileInfoArtist.setText(trackInfoArtist);
                        fileInfoArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fileInfoArtistHeading != null)
                        fileInfoArtistHeading.setVisibility(View.GONE);
                    if (fileInfoArtistHorizontalRule != null)
                        fileInfoArtistHorizontalRule.setVisibility(View.GONE);
                    if (fileInfoArtist != null)
                        fileInfoArtist.setVisibility(View.GONE);
                }

                View fileInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View fileInfoAlbumHorizontalRule  = trackInfoView.findViewById(R.id.album_line);
                TextView fileInfoAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (fileInfoAlbumHeading != null)
                        fileInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (fileInfoAlbumHorizontalRule != null)
                        fileInfoAlbumHorizontalRule.setVisibility(View.VISIBLE);
                    if (fileInfoAlbum != null) {
                        fileInfoAlbum.setText(trackInfoAlbum);
                        fileInfoAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fileInfoAlbumHeading != null)
                        fileInfoAlbumHeading.setVisibility(View.GONE);
                    if (fileInfoAlbumHorizontalRule != null)
                        fileInfoAlbumHorizontalRule.setVisibility(View.GONE);
                    if (fileInfoAlbum != null)
                        fileInfoAlbum.setVisibility(View.GONE);
                }

                View fileInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View fileInfoYearHorizontalRule  = trackInfoView.findViewById(R.id.year_line);
                TextView fileInfoYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (fileInfoYearHeading != null)
                        fileInfoYearHeading.setVisibility(View.VISIBLE);
                    if (fileInfoYearHorizontalRule != null)
                        fileInfoYearHorizontalRule.setVisibility(View.VISIBLE);
                    if (fileInfoYear != null) {
                        fileInfoYear.setText(trackInfoYear);
                        fileInfoYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fileInfoYearHeading != null)
                        fileInfoYearHeading.setVisibility(View.GONE);
                    if (fileInfoYearHorizontalRule != null)
                        fileInfoYearHorizontalRule.setVisibility(View.GONE);
                    if (fileInfoYear != null)
                        fileInfoYear.setVisibility(View.GONE);
                }

                View fileInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View fileInfoShoutcastHorizontalRule  = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView fileInfoShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (fileInfoShoutcastHeading != null)
                        fileInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (fileInfoShoutcastHorizontalRule != null)
                        fileInfoShoutcastHorizontalRule.setVisibility(View.VISIBLE);
                    if (fileInfoShoutcast != null) {
                        fileInfoShoutcast.setText(trackInfoShoutcast);
                        fileInfoShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fileInfoShoutcastHeading != null)
                        fileInfoShoutcastHeading.setVisibility(View.GONE);
                    if (fileInfoShoutcastHorizontalRule != null)
                        fileInfoShoutcastHorizontalRule.setVisibility(View.GONE);
                    if (fileInfoShoutcast != null)
                        fileInfoShoutcast.setVisibility(View.GONE);
                }

                View fileInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View fileInfoDescriptionHorizontalRule  = trackInfoView.findViewById(R.id.description_line);
                TextView fileInfoDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (fileInfoDescriptionHeading != null)
                        fileInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (fileInfoDescriptionHorizontalRule != null)
                        fileInfoDescriptionHorizontalRule.setVisibility(View.VISIBLE);
                    if (fileInfoDescription != null) {
                        fileInfoDescription.setText(trackInfoDescription);
                        fileInfoDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the content
                            // height is known and scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (fileInfoDescriptionHeading != null)
                        fileInfoDescriptionHeading.setVisibility(View.GONE);
                    if (fileInfoDescriptionHorizontalRule != null)
                        fileInfoDescriptionHorizontalRule.setVisibility(View.GONE);
                    if (fileInfoDescription != null)
                        fileInfoDescription.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAITING) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Get track information from a Shoutcast server
                    boolean isNewHtml = isNewHtml(trackItem.uri);
                    // Example: if lastBadHtml equals this item's URI the network is skipped and
                    // empty info is shown straight away.
                    if (isNewHtml) {
                        pendingTrackItem = trackItem;
                        StreamInfoCallback callback = new StreamInfoCallback(trackItem);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Non-stream lookups report to Radio249325TrackInfoCallback instead of
                    // StreamInfoCallback.
                    TrackInfoCallback callback = new Radio249325TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        // Get track information from a local asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the name unchanged.
                            if ((folder != null) && !("".equals(folder)))
                                fileName = folder + "/" + fileName;

                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            // On failure the request is cleared and, on the handler, the waiting
                            // dialog is removed and the dialog shows only the playlist's own title
                            // and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITING);
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Get track information from a remote server
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // No pending item, for example after the request was cancelled; the error runnable
                // is posted rather than run inline while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Radio249325ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Ties a stream lookup result back to the item it was started for, since the task reports only
     * the result.
     */
    class StreamInfoCallback implements StreamInfoTask2.TrackListener
    {
        AudioItem item;

        public StreamInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo result)
        {
            // Remember stream URLs that returned no usable info
            if ((result == null) || (result == StreamInfo.empty()))
                lastBadHtml = item.uri;
            // A null or empty result still opens the dialog, showing just the item's title and
            // description.
            showTrackInfo(item, result);
        }
    }

    /**
     * False for a null URL or for the URI that last returned no info, so that stream is not
     * queried again.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Called from lookup callbacks. The pending request is cleared at once, and the UI work is
     * posted to the handler, which was created on the main thread.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING);

                    String songInfo;
                    // Without stream info the title is the playlist title alone and the status
                    // section is empty, so onPrepareDialog hides it.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        songInfo = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // Example: item title "Station" with song title "Song" gives "Station",
                        // two line breaks, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline (status 0 reads as offline),
                        // current and unique listeners, peak, maximum, and bitrate.
                        songInfo =
                                getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = songInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    bindTrackInfoViews();
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Drops the pending track-info request. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** The dialog opens scrolled to the top. */
    void bindTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog from the fields, so nothing is left to refresh here. */
    void refreshTrackInfo() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id carries the playlist index set in onCreateTrackMenu, and the group id
     * picks the action. Every group handled here returns true, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track index set in onCreateTrackMenu; -1 goes straight to the base
        // class.
        int visibleIndex = item.getItemId();
        if (visibleIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(visibleIndex);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            // Must be set before showDialog, because onPrepareDialog reads it to
                            // start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAITING);
                        }
                    }
                    break;

                // Ringtone-type actions go through the settings permission first and then the
                // storage permission, using codes 1 to 3, which onRequestPermissionsResult maps
                // back to a type.
                case CONTEXT_GROUP_SET_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings())
                            requestStoragePermission(1, visibleIndex);
                        else
                            requestWriteSettingsPermission(1, visibleIndex);
                    }
                    break;

                case CONTEXT_GROUP_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings())
                            requestStoragePermission(2, visibleIndex);
                        else
                            requestWriteSettingsPermission(2, visibleIndex);
                    }
                    break;

                case CONTEXT_GROUP_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings())
                            requestStoragePermission(3, visibleIndex);
                        else
                            requestWriteSettingsPermission(3, visibleIndex);
                    }
                    break;

                case CONTEXT_GROUP_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(visibleIndex);
                            if (audioItem != null) {
                                // getNowPlayingText returns the text already wrapped in the
                                // listening_to string.
                                String intro = getNowPlayingText(audioItem);

                                if (intro.length() == 0)
                                    intro = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, intro);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;

                // Both play groups do the same thing: make the row current and play it.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_TRACK:
                    playTrack(visibleIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, and stop below, act only when the service plays this playlist and the row
                // is its current track; otherwise the case breaks to the shared return true
                // without doing anything.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(visibleIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent audioIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                                    startService(audioIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(visibleIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent audioIntent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                                    startService(audioIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Resets the track's saved progress to 0. For the current track of this playlist
                // the service position is also reset; for other tracks the reset needs the bound
                // cache service to count as done. The list is redrawn only when something was
                // reset.
                case CONTEXT_GROUP_PARK:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean cacheOk;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(visibleIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null)
                                    audioCacheService.updateProgress(playlist.getUri(visibleIndex), 0);
                                cacheOk = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(visibleIndex), 0);
                                    cacheOk = true;
                                } else
                                    cacheOk = false;
                            }

                            if (cacheOk) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Downloads a non-stream, downloadable track and gives the cache a PLAY intent for
                // that track, wrapped in a PendingIntent, as its autoplay action. The play intent
                // also carries a PendingIntent that reloads the saved playlist through the
                // manager.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(visibleIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Every PendingIntent here takes a fresh request code from
                                // IdGenerator, so an earlier PendingIntent for a similar intent is
                                // not reused with flags 0.
                                int notificationId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String playTitle = audioItem.title;

                                Intent playIntent = new Intent(
                                        "com.PelriTix.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", visibleIndex);
                                playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra(
                                        "com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio249325_PlaylistManager.getActionPrefix()
                                );
                                if ((playTitle != null) && !playTitle.isEmpty())
                                    playIntent.putExtra("com.PelriTix.extra.TITLE", playTitle);
                                Intent loadPlaylistIntent = Radio249325_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio249325_playlist.json"
                                );
                                PendingIntent reloadPendingIntent = PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0
                                );
                                playIntent.putExtra(
                                        "com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                                        reloadPendingIntent
                                );

                                PendingIntent playPendingIntent = PendingIntent.getService(
                                        this,
                                        notificationId,
                                        playIntent,
                                        0
                                );

                                // Without a bound cache service the download is requested by
                                // intent with AUTOPLAY set, carrying the same play PendingIntent.
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent download = new Intent(
                                                "com.PelriTix.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        download.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                        download.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(download);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Queues a plain download: through the bound cache service when there is one,
                // otherwise with a DOWNLOAD intent that has AUTOPLAY false.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(visibleIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent download = new Intent(
                                            "com.PelriTix.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    download.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case CONTEXT_GROUP_QUIT_DOWNLOADING:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(visibleIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy of the track, through the bound service or, failing
                // that, with a DELETE intent.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(visibleIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent delete = new Intent(
                                        "com.PelriTix.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                delete.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);


        // With sharing enabled the share item is forced onto the toolbar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request recorded
        // before the menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(audioIntent);
                }
                return true;

            // Share text comes from the service's current track when there is one (the
            // listening_to form unless the title is the no_track text, plus the URI when
            // shareable), else from the playlist's current item, else from the app name.
            case R.id.share: {
                String intro = "";

                // Example: now-playing title "Song" and a shareable current item give the
                // listening_to text for "Song", a space, then the item's URI.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))))
                        intro = getString(R.string.listening_to, title);
                    AudioItem item0 = audioService.getCurrentItem();
                    if ((item0 != null) && item0.isShareable()) {
                        if (intro.length() > 0)
                            intro += " ";
                        intro += item0.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item0 = playlist.getCurrentItem();
                    intro = getNowPlayingText(item0);
                }

                if (intro.length() == 0)
                    intro = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
                startActivity(shareIntent);
            }
            return true;

            // Saves scroll and track state, then rebuilds the playlist through the manager;
            // refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Shuffle changes break out to super after being applied, while the repeat cases
            // return true whenever a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop forward to the service. Previous and next go through the service
     * only when it plays this playlist; otherwise they move the local current index and redraw the
     * list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before the intent, so the play
                        // request applies to it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent audioIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        audioIntent.putExtra(
                                "com.PelriTix.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0)
                        );
                        audioIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                        startService(audioIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(audioIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(audioIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays another playlist, or none, the buttons only move the
                    // highlighted track here without touching playback.
                    if (isPlayingThisPlaylist()) {
                        Intent audioIntent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent audioIntent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between sequential and shuffle and confirms with a toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with a
                // toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
                    break;
            }
        }
    }

    /**
     * Makes the index current, then looks the item up through the adapter, so it needs the adapter
     * to exist and the index to be an adapter position. With an item and a service it sends a play
     * intent for the index, clears the cached title view so the next update pulls fresh text, then
     * binds if needed or redraws the controls.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                audioIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);
                trackTitleView = null;

                // Binding uses the play intent itself; serviceBinding is set so onStart does not
                // bind a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            audioIntent,
                            playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the cast requires the bound
            // service's binder to be a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused player on this playlist makes the time display blink.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // Reconciles playlists: a non-empty service list that is the same playlist is adopted
            // here, so both share one current index; an empty or missing service list is replaced
            // by this one. A different non-empty list is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                // Restore player state
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track always plays. A fresh launch plays track 0 only when the
                // service is stopped or paused on another playlist; for example, reopening while
                // the same playlist is paused leaves it paused. Both requests are cleared
                // afterwards.
                if (autoPlayTrack >= 0) {
                    // Explicitly play a track from the playlist
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // Play the playlist on a fresh launch
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // On connection the cache is pointed at CACHE_FILENAME and this activity's own cache
            // file is preloaded.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Initialize the cache system
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.preloadFile("Radio249325_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private static String getAnalyticsEvent() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249325_activity_title);
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, appends the URI when the item
     * is shareable, uses the URI alone when there is no title, and wraps the result in the
     * listening_to string. Example: title "T", artist "A", year "Y" and no album give "T (A, Y)".
     * A null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist .length() > 0));
                boolean haveYear = ((year != null) && (year .length() > 0));
                // The parenthesis is added only when at least one of album, artist or year is
                // present; a bare title stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    String info = title + " (";
                    if (haveAlbum) {
                        info += album;
                        if (haveArtist) {
                            info += ", " + artist;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            info += artist;
                            if (haveYear) {
                                info += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";
                    title = info;
                }

                nowPlayingText = title;

                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts from the service are ignored unless it plays this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant, because valueOf throws
                // for null or any other value.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, clears the position and refreshes
                    // the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row markers follow playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position drives both the seek bar, when one was found, and the time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setTimeText(formatted);
                } else {
                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    String formatted = TimeFormatter.format(position);
                    setTimeText(formatted);
                }
            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a non-empty one is blanked while the
                // player is stopped, matching the Stopped case above.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // A stopped player clears the title unless it shows the "no track" text
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's current playlist, keep this screen's repeat and
     * shuffle modes, sync it with the service and redraw. NOT_LOADED starts an expansion from
     * resources, and ERROR stops progress only for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so the comparison is against the list
                // the service may already be playing.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the assignment below, because getPlaylistMode reads
                // the current playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249325_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved back through the manager; the expansion
                    // path has no such call because it asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            } else if ("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.PelriTix.Radio249325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio249325_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is stopped even when the manager had no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.PelriTix.Radio249325.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Carries the service's current track and playback state over to a new playlist, then hands
     * that playlist to the service. The service's own index is kept when it still points at the
     * service's current item; otherwise the item is searched for in the new list, first as an item
     * and then by URI.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // prepare must run before matches. If the service holds a different list
                // that is not the same playlist, the method returns here and the service keeps its
                // own list.
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if neither search finds the service's item the index stays -1,
                    // which is not valid, so the new list keeps its own current index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes on the service's playback state, so a paused player stays
                // marked as paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Always OFF; the repeat choice saved in preferences is not read back here.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Collapses the refresh item's action view and drops any recorded request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * With the menu item present the progress view is expanded at once; before the menu exists the
     * request is only recorded for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PelriTix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, then stores its enum name
     * under PLAYLIST_MODE in the shared audio preferences; commit writes synchronously. Menu calls
     * pass a null message, so no toast is shown for them.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Created with the activity on the main thread, so callbacks from lookup tasks can post UI
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Runs once per second while playing: reads the position, shows it (-1 reads as "0:00"), and
     * reposts itself on the seek bar or the time view. The loop ends on the first tick that finds
     * the player not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setTimeText(formatted);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String formatted = TimeFormatter.format(position);
                        setTimeText(formatted);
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

    /**
     * Builds a playlist holding only path, modes and owner, installs it as the manager's current
     * playlist, and asks the manager to expand it from the four resource arrays and save the
     * result to the same JSON file that loadPlaylist reads. Refresh progress runs until the
     * manager answers.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.PelriTix.Radio249325.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio249325_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249325/radio_playlist_596408_412595_249325";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio249325_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_TRACK_FILES_RES_ID);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TRACK_TITLES_RES_ID);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TRACK_TYPE_RES_ID);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249325_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private SharedPreferences getPlayerPreferences()
    {
        // These preferences hold the shuffle and repeat choices; scroll position and track state
        // go to getPreferences instead.
        return getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void loadPlaylist(long maxCacheTimeMS)
    {
        // Asks the manager to read the saved JSON playlist no older than maxCacheTimeMS; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.PelriTix.Radio249325.PlaylistManager.action.LOAD",
                null,
                this,
                Radio249325_PlaylistManager.class
        );

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249325_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTimeMS);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // The gate used by the receivers and the controls: a service and a playlist exist and the
        // service's playlist is the same playlist.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as -1, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty; a null item still
     * gets ringtone-type and share entries under a generic title.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also needs a phone-capable device, matching the check in
                // setRingtone.
                if (canSetRingtone) {
                    if (isPhone())
                        menu.add(CONTEXT_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification)
                    menu.add(CONTEXT_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                if (canSetAlarm)
                    menu.add(CONTEXT_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                if (canShare)
                    menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick toggles replace the text instead of queueing new
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    // Toggles the time display on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the next one shows it again.
     */
    private boolean blinkVisible = false;

    private void startBlinking()
    {
        // Started when playback pauses on this playlist; stopBlinking ends it.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Stopping also forces the time back to visible, so a blink cannot leave it hidden; it
        // does nothing before the time view has been looked up.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Looked up lazily and cached until onStop clears it.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void setTimeText(String timeText)
    {
        // The view is cached after the first lookup, which the blinker and the progress loop rely
        // on.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the last title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The playlist is installed as the manager's current playlist before the SAVE intent is sent,
     * with the same filename that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.PelriTix.Radio249325.PlaylistManager.action.SAVE",
                null,
                this,
                Radio249325_PlaylistManager.class
        );

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249325_playlist.json");
        Radio249325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while playing this playlist; in every other case play shows
        // instead.
        boolean visible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Background pass that reconciles cache entries with the files on disk and with playback. It
     * checks isCancelled on every track, so cancelling in onStop ends it early, and it returns
     * whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Radio249325 activity;

        @Override
        protected final Boolean doInBackground(Void[] args)
        {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled every file check below counts as missing.
                boolean cacheOk = CachePreferences.isCacheEnabled();
                boolean syncDownloads = CachePreferences.isAutoDownloadEnabled();

                AudioItem servicePlayingItem = null;
                boolean playlistPlaying = false;

                int trackCount;
                // With a service present, playback state is synced too; when another playlist
                // plays, an empty item stands in for the playing item so no row matches it.
                if (activity.audioService != null) {
                    playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistPlaying)
                        servicePlayingItem = activity.audioService.getCurrentItem();
                    else
                        servicePlayingItem = AudioItem.empty();
                    trackCount = activity.playlist.size();

                    for (int track = 0; (track < trackCount) && !isCancelled(); track += 1) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean isPlayingItem = item.isSameAs(servicePlayingItem);

                        // Sync cache status with file system
                        if (activity.audioCacheService.hasEntry(key)) {
                            // A downloaded entry whose file is gone loses its downloaded flag, and
                            // an entry in DOWNLOADED state gets the flag when its file exists or
                            // drops to NONE when it does not.
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            boolean fileExists;

                            if (cacheItem.downloaded) {
                                // Check if the cached file still exists
                                if (cacheOk &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    fileExists = true;
                                else
                                    fileExists = false;
                                if (!fileExists) {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the cached file still exists
                                if (cacheOk &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    fileExists = true;
                                else
                                    fileExists = false;
                                if (fileExists) {
                                    activity.audioCacheService.setItemDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Read from the entry fetched before the updates above.
                            CacheItem.CacheState status = cacheItem.state;

                            // Sync cache status with internal state
                            if (syncDownloads && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!playlistPlaying || !isPlayingItem)) {
                                // PLAYING or STREAMING entries that are not the service's current
                                // track of this playlist are set to STOPPED.
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // or PAUSED when paused; any other state leaves it as it is.
                        if (playlistPlaying && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-system checks run.
                    trackCount = activity.playlist.size();

                    for (int track = 0; (track < trackCount) && !isCancelled(); track += 1) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null)
                            continue;

                        String key = item.uri;

                        // Sync cache status with file system
                        if (activity.audioCacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            boolean fileExists;
                            if (cacheItem.downloaded) {
                                // Check if the cached file still exists
                                fileExists = cacheOk && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the cached file still exists
                                fileExists = cacheOk && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for AsyncTask.
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread; a cancelled pass changes nothing on screen.
            if (isCancelled())
                return;

            if (changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's private preferences; refreshPlaylistView reads the row back.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Example: an empty or unlaid list reports -1, which is stored as 0.
        if (index == -1)
            index = 0;
        // Save current scrolled position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners,
     * otherwise swaps its playlist; then scrolls to the saved row. With a playlist and a service
     * it settles any pending auto-play, but here an explicit track also plays only when the
     * service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio249325
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore previous scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Explicitly play a track from the playlist
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                // Play the playlist on a fresh launch
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: autoStartPending is left untouched.
                return;
            }
            autoStartPending = false;
        }
    }


    /**
     * The four string-array resources the playlist is built from, in the order fromResources and
     * the expand intent expect: files, titles, descriptions, track types.
     */
    private static final int PLAYLIST_TRACK_FILES_RES_ID = R.array.Radio249325_track_files;
    private static final int PLAYLIST_TRACK_TITLES_RES_ID = R.array.Radio249325_track_titles;
    private static final int PLAYLIST_TRACK_DESCRIPTIONS_RES_ID = R.array.Radio249325_track_descriptions;
    private static final int PLAYLIST_TRACK_TYPE_RES_ID = R.array.Radio249325_track_types;
    /**
     * Request code for the system settings screen, separate from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING = 3;

    /**
     * Context menu group ids; the group picks the action and the item id carries the track index,
     * so each group needs its own value.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_PARK = 18;
    private static final int CONTEXT_GROUP_QUIT_DOWNLOADING = 13;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Bundle keys for state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TI_TITLE = "TrackInfoTitle";
    private static final String KEY_TI_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TI_ARTIST = "TrackInfoArtist";
    private static final String KEY_TI_YEAR = "TrackInfoYear";
    private static final String KEY_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TI_DESC = "TrackInfoDescription";
    private static final String KEY_TI_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Preference keys: list index, current track and player state go to the activity's own
     * preferences, and the two mode keys go to AUDIO_PREFERENCES_NAME.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle key for progressPending.
     */
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String AUDIO_PREFERENCES_NAME = "com.PelriTix.AudioActivity";

    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable consults.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

}
