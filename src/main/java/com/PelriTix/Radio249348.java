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
 * Receives taps on the control buttons through onClick, and the list adapter's row clicks and row
 * context menus through the two PlaylistAdapter listener methods. Each adapter callback is handed
 * a row index that is used directly as an index into playlist.
 */
public class Radio249348 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Sound types handed to SetRingtoneService and getRingtoneTypeName. They are 1, 2 and 4, while
     * the permission request codes for the same three actions are 1, 2 and 3, so
     * checkStoragePermission and onRequestPermissionsResult both map request code 3 to type 4 for
     * the alarm sound.
     */
    private static final int TRACKTYPE_RINGTONE = 1;
    private static final int TRACKTYPE_NOTIFICATION_SOUND = 2;
    private static final int TRACKTYPE_ALARM_SOUND = 4;
    /**
     * Context menu group ids. onCreateTrackMenu adds each entry with one of these as group id and
     * the row index as item id, and onContextItemSelected switches on the group id and reads the
     * row back from the item id. The alarm entry uses 3 rather than the alarm type 4, so only the
     * ringtone and notification group ids equal their sound types.
     */
    private static final int CONTEXT_MENU_RINGTONE = TRACKTYPE_RINGTONE;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = TRACKTYPE_NOTIFICATION_SOUND;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INDIVIDUAL_AUDIO_PAUSE = 16;
    private static final int CONTEXT_MENU_INDIVIDUAL_AUDIO_STOP = 17;
    private static final int CONTEXT_MENU_INDIVIDUAL_AUDIO_PLAY_FROM_CLICK = 14;
    private static final int CONTEXT_MENU_INDIVIDUAL_AUDIO_TOGGLE_FROM_CLICK = 15;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_RESET = 18;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Ids of the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog: DIALOG_GETTING_TRACK_INFO is the progress dialog shown while details are
     * fetched, DIALOG_TRACK_INFO the dialog that shows them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys under which onSaveInstanceState stores the track info, refresh and status state;
     * onCreate reads them back at its start whenever a bundle is present.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_LAST_STREAM_HTML = "LastBad7Html";
    private static final String BUNDLE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_SHOW_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own private preferences, opened with getPreferences and mode 0.
     * savePlaybackState writes all three; refreshList reads back listIndex to scroll the list to
     * the row that was first fully visible.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name, -1 until onCreate resolves it once; both share actions use it
     * to build the fallback text when an item yields none.
     */
    int appNameResId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Which ringtone action (request code 1, 2 or 3) and which row wait for a permission, -1 when
     * nothing waits. They carry the request across the write-settings screen and the runtime
     * permission prompt, and every path that ends the request, whether granted, denied or
     * cancelled, sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or the fetch callbacks,
     * read by onPrepareDialog, and saved and restored with the instance state so the dialog can be
     * rebuilt after a rotation; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose details are being fetched and currentTask the running fetch,
     * kept so the progress dialog's cancel and onDestroy can stop it. A non-null pendingItem in
     * the saved bundle tells onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Stream address compared by isNewHtml: a live stream is only queried again when its address
     * differs from this value. It is restored from the saved bundle in onCreate.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays describe an expandable playlist; the playlist then comes
     * from the manager service, is saved on stop and is reloaded or re-expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; the first of
     * onServiceConnected and refreshList that can act on it starts row 0 and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh progress request made before the options menu
     * existed, for onCreateOptionsMenu to replay; needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; onPrepareDialog only fills the
     * dialog's views when it is set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader sessionRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text and its accent; these are the start values until
     * applyToolbarTheme sets them from the toolbar theme or from the swatch color.
     */
    private int controlColor = -536870913;
    private int controlColorAccent = -536870913;
    private int toolbarColor;
    private boolean serviceBound = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareOption = true;
    /**
     * Visibility the next blink tick applies to the time text; it flips on every tick.
     */
    private boolean blinkState = false;
    private String statusText;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to start playing on launch, from the intent's AutoPlayTrack extra, -1 when there is
     * none; it takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * True from the bindService call until onStop. It keeps onStart from binding a second time
     * while the connection is still pending, and lets onStop unbind a binding whose callback has
     * not arrived yet.
     */
    private boolean bindingRequested = false;
    /**
     * Connection to AudioService. On connect it takes the service reference, refreshes the
     * controls, restarts the time blink when this playlist is paused, reconciles the activity's
     * playlist with the service's, and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Every later use of audioService in this callback and in refreshPlaybackUi is guarded
            // by a null check.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track shows its elapsed time blinking, as the Paused broadcast does; this
            // restores the blink for an activity that binds while playback is already paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                blinkHelper.start();
            }
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service already holds the same playlist, the activity adopts the service's
            // object so the list shows the service's current row and state, and the adapter is
            // pointed at it. A service holding a different, non-empty playlist is left alone.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // A service with no playlist, or an empty one, is given the activity's playlist
                // without starting playback.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both flags are cleared so
            // the start happens once, whichever of this method and refreshList gets there first.
            // Auto-play never interrupts audio that is actually playing, as in refreshList.
            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

        // Only the bound flag is cleared; audioService keeps its old reference until it is
        // reassigned on the next connect or nulled in onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. cacheService stays null until it connects, and each cache
     * action in onContextItemSelected except cancel falls back to starting the service with an
     * intent while it is null. On connect the service is pointed at its data files at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio249348_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            sessionRef = null;
        }
    };
    /**
     * Blinks the elapsed time while playback is paused. Each tick shows or hides currentTimeView
     * and flips blinkState. Every place that stops the blink also forces the view visible, because
     * the timer can stop on an invisible tick.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and the elapsed time from the service's position, -1 meaning no
     * position, which is shown as 0:00. It posts itself again one second later only while the
     * service is playing, so the updates end on their own at pause or stop without being removed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                        return;
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item by putting a description into the listening_to string.
     * With a title, the album, artist and year that are present are added in brackets, comma
     * separated; for example title Song, album Live and year 1999 with no artist give Song (Live,
     * 1999). A shareable item then gets a space and its uri. Without a title only the uri is used,
     * and with neither the description is empty.
     */
    private String getShareText(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String detail = title + " (";
                    if (hasAlbum) {
                        detail = detail + album;
                        if (hasArtist) {
                            detail = detail + ", " + artist;
                        }
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasArtist) {
                        detail = detail + artist;
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasYear) {
                        detail = detail + year;
                    }
                    detail = detail + ")";
                    title = detail;
                }

                // Only shareable items expose their address; other items share the title text
                // alone.
                if (audioItem.isShareable()) {
                    description = (title.length() > 0) ? title + " " : title;
                    description = description + audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // The listening_to format string wraps the description even when it is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs a ringtone action once storage can be written. The request code and row are stored
     * first, because the permission prompt answers later in onRequestPermissionsResult, which
     * reads the row back from pendingItemIndex. When the permission is missing, a rationale dialog
     * comes first if the platform asks for one; when it is already granted, the action runs at
     * once with request code 1, 2 or 3 mapped to type 1, 2 or 4, and the pending state is cleared.
     */
    private void checkStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        // A result of 0 is PERMISSION_GRANTED; any other value means the write permission is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog sends both buttons to this listener: -1 is the
                        // positive (OK) button, which asks the system for the permission, and -2
                        // the negative one, which drops the pending request just as a cancel does.
                        switch (which) {
                            case -1:
                                // The request code is read from the field stored at the start of
                                // the method, so onRequestPermissionsResult receives the same 1, 2
                                // or 3.
                                ActivityCompat.requestPermissions(Radio249348.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio249348.this.pendingPermissionRequest);
                                return;
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly; its result also arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Example: the alarm entry sends request code 3, which becomes sound type 4 here.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, TRACKTYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, TRACKTYPE_NOTIFICATION_SOUND);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, TRACKTYPE_ALARM_SOUND);
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing j as the maximum
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers by expanding the playlist from
     * resources.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.PelriTix.Radio249348.PlaylistManager.action.LOAD", null, this, Radio249348_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249348_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Shows the fetched details of item. The work is posted to handler, so the dialogs are touched
     * on the activity's thread whichever thread the fetch callback runs on. It drops the fetch
     * state, removes the progress dialog, fills the trackInfo fields and sets showingTrackInfo
     * before showDialog, because onPrepareDialog fills the views only while that flag is set.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        resetTrackInfoState();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio249348.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";

                    // StreamInfo.empty() is compared by reference; onPrepareDialog passes that
                    // value when it skips the query for an address already in lastHtml, and then
                    // only the item's own title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Station and song title Tune give Station, a blank
                        // line, then Tune. An empty song title leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status is reported as online. Each following line formats one
                        // listener count or the bitrate into its string resource, separated by the
                        // platform line separator.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Stream details carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    Radio249348.this.showDialog(DIALOG_TRACK_INFO);
                    Radio249348.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Drops the pending fetch, its task and its item.
     */
    void resetTrackInfoState() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Starts a newly filled dialog at the top, since onPrepareDialog scrolls the description to
     * trackInfoScrollY.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: onPrepareDialog fills the track info dialog from the fields when it is
     * shown.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Makes row i current and asks the service to play it. The local playlist's current index is
     * set first in any case, but nothing is sent unless the adapter has an item at i and the
     * service reference exists. The service then receives the whole playlist and a play intent
     * carrying the row as TRACK_INDEX.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (playlistAdapter != null) {
            selectedItem = (AudioItem) playlistAdapter.getItem(i);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", i);
            startService(intent);
            // refreshPlaybackUi only writes the title while this reference is null, so dropping it
            // makes the next refresh look the view up again and rewrite it from the service's
            // now-playing text.
            trackTitleView = null;
            // When the connection has dropped, the activity binds again and onServiceConnected
            // refreshes the UI; otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    /**
     * Applies a repeat mode to the service, the local playlist and the shared preferences under
     * REPEAT_MODE, then shows string as a toast when it is non-empty. The options menu passes null
     * to change the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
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

        if (string != null && string.length() > 0) {
            showToast(string);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that position
     * names an item, that the item is not a live stream and, for a ringtone (type 1) only, that
     * the device has telephony. Each failed check shows its own long toast; when all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName only accepts 1, 2 or 4, so ringtoneType must be a
                        // sound type here and never a request code.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * The time view is looked up on first use and kept; while the layout has none, the text is
     * dropped without error.
     */
    private void setTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }

    }

    /**
     * statusText is stored even when no title view exists, so the text is saved with the instance
     * state and the Stopped and now-playing handlers can compare against it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Maps a sound type to its display name; any value other than 1, 2 or 4 throws
     * IllegalArgumentException, request code 3 included.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case TRACKTYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case TRACKTYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TRACKTYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The base Playlist, carrying path, owner class, the current shuffle mode and
     * repeat mode OFF, is put into the manager's static slot before the intent is sent. A
     * PLAYLIST_EXPANDED broadcast later delivers the result and hides the refresh progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249348.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio249348_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio249348/radio_playlist_596408_412595_249348";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio249348_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249348_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249348_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249348_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249348_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249348_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows playlist in the list and then handles a pending auto-play. The adapter is created on
     * the first call and later only given the new playlist, and the list scrolls to the row saved
     * by savePlaybackState. Auto-play follows the same rules as onServiceConnected; while the
     * service is not connected both flags are kept for that callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context and as both row listeners, together
            // with the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249348));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Row 0 when no position was saved yet.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stopped, or paused on another playlist: the same test as onServiceConnected, so
                // a paused track of this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    // Nothing is pending, so there is no flag to clear.
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }

    }

    /**
     * Asks the user to allow writing system settings before a ringtone action. OK opens the
     * system's manage-write-settings screen for the package in the URI with request code 50, and
     * onActivityResult picks the action up again from pendingPermissionRequest and
     * pendingItemIndex. Cancel, any other button, and a dismissed dialog drop the pending request.
     */
    private void requestWriteSettingsPermission(int dialogId, int index) {
        pendingPermissionRequest = dialogId;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.PelriTix"));
                            Radio249348.this.startActivityForResult(intent, 50);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Radio249348.this.pendingPermissionRequest = -1;
                            Radio249348.this.pendingItemIndex = -1;
                        } else {
                            Radio249348.this.pendingPermissionRequest = -1;
                            Radio249348.this.pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts with a service reference and a playlist to hand over; the service is given
        // newPlaylist at the end whether or not it held a playlist before.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new playlist to the playlist field before calling, so
                // newPlaylist and playlist are one object there. When the service's playlist does
                // not match it and is a different playlist altogether, the method returns without
                // handing anything over.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service on the track it is playing. The service's own index is
                    // kept when its item is still the service's current item; otherwise the
                    // current item is looked up in the new playlist by item, then by uri, and -1
                    // means it was not found. Example: the service's index is -1 but its current
                    // item sits at row 3 of the reloaded list, so indexOf gives 3 and that row
                    // becomes current.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist also takes the service's playback state, so its rows reflect
                // playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PelriTix.AudioActivity", 0);
    }

    /**
     * Shuffle mode in order of precedence: the local playlist's, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list position and the playlist's playback state and current index. -1 from
     * findFirstCompletelyVisibleItemPosition, as with an empty list or a row taller than the
     * screen, is saved as row 0. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares playlists with isSamePlaylist, not by reference, and is false when either side is null.
     * Most service-driven UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the telephony service is unavailable or reports a phone type other than 0
     * (PHONE_TYPE_NONE); only a device that answers with no phone type counts as lacking
     * telephony, and then the ringtone entry and action are refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows the refresh item's progress by expanding its action view. Before the options menu
     * exists the request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * The pending flag is cleared in every case, so a later menu creation does not show progress
     * for a refresh that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time and play or pause button in line with the service, but only while the
     * service plays this playlist. Without a current track the time reads 0:00. While playing,
     * progressRunnable is posted to start the one-second updates.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only rewritten when the title view has been dropped, as playTrack
                // and onStop do; setTitleText then looks the view up again.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }

                setTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }

    }

    /**
     * Saves the playlist through the manager; like expandPlaylist, it puts the Playlist object
     * into the manager's static slot before sending the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249348.PlaylistManager.action.SAVE", null, this, Radio249348_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249348_playlist.json");
        Radio249348_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative rows are ignored; any other tapped row starts playing.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * row, which onContextItemSelected reads back. Nothing is added for an invalid row; the track
     * info entry needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(CONTEXT_MENU_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasTelephony()) {
                    contextMenu.add(CONTEXT_MENU_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
                }

                if (canSetNotificationSound) {
                    contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarmSound) {
                    contextMenu.add(CONTEXT_MENU_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    contextMenu.add(CONTEXT_MENU_SHARE, i, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio249348_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent reachability is answered by the static shared helper with the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. Below API level 23 writing settings needs no grant; from 23
     * on Settings.System.canWrite decides. When allowed and both pending values are set, the
     * ringtone action moves on to the storage permission; when refused, the pending request is
     * dropped. The result is always passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this)) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        checkStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and plays
     * its current row, row 0 when there is no playlist. Previous and next go through the service
     * while it plays this playlist; otherwise they only move the local playlist's cursor and
     * redraw the list, without starting playback. Shuffle flips between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, a missing mode counting as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: the mode is ONE_TRACK, so this tap sets ALL_TRACKS and shows
                // repeating_all_songs.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice: the item id is the row and the group id the action, as
     * set up in onCreateTrackMenu. Handled groups return true even when their checks fail; an item
     * id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex;
        trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch from pendingItem.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Ringtone actions first need permission to write system settings, then storage
                // permission; request codes 1, 2 and 3 stand for ringtone, notification sound and
                // alarm.
                case CONTEXT_MENU_RINGTONE:
                    if (canSetRingtone) {
                        if (this.canWriteSettings()) {
                            checkStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    return true;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            checkStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    return true;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            checkStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    return true;
                // The share text comes from getShareText, with the app name used when it is empty;
                // the SEND intent is started directly, without a chooser.
                case CONTEXT_MENU_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String itemDescription = this.getShareText(audioItem);
                                if (itemDescription.length() == 0) {
                                    itemDescription = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", itemDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Downloads a non-live, downloadable item and plays it when done. The play request
                // is wrapped in a PendingIntent for AudioService carrying the row, playlist id,
                // manager prefix and title, plus a second PendingIntent that reloads the saved
                // playlist. The cache service runs the download, bound if possible, otherwise
                // through an intent with AUTOPLAY set.
                case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            String managerAction = Radio249348_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", managerAction);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.PelriTix.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Radio249348_PlaylistManager.createLoadIntent(this, "Radio249348_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Extras do not count when the system matches PendingIntents, and
                            // flags 0 return an existing match unchanged, so a shared code would
                            // let a later download reuse an earlier intent with its old row and
                            // title.
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Queues a download without play-on-completion; live streams and items that are
                // not downloadable are skipped.
                case CONTEXT_MENU_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }

                    }
                    return true;
                // Both play-from-click groups simply play the row.
                case CONTEXT_MENU_INDIVIDUAL_AUDIO_PLAY_FROM_CLICK:
                case CONTEXT_MENU_INDIVIDUAL_AUDIO_TOGGLE_FROM_CLICK:
                    playTrack(trackIndex);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop only act when the row is the service's current track in this same
                // playlist, so the entry on any other row does nothing.
                case CONTEXT_MENU_INDIVIDUAL_AUDIO_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case CONTEXT_MENU_INDIVIDUAL_AUDIO_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Resets the row's cached progress to 0 and redraws the list. For the row the
                // service is playing, the playback position is reset too; for other rows the reset
                // needs the bound cache service.
                case CONTEXT_MENU_CACHE_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean shouldRefresh = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // The current track's position is reset before its cache entry is reset.
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            shouldRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            shouldRefresh = true;
                        }

                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, through the bound service or by starting it with a
                // DELETE intent.
                case CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.PelriTix.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }

                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and chooses where the playlist comes from. The controls stub is inflated
     * and the buttons wired, the list gets its layout manager, saved track info and refresh state
     * are restored from the bundle, and the auto-play flags are set from the intent. The playlist
     * is then loaded through the manager, built from resources, or, while the manager is already
     * loading or expanding, left to its pending broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249348_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(ViewStub.GONE);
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

        // The list must exist before refreshList runs, since refreshList returns early without it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // trackInfoActive becomes true when the dialog was showing or a fetch was under way before
        // recreation.
        boolean trackInfoActive = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            trackInfoActive = showingTrackInfo;
            lastHtml = bundle.getString(BUNDLE_LAST_STREAM_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            // The restored title appears at once, before the service is bound.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restoring the refresh flags lets onCreateOptionsMenu keep the refresh item and
            // replay its progress after a rotation.
            startProgressWhenReady = bundle.getBoolean(BUNDLE_REFRESH_PROGRESS);
            needRefreshAction = bundle.getBoolean(BUNDLE_SHOW_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch: not from a notification and not after recreation.
        boolean autoPlay = !fromNotification;
        if (bundle != null) {
            autoPlay = false;
        }
        autoPlayOnStart = autoPlay;

        // A manager that is already loading or expanding will broadcast its result, so no second
        // request is sent.
        if (!Radio249348_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment stores the expandable test in playlistExpandable as well as branching
            // on it.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio249348_track_types, R.array.Radio249348_track_files)) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. While track info is being restored the maximum age is
                // 0 instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoActive) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio249348/radio_playlist_596408_412595_249348";
                playlistExpander = playlistExpander.fromResources(this, R.array.Radio249348_track_files, R.array.Radio249348_track_titles, R.array.Radio249348_track_descriptions, R.array.Radio249348_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Without a bundle these flags were not restored, so they are computed here; the
                // refresh progress is shown only while the manager is expanding.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249348_track_types, R.array.Radio249348_track_files);
            }

            if (Radio249348_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the control color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The track info dialog inflates trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from; its OK button
     * and cancel both clear showingTrackInfo. The progress dialog's cancel stops the running fetch
     * and removes the dialog, so the next showDialog builds a new one and onPrepareDialog runs
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel only cleans up while a fetch is running; once currentTask is
                        // null, pendingItem and the dialog are left as they are.
                        if (Radio249348.this.currentTask != null) {
                            Radio249348.this.currentTask.cancel(true);
                            Radio249348.this.currentTask = null;
                            Radio249348.this.pendingItem = null;
                            Radio249348.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Inflates the options menu. The share item is removed or shown as an action with the share
     * icon; the refresh item is kept only when needRefreshAction is set, and refreshMenuItem is
     * captured so showRefreshProgress and hideRefreshProgress can reach it, replaying a progress
     * request made earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (!showShareOption) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            MenuItem menuItem = shareMenuItem;
            if (shareMenuItem != null) {
                MenuItem menuItem2 = shareMenuItem;
                menuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                    MenuItem menuItem3 = menuItem;
                    menuItem3.setShowAsAction(showAsAction);

                    menuItem3.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }

        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();

    }

    /**
     * Options menu actions. Refresh saves the list position and rebuilds the playlist through the
     * manager. Share prefers the service's now-playing text and appends the current item's uri
     * when it is shareable; without a current track in the service it describes the local
     * playlist's current row, and in the end falls back to the app name. Items not handled here,
     * and the shuffle items, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = getShareText(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                handled = false;
        }

        // Unhandled items, including the two shuffle choices, go to the base class, whose answer
        // is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }
        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the progress dialog it starts the details
     * fetch for pendingItem: an error runnable without an item, a status query for a live stream,
     * an asset task for packaged files and a stream tag task otherwise. For the track info dialog
     * it copies the trackInfo fields into the views, hiding each section's heading, line and text
     * when its value is empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId != DIALOG_TRACK_INFO) {
            if (dialogId == DIALOG_GETTING_TRACK_INFO) {
                // An item is required; without one an error runnable is posted instead of a fetch.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio249348ErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // A live stream is only queried when its address differs from the one held in
                    // lastHtml; otherwise the dialog appears at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.TrackListener streamInfoListener = new Radio249348TrackListener(this, item);
                        StreamInfoTask2 statusTask = new StreamInfoTask2(streamInfoListener);
                        currentTask = statusTask;
                        statusTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }

                } else {
                    pendingItem = item;
                    TrackInfoCallback localListener = new Radio249348TrackInfoCallback(this, item);
                    // Packaged assets are read through a file descriptor; anything else is fetched
                    // by its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(localListener);
                        currentTask = assetTask;

                        try {
                            String filename = item.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                // Example: folder radio and uri a.mp3 give radio/a.mp3; an empty
                                // or missing folder leaves the uri as it is.
                                filename = baseFolder + "/" + filename;
                            }

                            // openFd throws an IOException for assets stored compressed in the
                            // package. The catch then drops the pending fetch and shows the
                            // item's title and description without tags.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio249348NoInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(localListener);
                        currentTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description all follow the same pattern: a
            // non-empty value shows heading, divider line and text; otherwise all three are GONE.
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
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
                        // The scroll is posted so it runs after the dialog has been laid out with
                        // the new text; before layout there is no content height to scroll
                        // through.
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

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Result of the storage permission request. Request codes 1, 2 and 3 become sound types 1, 2
     * and 4 and run for the stored row when the first result is 0 (PERMISSION_GRANTED); an empty
     * result array, as for a dismissed prompt, counts as denied. The pending request is cleared
     * afterwards in every case, codes passed to the base class included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * An expandable playlist is refreshed when the screen returns. The manager status decides:
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio249348_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks the instance as carried over a configuration change; onPause clears the mark
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state for onCreate. The pending item is stored only during a fetch, so
     * its presence tells onCreate to treat track info as active. The scroll offset is read from
     * the dialog only while it is showing; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        bundle.putString(BUNDLE_LAST_STREAM_HTML, lastHtml);
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(BUNDLE_REFRESH_PROGRESS, startProgressWhenReady);
        bundle.putBoolean(BUNDLE_SHOW_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, and
     * registers the three local receivers, each guarded so it is registered once until onStop
     * removes it. refreshPlaybackUi then updates the controls from a service reference kept from
     * an earlier connection; on a first start it does nothing until onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent playIntent = new Intent("com.PelriTix.audio.action.START", (Uri) null, this, AudioService.class);
            playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: unbinds the service and unregisters the receivers, nulling them so onStart
     * registers fresh ones, and cancels the cache sync task.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when the manager is not busy saving or expanding.
        if (playlistExpandable && !Radio249348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync pass stops between rows, and its onPostExecute skips the redraw for a cancelled
        // task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind whose callback has not arrived; both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the title view makes the next refreshPlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * color is the toolbar swatch, -1 meaning none; a real color also becomes the controls'
     * background. color2 goes to applyToolbarTheme, where -1 again means taking the color from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarTheme(color2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets the control tint and applies it to the play, pause and stop icons and the title and
     * time text. With i of -1 the color is the primary color of the toolbar theme, and when no
     * theme attribute is set controlColor keeps its previous value. The accent starts as the
     * control color and becomes the theme's text color, with the control color as fallback, when a
     * theme exists.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = i;
            }

        } else {
            controlColor = i;
        }

        controlColorAccent = controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColorAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, which may be the
     * same object, and stores it in the shared preferences as PLAYLIST_MODE, with an optional
     * toast. The shuffle button passes a message, the options menu null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string) {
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

        if (string != null && string.length() > 0) {
            showToast(string);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to onCancelListener.
     */
    private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when bl is true and the service is playing this playlist; in
     * every other case play is shown and pause hidden.
     */
    private void updateControls(boolean bl) {
        bl = bl && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(bl ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int n = bl ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(n);
        }

    }

    /**
     * True when s is non-null and differs from lastHtml; a null address never counts as new, so no
     * query is started for it.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastHtml);
    }

    /**
     * Below API level 23 apps may write system settings without a separate grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use with empty text
     * and then reused, so quick successive messages replace each other.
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
     * Takes results from the playlist manager. LOADED and EXPANDED both replace the local playlist
     * with the manager's loaded one, reset repeat to OFF while keeping the shuffle mode, sync it
     * into the service and redraw the list; LOADED also saves it, and EXPANDED hides the refresh
     * progress. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR hides the progress
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new playlist when it
                // has none or holds the same playlist as the old one.
                boolean useLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio249348.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio249348_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }

            } else if ("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useExpandedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio249348.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio249348_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (useExpandedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if (!"com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PelriTix.Radio249348.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires the exact enum name; any other STATUS string throws
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Turns the audio service's broadcasts into UI changes, ignoring all of them unless the
     * service is playing this playlist. STATE_CHANGED switches controls, blink and progress for
     * each playback state and redraws the list; POSITION_CHANGED updates the time;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.PelriTix.extra.STATE");
                    intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an exact PlaybackState name for valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            // The pause button shows as soon as preparing starts, and the elapsed
                            // time is reset to 0:00 and kept visible.
                            updateControls(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updateControls(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On pause the play button returns and the elapsed time starts blinking.
                        case Paused:
                            updateControls(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up here if it is not known yet, so a Stopped
                            // broadcast resets it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updateControls(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped track's title is cleared, except when the title already
                            // reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state broadcast for this playlist.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: with the service stopped and statusText Old Song, a new text Next
                    // Song becomes an empty title; with statusText equal to no_track, or null,
                    // Next Song is shown. An empty or missing text shows no_track.
                    String nowPlaying = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                    String text;
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        text = nowPlaying;
                        if (audioService != null) {
                            text = nowPlaying;
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                text = nowPlaying;
                                if (statusText != null) {
                                    if (statusText.equals(getString(R.string.no_track))) {
                                        text = nowPlaying;
                                    } else {
                                        text = "";
                                    }
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTitleText(text);
                } else if (!"com.PelriTix.broadcast.TRACK_CHANGED".equals(action)
                        && "com.PelriTix.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitleText(error);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the current playback, off
     * the main thread, and returns whether any entry changed. For each playlist item with an
     * entry, a downloaded flag is dropped when caching is off or the file is gone, a DOWNLOADED
     * state without the flag gains it or falls back to NONE, queued items are sent for download
     * when auto-download is on, and leftover PLAYING or STREAMING marks become STOPPED. The item
     * being played is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249348 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The cache preferences are read once for the whole pass.
                boolean cacheOfflineMode = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                int i;
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is only taken from the service while it plays this
                    // playlist; otherwise AudioItem.empty() is compared, and the row marking below
                    // still requires isPlayingThisPlaylist.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    i = 0;

                    while (true) {
                        // Cancellation is checked before each row, so onStop's cancel ends the
                        // pass between rows.
                        if (i >= n || this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cache = activity.cacheService.getItem(uri);
                                boolean isOffline2b = cache.downloaded;
                                boolean isOffline2a;
                                if (isOffline2b) {
                                    // A file counts as present only when caching is enabled, the
                                    // entry has a file name and that file exists at the service's
                                    // path.
                                    if (cacheOfflineMode && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                        isOffline2a = true;
                                    } else {
                                        isOffline2a = false;
                                    }

                                    if (!isOffline2a) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOfflineMode && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                        isOffline2b = true;
                                    } else {
                                        isOffline2b = false;
                                    }

                                    if (isOffline2b) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.CacheState cacheState = cache.state;
                                // Queued entries are only queued again with auto-download on, and
                                // never for live streams or items that cannot be downloaded.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current one is left over from an earlier track, so
                                    // it becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The playing row is marked after the entry checks, so its live state
                            // wins over the stored one.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService service;
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }

                                    service.setItemStatus(uri, cacheState);
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without a service reference only the downloaded-file checks run; no playing
                    // marks are touched.
                    i = activity.playlist.size();
                    int index = 0;

                    label284:
                    while (true) {
                        while (true) {
                            if (index >= i || this.isCancelled()) {
                                break label284;
                            }

                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.hasEntry(uri)) {
                                    CacheItem cache = activity.cacheService.getItem(uri);
                                    boolean isOffline;
                                    if (cache.downloaded) {
                                        if (cacheOfflineMode && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                            isOffline = true;
                                        } else {
                                            isOffline = false;
                                        }

                                        if (!isOffline) {
                                            activity.cacheService.setItemDownloaded(uri, false);
                                            hasChanges = true;
                                        }
                                    } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheOfflineMode && activity.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                            isOffline = true;
                                        } else {
                                            isOffline = false;
                                        }

                                        if (isOffline) {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        hasChanges = true;
                                    }
                                }
                            }

                            ++index;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boxed result is cast back in onPostExecute.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean hasChanges = (Boolean) o;
            if (!this.isCancelled() && hasChanges && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
