/*
 * Runs a screen that lists a fixed set of audio tracks and streams, plays them through a bound
 * AudioService and keeps its play, pause and stop buttons, title, seek bar and elapsed time in
 * step with that service. The playlist is built straight from resource arrays, or, when it must be
 * expanded, from a background playlist manager service that loads, expands and saves it and
 * reports back through local broadcasts. Both paths end in refreshTrackList, and where a service
 * is bound, in syncPlaylistWithService. The service is bound and the three receivers are
 * registered in onStart, and all of them are released in onStop. A long press on a track offers
 * ringtone, notification or alarm use after the needed permissions, sharing, a track info dialog
 * filled by background lookups, and actions on the download cache.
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

public class Radio249344 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioConnection once the bind succeeds and cleared in onDestroy. It stays null before
     * the first bind, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Raised and lowered only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Where it is null, the download, queue and delete actions fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background pass outlives the visible screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated once by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Restored from the bundle and applied by onPrepareDialog after layout. refreshTrackInfoViews
     * sets it back to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * setTrackInfo fills these texts and onPrepareDialog shows them. They are written to the
     * bundle, so the info dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. onPrepareDialog(3)
     * reads it to pick the lookup kind, and it is saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and dropped by resetTrackInfoState once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup returned no stream info. isNewUrl compares against
     * it, so that stream is not queried again until another lookup succeeds.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track list must be expanded by the playlist manager rather than built in
     * place. It is saved in the bundle and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 start once both the playlist and the service exist. It is set only on a
     * fresh launch that did not come from a notification, and is cleared by whichever of
     * onServiceConnected or refreshTrackList handles it first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists and when needRefresh
     * removed the action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that hideRefreshIndicator was called before the menu existed, so
     * onCreateOptionsMenu can replay it; it is kept across recreation through the bundle.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * Activity's own playlist. onServiceConnected may swap it for the service's instance when both
     * describe the same playlist, so the current index and state are shared with the player.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    /**
     * These views are looked up on first use and cached. trackTitleView and seekBar are cleared in
     * onStop, and trackTitleView also in playTrackAt, so they are looked up again and the title
     * gets refreshed.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.
     */
    int appNameResId = -1;
    /**
     * While a permission prompt is open, these hold the request kind (1 ringtone, 2 notification,
     * 3 alarm) and the playlist index of the chosen track; -1 in both means nothing is pending.
     * Every prompt outcome resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme overwrites them from the toolbar theme or from the
     * swatch color.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStop unbinds on the requested flag and then clears both, so onStart
     * never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate both the entries added in onCreateTrackMenu and their handlers in
     * onContextItemSelected. With these values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase flag of the blinking elapsed-time text, flipped on each tick of blinkTimer.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so work posted to it runs on the main
     * thread, where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. When set, it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the playback service binding. It stores the service, redraws the controls,
     * reconciles the two playlists and then carries out any autoplay request left from onCreate.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio249344.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio249344.this.serviceBound = true;
            Radio249344.this.refreshPlaybackUi();
            // When the service holds this playlist and is paused, the elapsed time starts blinking
            // right away, so a paused state looks the same after rotation or return.
            if (Radio249344.this.audioService != null && Radio249344.this.isPlaylistPlaying()
                    && Radio249344.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio249344.this.startBlinking();
            }
            if (Radio249344.this.playlist != null && Radio249344.this.audioService != null) {
                // A non-empty service playlist that is the same playlist is adopted, so list and
                // player share one index. An empty or missing one gets this playlist. A different
                // non-empty playlist in the service is left alone.
                Playlist current = Radio249344.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (Radio249344.this.playlist.isSamePlaylist(current)) {
                        Radio249344.this.playlist = current;
                        Radio249344.this.audioService.playerType = 3;
                        Radio249344.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio249344.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(current);
                        }
                    }
                } else {
                    Radio249344.this.audioService.setPlaylist(Radio249344.this.playlist);
                    Radio249344.this.audioService.playerType = 3;
                    Radio249344.this.audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over autoPlayPending and plays
                // unconditionally, and both requests are cleared so a later rebind does not replay
                // them.
                if (Radio249344.this.autoPlayTrack >= 0) {
                    Radio249344.this.playTrackAt(Radio249344.this.autoPlayTrack);
                    Radio249344.this.autoPlayTrack = -1;
                    Radio249344.this.autoPlayPending = false;
                    return;
                }
                if (Radio249344.this.autoPlayPending) {
                    // Track 0 starts only when the service is idle, or is paused on some other
                    // playlist, so returning to a screen whose playlist is playing does not
                    // restart it.
                    if (Radio249344.this.audioService.isStopped() || (Radio249344.this.audioService.isPaused() && !Radio249344.this.playlist.isSamePlaylist(Radio249344.this.audioService.getPlaylist()))) {
                        Radio249344.this.playTrackAt(0);
                    }
                    Radio249344.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its last value here; only serviceBound tells playTrackAt that it
            // must bind again.
            Radio249344.this.serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding, setting the data file the service works on as soon as it
     * is connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio249344.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio249344.this.cacheBound = true;
            Radio249344.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio249344.this.cacheService.preloadFile("Radio249344_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio249344.this.cacheBound = false;
            // The cache helper is dropped together with the service, since it is not used without
            // one.
            Radio249344.this.cacheHelper = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are ignored until the time view has been looked up. Alternating VISIBLE (0)
            // and INVISIBLE (4), rather than GONE, keeps the view's space, so the controls row
            // does not shift while blinking.
            if (Radio249344.this.timeCurrentView != null) {
                if (Radio249344.this.titleBlinkVisible) {
                    Radio249344.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio249344.this.timeCurrentView.setVisibility(4);
                }
                Radio249344.this.titleBlinkVisible = !Radio249344.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while the service reports playing, so it stops on its own after a pause or stop and
     * must be posted again by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio249344.this.audioService != null) {
                if (Radio249344.this.seekBar != null) {
                    int position = Radio249344.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (position != -1) {
                        Radio249344.this.seekBar.setProgress(position);
                        Radio249344.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio249344.this.seekBar.setProgress(position);
                        Radio249344.this.setTimeText("0:00");
                    }
                    if (Radio249344.this.audioService.isPlaying()) {
                        Radio249344.this.seekBar.postDelayed(Radio249344.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated, and the next tick is posted
                // through the time view instead.
                int position = Radio249344.this.audioService.getPosition();
                if (position != -1) {
                    Radio249344.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio249344.this.setTimeText("0:00");
                }
                if (Radio249344.this.audioService.isPlaying()) {
                    Radio249344.this.timeCurrentView.postDelayed(Radio249344.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, optional details in brackets, then the uri when
     * the item is shareable. For example, title "Song", artist "Ann", no album, year "1999" gives
     * "Song (Ann, 1999)". An item with no title falls back to its uri alone. The result is always
     * wrapped in the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 != null && str2.length() > 0) {
                String str5 = audioItem.artist;
                String str6 = audioItem.album;
                String str7 = audioItem.year;
                boolean z = str5 != null && str5.length() > 0;
                boolean z2 = str6 != null && str6.length() > 0;
                boolean z3 = str7 != null && str7.length() > 0;
                // Details are joined with ", " in the fixed order artist, album, year, skipping
                // empty ones; with none of them, no brackets are added.
                if (z || z2 || z3) {
                    String str8 = str2 + " (";
                    if (z) {
                        str8 = str8 + str5;
                        if (z2) {
                            str8 = str8 + ", " + str6;
                        }
                        if (z3) {
                            str8 = str8 + ", " + str7;
                        }
                    } else if (z2) {
                        str8 = str8 + str6;
                        if (z3) {
                            str8 = str8 + ", " + str7;
                        }
                    } else if (z3) {
                        str8 = str8 + str7;
                    }
                    str2 = str8 + ")";
                }
                if (audioItem.isShareable()) {
                    str = (str2.length() > 0 ? str2 + " " : str2) + audioItem.uri;
                } else {
                    str = str2;
                }
            } else {
                String str3 = audioItem.uri;
                if (str3 != null && str3.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        // Even empty text is wrapped, so a null item still yields the formatted listening_to
        // string.
        return getString(com.PelriTix.R.string.listening_to, str);
    }

    /**
     * Second step of setting a track as a sound, after write-settings access is settled. i is the
     * request kind (1, 2 or 3) and i2 the playlist index. Without storage permission it shows a
     * rationale or asks directly, using i as the request code so onRequestPermissionsResult can
     * resume. With permission it maps the kinds to sound types 1, 2 and 4, which getSoundTypeName
     * names ringtone, notification and alarm.
     */
    private void setRingtoneWithPermission(int i, int i2) {
        this.pendingPermissionRequest = i;
        this.pendingRingtoneType = i2;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) only when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.PelriTix.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is the positive button, which goes on to the system prompt; -2, the
                        // negative button, drops the pending request like any other outcome.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio249344.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio249344.this.pendingPermissionRequest);
                                return;
                            case -2:
                            default:
                                Radio249344.this.pendingPermissionRequest = -1;
                                Radio249344.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio249344.this.pendingPermissionRequest = -1;
                        Radio249344.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The system has no rationale to show, so the prompt is requested directly.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        switch (i) {
            case 1:
                setAsSound(i2, 1);
                break;
            case 2:
                setAsSound(i2, 2);
                break;
            case 3:
                setAsSound(i2, 4);
                break;
            default:
                break;
        }
        // Reached only when permission is already held, so the request is finished and the pending
        // values are reset.
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing j as the maximum age in
     * milliseconds. Callers pass 86400000 (24 hours) or 0. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.PelriTix.Radio249344.PlaylistManager.action.LOAD", null, this, Radio249344_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249344_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Final step of a track info lookup. The pending state is cleared at once, and the dialog work
     * is posted to the main-thread handler whichever thread delivered the result. There the
     * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        resetTrackInfoState(this);
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio249344.this.removeDialog(3);
                    Radio249344.this.setTrackInfo(audioItem, streamInfo);
                    refreshTrackInfoViews(Radio249344.this);
                    Radio249344.this.showingTrackInfo = true;
                    Radio249344.this.showDialog(2);
                    Radio249344.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup, its task and its item.
     */
    static void resetTrackInfoState(Radio249344 radio) {
        // With trackInfoItem null, onSaveInstanceState no longer saves a lookup that has finished.
        radio.infoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    static void refreshTrackInfoViews(Radio249344 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: onPrepareDialog fills dialog 2 from the fields when it is shown.
     */
    static void prepareTrackInfoDialog(Radio249344 radio) {
    }

    /**
     * Fills the info dialog fields. With usable stream info, the title gains a blank line and the
     * current song, and the stream section lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. For example, title "Station" with song "Tune" becomes
     * "Station", an empty line, "Tune". Artist, album and year are always cleared, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String str;
        // Usable means neither null nor the object returned by StreamInfo.empty(), which the
        // lookups pass when they found nothing.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + property + property + streamInfo.getSongTitle() : audioItem.title;
            // A status of 0 is shown as offline, and any other value as online.
            str = getString(streamInfo.status != 0 ? com.PelriTix.R.string.metadata_status_online : com.PelriTix.R.string.metadata_status_offline)
                    + property + getString(com.PelriTix.R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                    + property + getString(com.PelriTix.R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + property + getString(com.PelriTix.R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + property + getString(com.PelriTix.R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            str = "";
        }
        this.trackInfoShoutcast = str;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be separate objects. It stores the enum name, which getCurrentShuffleMode parses back
     * with valueOf. The toast appears only for a non-empty message, so menu calls with null stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist current = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next playlist
                // build reads it.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The service gets the repeat mode through its setter rather than through the playlist field.
     * The mode is stored by enum name under REPEAT_MODE, and a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the caller says playback is
     * running and the service holds this playlist; otherwise play shows. Both buttons are looked
     * up on first use.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = z && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.PelriTix.R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.PelriTix.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * False without a cache service or for a null or empty name. Otherwise it checks whether the
     * file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String str) {
        return this.cacheService != null && str != null && str.length() > 0 && new File(this.cacheService.getFilePath(str)).exists();
    }

    /**
     * True for any uri other than the last one that failed. A null uri never counts as new, so
     * such streams skip the remote lookup and show empty info.
     */
    private boolean isNewUrl(String str) {
        return str != null && !str.equals(this.lastFailedUrl);
    }

    /**
     * First step for Android 6 and later, where canWriteSettings is false. After confirmation it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes with the stored kind and index. Declining or cancelling drops them.
     */
    private void requestWriteSettingsPermission(int i, int i2) {
        this.pendingPermissionRequest = i;
        this.pendingRingtoneType = i2;
        showConfirmDialog(getString(com.PelriTix.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        Radio249344.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                    default:
                        Radio249344.this.pendingPermissionRequest = -1;
                        Radio249344.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio249344.this.pendingPermissionRequest = -1;
                Radio249344.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it is the same list
    private void syncPlaylistWithService(Playlist loaded) {
        // A missing service or a null list changes nothing. With no service playlist, the loaded
        // list is handed over directly.
        if (this.audioService != null && loaded != null) {
            Playlist existing = this.audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's but is the same playlist,
                // the current position carries over. The service's index is kept if it still
                // points at the service's current item; otherwise that item is looked up in the
                // loaded list, first as an item and then by uri. For example, if the item playing
                // at index 2 now sits at index 4, the loaded list moves to 4.
                if (!existing.matches((Object) this.playlist)) {
                    if (!existing.isSamePlaylist(loaded)) {
                        // A different playlist in the service is left untouched.
                        return;
                    }
                    int position = existing.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(existing.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // -1 or any index outside the loaded list leaves the loaded list's own index
                    // in place.
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                // The loaded list takes over the service's playback state, so rows render with the
                // right play or pause state.
                loaded.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single Toast created on first call.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the controls. -1 asks for the primary color of the toolbar theme, and if that theme
     * attribute is missing the previous icon color stays. The text color is then derived from the
     * theme for that icon color.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, com.PelriTix.R.attr.toolbar_theme);
            if (themeResId != 0) {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarIconColor = i;
            }
        } else {
            this.toolbarIconColor = i;
        }
        this.toolbarTextColor = this.toolbarIconColor;
        int themeResId2 = ThemeUtils.getThemeResId(this, com.PelriTix.R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId2), this.toolbarIconColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and
        // replaces their colors. The title and time texts take the same icon color.
        ImageView imageView = (ImageView) findViewById(com.PelriTix.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(com.PelriTix.R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.PelriTix.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        TextView textView2 = (TextView) findViewById(com.PelriTix.R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarIconColor);
        }
        ImageView imageView5 = (ImageView) findViewById(com.PelriTix.R.id.stop);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * i is the playlist index and i2 the sound type (1, 2 or 4). The checks run in order: external
     * storage mounted, a playlist present, a valid item, not a live stream, and a phone for
     * ringtones. Each failure ends in a long toast, and only a pass starts SetRingtoneService with
     * the item, its folder and the type.
     */
    private void setAsSound(int i, int i2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(i) ? this.playlist.getItem(i) : null;
                if (item == null) {
                    Toast.makeText(this, com.PelriTix.R.string.error_could_not_get_selected_item, 1).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.PelriTix.R.string.unable_to_set_live_stream, getSoundTypeName(i2)), 1).show();
                } else if (!hasTelephony() && i2 == 1) {
                    Toast.makeText(this, com.PelriTix.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", i2);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(com.PelriTix.R.string.unable_to_set_no_external_storage, getSoundTypeName(i2)), 1).show();
        }
    }

    /**
     * Looks up the time view on first use. Before the controls are inflated, the text is dropped.
     */
    private void setTimeText(String str) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(com.PelriTix.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(str);
        }
    }

    /**
     * Plays index i. The playlist cursor moves first, then the item is taken from the adapter and
     * the play action goes to the service with the index. recyclerView must exist, so this may run
     * only after onCreate.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", i);
            startService(intent);
            // refreshPlaybackUi sets the title only while this view is null, so clearing it makes
            // the next refresh show the new now-playing text.
            this.trackTitleView = null;
            // After a disconnect, the play request still goes out, and a rebind redraws the
            // controls through onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String str) {
        // Kept so the title survives recreation through the bundle, and so the stopped-state
        // checks can tell it apart from the no_track placeholder.
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.PelriTix.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 that setRingtoneWithPermission and
     * onRequestPermissionsResult pass in; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(com.PelriTix.R.string.ringtone);
            case 2:
                return getString(com.PelriTix.R.string.notification_sound);
            case 4:
                return getString(com.PelriTix.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.PelriTix.R.string.Radio249344_activity_title);
    }

    /**
     * Starts a full rebuild. An empty playlist description with path, modes and owner is published
     * as the manager's last playlist, and then the manager is asked to expand it from the four
     * resource arrays and save the result to the JSON file. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PelriTix.Radio249344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249344_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio249344/radio_playlist_596408_412595_249344";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio249344_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", com.PelriTix.R.array.Radio249344_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", com.PelriTix.R.array.Radio249344_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.PelriTix.R.array.Radio249344_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.PelriTix.R.array.Radio249344_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249344_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh action view, or defers that until the menu exists.
        hideRefreshIndicator();
    }

    /**
     * Shows the current playlist: an adapter is created on first call and updated on later calls.
     * The list is scrolled to the row that savePlaybackState stored, and any autoplay request is
     * handled. If the playlist or the service is missing, autoPlayPending stays set for
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.PelriTix.R.layout.audio_list_row_radio249344));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The stored row defaults to 0, so a first launch starts at the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Unlike onServiceConnected, here the intent's track plays only when the service is
            // stopped, or paused on another playlist. The request is cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean a = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean a2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Both the shuffle and the repeat choice live in this private preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored choice, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        SharedPreferences audioPreferences = getAudioPreferences();
        String savedMode = audioPreferences != null ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 meaning none and stored as 0, along with the
     * playlist's playback state and current index. It is skipped before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist as this screen, whether it is
     * playing, paused or stopped. Receivers and controls use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Restores VISIBLE after stopping the timer, so the text is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE (0) reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Without a menu, the request is only recorded; onCreateOptionsMenu calls this again once
     * refreshItem exists.
     */
    private void hideRefreshIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressOnReady = false;
        } else {
            // The menu is not created yet; apply once it is
            this.startProgressOnReady = true;
        }
    }

    /**
     * Used when playback stops: the seek bar goes back to 0, looked up first if needed, and the
     * time shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.PelriTix.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and clears the deferred flag, so an expand requested
     * earlier is not replayed by a later menu build.
     */
    private void showRefreshIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Runs only while the service holds this playlist. With a current track, it shows the
     * position, fills in the title if the view is not cached yet, and starts the once-a-second
     * updater while playing; then it sets the buttons.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's last playlist before starting the save
     * request for the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.PelriTix.Radio249344.PlaylistManager.action.SAVE", null, this, Radio249344_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249344_playlist.json");
        Radio249344_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info), and the item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an index outside the playlist.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, com.PelriTix.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.PelriTix.R.string.audio_context_menu_title);
            }
            // Ringtone use also needs a phone, matching the check in setAsSound.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, i, 0, com.PelriTix.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, com.PelriTix.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, com.PelriTix.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, com.PelriTix.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.PelriTix.R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the storage permission step follows; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i != 50) {
            super.onActivityResult(i, i2, intent);
            return;
        }
        if (canWriteSettings()) {
            if (!(this.pendingPermissionRequest == -1 || this.pendingRingtoneType == -1)) {
                setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingRingtoneType);
            }
        } else {
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.PelriTix.R.id.contentAdLayout));
    }

    /**
     * Only for expandable playlists, the manager's last status decides what happens on return.
     * EXPANDED starts a fresh expansion. SAVED reloads the saved file if it is at most 24 hours
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio249344_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * i is the background color for the controls row, and -1 keeps the current background. i2 goes
     * to applyToolbarTheme, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.PelriTix.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(i2);
    }

    @Override
    protected void setContentView() {
        setContentView(com.PelriTix.R.layout.audio_main);
    }

    /**
     * Sets up the controls, the list and the playlist source. State from the bundle comes first,
     * then the launch intent's autoplay extras; then the playlist is loaded, built or awaited,
     * depending on the manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.PelriTix.R.string.Radio249344_activity_title);
        // The stub becomes the radio control row. Setting the inflated id to NO_ID (-1) leaves the
        // inflated layout's own root id in place.
        ViewStub viewStub = (ViewStub) findViewById(com.PelriTix.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.PelriTix.R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.PelriTix.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.PelriTix.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.PelriTix.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.PelriTix.R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip relayout when adapter
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean z;
        if (bundle != null) {
            // z becomes true when the info dialog was showing or a lookup was in progress; such a
            // restore loads the saved playlist with a maximum age of 0 instead of 24 hours.
            z = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = z;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                z = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        Intent intent = getIntent();
        boolean z2 = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            z2 = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch; recreation and a tap on the playback
        // notification leave the player as it is.
        this.autoPlayPending = bundle == null && !z2;
        // When the manager is idle, the playlist comes either from the manager (load, then expand
        // on PLAYLIST_NOT_LOADED) or straight from the resource arrays. When it is already busy,
        // the screen waits for its broadcast.
        if (!Radio249344_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.PelriTix.R.array.Radio249344_track_types, com.PelriTix.R.array.Radio249344_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !z ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio249344/radio_playlist_596408_412595_249344";
                Playlist.PlaylistExpander a = builder.fromResources(this, com.PelriTix.R.array.Radio249344_track_files, com.PelriTix.R.array.Radio249344_track_titles, com.PelriTix.R.array.Radio249344_track_descriptions, com.PelriTix.R.array.Radio249344_track_types);
                a.expandMode = Playlist.ExpandMode.AUTOMATIC;
                a.shuffleMode = getCurrentShuffleMode();
                a.repeatMode = Playlist.RepeatMode.OFF;
                a.ownerClassName = getClass().getName();
                this.playlist = a.build();
                refreshTrackList();
            }
        } else {
            // The expandable flag is worked out only on a fresh start; a restored bundle already
            // carries it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.PelriTix.R.array.Radio249344_track_types, com.PelriTix.R.array.Radio249344_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio249344_PlaylistManager.isExpanding(this)) {
                hideRefreshIndicator();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys change playback volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.PelriTix.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, which is kept in trackInfoView so onPrepareDialog can fill
     * it each time it is shown. Dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.PelriTix.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.PelriTix.R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both dismissal paths clear the flag, so recreation does not reopen the
                        // dialog.
                        Radio249344.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio249344.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.PelriTix.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the managed
                        // dialog, so it is not restored later.
                        if (Radio249344.this.infoTask != null) {
                            Radio249344.this.infoTask.cancel(true);
                            Radio249344.this.infoTask = null;
                            Radio249344.this.trackInfoItem = null;
                            Radio249344.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * The share action is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
     * removed. The refresh action stays only when needRefresh is set, and a deferred refresh
     * indicator is then replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.PelriTix.R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(com.PelriTix.R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(com.PelriTix.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.PelriTix.R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(com.PelriTix.R.id.refresh);
            if (this.startProgressOnReady) {
                hideRefreshIndicator();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.PelriTix.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the lookup and the blink timer and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items leave z false, so the base class also sees
     * them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z = false;
        switch (menuItem.getItemId()) {
            case com.PelriTix.R.id.refresh:
                // The scroll position is saved before the rebuild, so the list reopens at the same
                // row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case com.PelriTix.R.id.goto_current_track:
                Toast.makeText(this, com.PelriTix.R.string.no_current_track, 1).show();
                z = true;
                break;
            case com.PelriTix.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            case com.PelriTix.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                }
                break;
            case com.PelriTix.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                }
                break;
            case com.PelriTix.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                }
                break;
            case com.PelriTix.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.PelriTix.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.PelriTix.R.id.share:
                // Share text is built in order of preference. The first choice is the service's
                // now-playing text, unless it is the no_track placeholder, followed by the current
                // item's uri if that is shareable. Next is a description of the playlist's current
                // item, and last a line naming the app.
                String str = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.PelriTix.R.string.no_track))) {
                        str = getString(com.PelriTix.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = describeItem(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(com.PelriTix.R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                z = true;
                break;
            default:
                break;
        }
        return z || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog just before it appears. For 2, each section (artist, album, year, stream
     * details, description) shows its heading, divider and text only when its text is non-empty,
     * and is GONE otherwise. For 3, it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.PelriTix.R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title falls back to the track_has_no_title text.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(com.PelriTix.R.string.track_has_no_title));
                }
                View findViewById = this.trackInfoView.findViewById(com.PelriTix.R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(com.PelriTix.R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(com.PelriTix.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(com.PelriTix.R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(com.PelriTix.R.id.album_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(com.PelriTix.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(8);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(com.PelriTix.R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(com.PelriTix.R.id.year_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(com.PelriTix.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(0);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoYear);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(8);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(com.PelriTix.R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(com.PelriTix.R.id.shoutcast_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(com.PelriTix.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(0);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoShoutcast);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(com.PelriTix.R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(com.PelriTix.R.id.description_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(com.PelriTix.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(0);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoDescription);
                        textView5.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.PelriTix.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; an earlier scrollTo would have no content height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio249344.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(8);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams get a stream info lookup, unless this uri failed last time, in
                // which case empty info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask2.TrackListener streamCallback = new StreamInfoTask2.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // An empty result records the uri, so the next request for this
                                // stream skips the network; a real result clears the record.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    Radio249344.this.lastFailedUrl = audioItem.uri;
                                } else {
                                    Radio249344.this.lastFailedUrl = null;
                                }
                                Radio249344.this.showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback fileCallback = new Radio249344TrackInfoCallback(this, audioItem);
                // Files bundled with the app are read from assets under the playlist folder. For
                // example, folder "music" with uri "a.mp3" opens "music/a.mp3", and an empty
                // folder opens "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    this.infoTask = assetInfoTask;
                    try {
                        String str = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + str : str;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio249344.this.showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other file is read remotely from its uri, with the same callback as assets.
                StreamInfoTask remoteFileInfoTask = new StreamInfoTask(fileCallback);
                this.infoTask = remoteFileInfoTask;
                remoteFileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, an error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio249344ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound types 1, 2 and
     * 4. An empty result array, which the platform delivers when the prompt is interrupted, counts
     * as a denial. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Persists the dialog and lookup state and the title. The scroll offset is read from the live
     * view only while the info dialog is showing; otherwise it is not written, and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(com.PelriTix.R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once per start, with BIND_AUTO_CREATE creating it if needed, and
     * registers the three receivers. Because they use LocalBroadcastManager, only broadcasts from
     * inside this app process reach them. The final refresh has an effect only if the service was
     * already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.PelriTix.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds and unregisters the receivers. The cached title view and seek bar
     * are dropped, so the next start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio249344_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding happens only when a bind was requested, since unbindService throws for a
        // connection that is not bound.
        if (this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        showRefreshIndicator();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case com.PelriTix.R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                    // getCurrentShuffleMode reports.
                    if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.PelriTix.R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.PelriTix.R.string.audio_shuffle_is_off));
                        return;
                    }
                case com.PelriTix.R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
                    // missing playlist or mode counts as OFF.
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.PelriTix.R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.PelriTix.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.PelriTix.R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case com.PelriTix.R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case com.PelriTix.R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case com.PelriTix.R.id.play:
                    if (this.audioService != null) {
                        // The service gets this playlist and the playlist's current index, or 0
                        // without a playlist, so play continues from the highlighted row.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.PelriTix.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case com.PelriTix.R.id.prev:
                    // If the service holds this playlist, it moves the track. Otherwise only the
                    // local cursor moves and the list is redrawn to show it.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, 1).show();
                        return;
                    }
                case com.PelriTix.R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, 1).show();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Long-press actions: the item id is the track index and the group id selects the action. An
     * item id of -1 goes to the base class. Every known group returns true, even when its action
     * is not allowed or cannot run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean z = false;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (!this.ringtoneAllowed) {
                    return true;
                }
                // Write-settings access is settled first, and the storage permission step follows
                // in setRingtoneWithPermission.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            case 2:
                if (!this.notificationAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            case 3:
                if (!this.alarmAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            case 4:
                if (!this.shareAllowed) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String text = describeItem(item);
                        if (text.length() == 0) {
                            text = getString(com.PelriTix.R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, com.PelriTix.R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, com.PelriTix.R.string.error_no_playlist, 1).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the matching lookup.
                        this.trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    // Downloads a file that is not a live stream and plays it when the download
                    // finishes. The play request carries the index, playlist id, manager prefix,
                    // title, and a pending intent that reloads the playlist.
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents do not match and replace each other.
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = item3.title;
                        Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249344_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.PelriTix.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio249344_PlaylistManager.createLoadIntent(this, "Radio249344_playlist.json");
                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, com.PelriTix.R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise
                        // AudioCacheService is started with an equivalent download intent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item3.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", item3.uri);
                            downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    // Queues a download without autoplay, under the same downloadable and not-live
                    // checks as group 11.
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item4.uri);
                        } else {
                            Intent intent5 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.PelriTix.extra.FROM_URI", item4.uri);
                            intent5.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                            startService(intent5);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this playlist.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // Resets saved progress. For the service's current track, its position is
                    // reset too. In both cases the cached progress goes to 0 when a cache service
                    // is bound, and the list redraws only if something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        z = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        z = true;
                    }
                    if (z) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        // Deletes the cached copy, directly or by starting AudioCacheService with
                        // a delete intent.
                        if (this.cacheService != null) {
                            this.cacheService.delete(item6.uri);
                        } else {
                            Intent intent6 = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent6.putExtra("com.PelriTix.extra.FROM_URI", item6.uri);
                            startService(intent6);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist, with repeat OFF and the stored shuffle mode, and is synced with the
     * service and shown. A failed load starts an expansion, and an expansion error restores the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistPlaying = false;
            if ("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list goes to the service if the
                // service had none, or had the same playlist as the old list.
                if (Radio249344.this.audioService != null
                        && (Radio249344.this.audioService.getPlaylist() == null || Radio249344.this.audioService.getPlaylist().isSamePlaylist(Radio249344.this.playlist))) {
                    isPlaylistPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio249344.this.getCurrentShuffleMode();
                Playlist loadedPlaylist = Radio249344_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Radio249344.this.playlist = loadedPlaylist;
                    Radio249344.this.playlist.repeatMode = repeatMode;
                    Radio249344.this.playlist.shuffleMode = shuffleMode;
                    Radio249344.this.syncPlaylistWithService(Radio249344.this.playlist);
                    Radio249344.this.refreshTrackList();
                    // A loaded playlist is saved straight back, while an expanded one is not,
                    // since the expand request already asked the manager to save.
                    Radio249344.this.savePlaylistToFile();
                    if (isPlaylistPlaying) {
                        Radio249344.this.audioService.setPlaylist(Radio249344.this.playlist);
                        Radio249344.this.audioService.playerType = 3;
                    }
                    // After the swap, the controls are redrawn, and a paused player gets the
                    // blinking time text back.
                    Radio249344.this.refreshPlaybackUi();
                    if (Radio249344.this.audioService != null && Radio249344.this.isPlaylistPlaying()
                            && Radio249344.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio249344.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio249344.this.expandPlaylist();
                return;
            }
            if ("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio249344.this.audioService != null
                        && (Radio249344.this.audioService.getPlaylist() == null || Radio249344.this.audioService.getPlaylist().isSamePlaylist(Radio249344.this.playlist))) {
                    isPlaylistPlaying = true;
                }
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Radio249344.this.getCurrentShuffleMode();
                Playlist expandedPlaylist = Radio249344_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Radio249344.this.playlist = expandedPlaylist;
                    Radio249344.this.playlist.repeatMode = repeatMode2;
                    Radio249344.this.playlist.shuffleMode = shuffleMode2;
                    Radio249344.this.syncPlaylistWithService(Radio249344.this.playlist);
                    Radio249344.this.refreshTrackList();
                    if (isPlaylistPlaying) {
                        Radio249344.this.audioService.setPlaylist(Radio249344.this.playlist);
                        Radio249344.this.audioService.playerType = 3;
                    }
                }
                // The refresh action view is collapsed now that expansion has finished.
                Radio249344.this.showRefreshIndicator();
                return;
            }
            if (!"com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PelriTix.Radio249344.PlaylistManager.broadcast.ERROR".equals(action)) {
                String responseCode = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (responseCode != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(responseCode);
                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio249344.this.showRefreshIndicator();
                            return;
                        default:
                            return;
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
     * Follows the playback service's broadcasts, but only while the service holds this playlist,
     * so another screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio249344.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button, stops blinking and resets the time. Stopped
                // resets progress and shows play. Playing redraws, which restarts the
                // once-a-second updater. Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio249344.this.audioService != null) {
                            Radio249344.this.setTrackTitle(Radio249344.this.audioService.getNowPlayingText());
                        }
                        Radio249344.this.updatePlayPauseButtons(true);
                        Radio249344.this.stopBlinking();
                        if (Radio249344.this.seekBar != null) {
                            Radio249344.this.seekBar.setProgress(0);
                        }
                        Radio249344.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio249344.this.resetProgress();
                        Radio249344.this.updatePlayPauseButtons(false);
                        Radio249344.this.stopBlinking();
                        // On stop, the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (Radio249344.this.statusText != null
                                && !Radio249344.this.statusText.equals(Radio249344.this.getString(com.PelriTix.R.string.no_track))) {
                            Radio249344.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio249344.this.refreshPlaybackUi();
                        Radio249344.this.updatePlayPauseButtons(true);
                        Radio249344.this.stopBlinking();
                        break;
                    case Paused:
                        Radio249344.this.updatePlayPauseButtons(false);
                        Radio249344.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = Radio249344.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio249344.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    Radio249344.this.seekBar.setProgress(position);
                    Radio249344.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                Radio249344.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. While the service is
                // stopped and a real title is showing, the new text is replaced with an empty one.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio249344.this.audioService != null && Radio249344.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio249344.this.statusText != null
                            && !Radio249344.this.statusText.equals(Radio249344.this.getString(com.PelriTix.R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio249344.this.getString(com.PelriTix.R.string.no_track);
                }
                Radio249344.this.setTrackTitle(stringExtra);
                return;
            }
            if (!"com.PelriTix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.PelriTix.broadcast.ERROR".equals(action)) {
                // A playback error is shown in place of the title.
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio249344.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; every step reads the playlist and both services through
         * it.
         */
        Radio249344 activity;

        /**
         * Walks the playlist and returns whether any cache entry changed. Each entry's downloaded
         * flag is matched against caching being enabled and its file existing. Queued entries are
         * requeued when auto download is on. Entries marked playing that are not current are set
         * to STOPPED. The current item takes the service's state. The loop ends early once
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, a placeholder item stands in; its value never decides
                    // anything, since every use is also gated on isCurrentPlaylist.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays downloaded only while caching is
                                    // enabled and its file exists.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued entry for a downloadable file
                                // that is not a live stream is handed to the download queue again.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. A stopped player leaves the entry as
                            // it is.
                            if (isCurrentPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked, as in the
                    // first branch.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled in onStop does not redraw, and an unchanged pass skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
