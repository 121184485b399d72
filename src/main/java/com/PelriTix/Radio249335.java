/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and per-track caching through AudioCacheService. The playlist is
 * built at once from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Radio249335_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time, seek
 * bar, blink and button updates, but only while the service is playing this activity's playlist.
 * onCreate sets the autoplay flags, and they are consumed by whichever comes last of the service
 * connection and refreshList. Long-pressing a track opens a context menu whose choices set
 * ringtones after permission checks, share text, fetch track info (progress dialog 3, then info
 * dialog 2), or control caching and playback of that one item.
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
import com.PelriTix.CacheItem.CacheState;
import com.PelriTix.Playlist.AdvanceReason;
import com.PelriTix.Playlist.ExpandMode;
import com.PelriTix.Playlist.RepeatMode;
import com.PelriTix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for the control buttons through onClick and for taps and long-presses on rows through
 * the PlaylistAdapter listener interfaces. onStart binds the audio service and registers the
 * broadcast receivers, and onStop undoes both, so the service link lives only while the activity
 * is visible.
 */
public class Radio249335 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Context menu groups.
     */
    private static final int RINGTONE = 1;
    /**
     * The values 1, 2 and 3 of RINGTONE, NOTIFICATION and ALARM also serve as permission request
     * codes, because startRingtoneAction and onRequestPermissionsResult switch on 1, 2 and 3 to
     * choose the RingtoneManager type.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int AUDIOITEM_INFO = 6;
    /**
     * Groups 11 to 19 act on the cache or playback of a single item; onContextItemSelected reads
     * the item's list position from the menu item id.
     */
    private static final int AUDIOITEM_PLAY_AS_CACHED = 11;
    private static final int AUDIOITEM_PRELOAD = 12;
    private static final int AUDIOITEM_CANCEL = 13;
    private static final int AUDIOITEM_REDOWNLOAD = 14;
    private static final int AUDIOITEM_DOWNLOAD = 15;
    private static final int AUDIOITEM_PAUSE = 16;
    private static final int AUDIOITEM_STOP = 17;
    private static final int AUDIOITEM_STOPANDCANCEL = 18;
    private static final int AUDIOITEM_DELETE = 19;

    private static boolean showPlayerType = true;
    /**
     * A single static helper shared by every instance of this activity, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Swatch color taken from onToolbarSwatchReady and painted as the background of the music
     * controls layout.
     */
    private int toolbarColor;
    /**
     * Status or error message
     */
    private String statusText;
    /**
     * The bound audio service.
     */
    private AudioService audioService;
    /**
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Is the audio service connected and bound to the activity?
     */
    private boolean serviceBound;
    /**
     * The bound audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receiver for "Set as ringtone" service broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for playlist loader broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registers the receivers for this application's local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Updates cached status for playlist items.
     */
    private CacheSyncTask cacheTask;
    /**
     * The layout for getting and displaying track info.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * view, onPrepareDialog reapplies it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, survive recreation through the
     * saved-state bundle and are read by onPrepareDialog for dialog 2, where an empty or null
     * string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds onto track for info between instances.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared once a result is shown.
     */
    TrackInfoTask pendingLoader;
    /**
     * Compared with a track URI in isNewHtml to decide whether a live stream needs a fresh lookup;
     * it is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Does the playlist need to be loaded or expanded?
     */
    private boolean playlistExpandable;
    /**
     * Whether to start playback of the first track once the playlist and the service are ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Is the activity retaining its custom non-configuration instance?
     */
    private boolean retainingInstance;
    /**
     * playTrack, onClick and the receivers call getAdapter() on this without a null check, so they
     * rely on onCreate having set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item with the refresh button.
     */
    private MenuItem refreshMenuItem;
    /**
     * Should we start animating the refresh button when it is ready?
     * After the animation starts, this will be false.
     */
    private boolean refreshAnimating;
    /**
     * Should we display a refresh button on the toolbar?
     */
    private boolean needRefresh;
    /**
     * Is the user currently viewing the track info dialog?
     */
    boolean showingTrackInfo;
    /**
     * The current playlist
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistStore;
    /**
     * Looked up lazily in resetSeekBar and set to null in onStop; progressUpdater and
     * POSITION_CHANGED handling fall back to the time text alone while it is null.
     */
    private SeekBar seekBar;
    /**
     * Display the current play time.
     */
    private TextView timeCurrentView;
    /**
     * Displays the current track info.
     */
    private TextView trackTitleView;
    /**
     * The control buttons are looked up once and cached; onCreate attaches this activity as their
     * click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share actions use the
     * app name as fallback text.
     */
    int appNameResId = -1;
    /**
     * A permission request that is waiting for a granted permission so the code can be re-run.
     */
    private int pendingPermRequest = -1;
    /**
     * List position of the item waiting for the permission request.
     */
    private int pendingRingtoneType = -1;
    /**
     * The player type starts out with the default setting.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reuse this for all toasts.
     */
    private Toast toast = null;
    /**
     * Color used for the playback controls.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    /**
     * Highlight color derived from the toolbar theme.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * These three flags gate both the context menu entries and their handlers; while they are
     * false, neither the ringtone, notification or alarm entry is added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Whether or not the Share option is shown on the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Should we show the share button on the main action bar?
     * If false, the share button is removed from the menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Is the audio service binding in progress?
     */
    private boolean serviceBinding = false;
    /**
     * Is the cache service connected and bound to the activity?
     */
    private boolean cacheBound = false;
    /**
     * Currently showing the time or hiding for the blink code?
     */
    private boolean blinkVisible = false;
    /**
     * Posts track info results to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation when the activity was created, or -1 if unknown.
     */
    private int displayRotation = -1;
    /**
     * The track to play after the service is started.
     */
    private int autoPlayTrack = -1;
    /**
     * Used to bind to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Called when the service is connected to the activity.
         *
         * @param service Used to communicate between the activity and the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set before updatePlaybackUi, whose work depends on audioService
            // being non-null.
            serviceBound = true;
            updatePlaybackUi();
            // A service that was already paused on this playlist when the activity reconnects gets
            // the blinking time back.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
                startBlink();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // On a match the activity adopts the service's own Playlist object, so the
                    // current index and state it shows are the ones actually playing, and the
                    // adapter is pointed at that same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update current track
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs here only if the playlist already exists when the service
                // connects. refreshList handles the opposite order, where the playlist arrives
                // after the service. Both paths clear the flags, so at most one of them starts a
                // track. An explicit AutoPlayTrack index from the intent takes precedence over
                // autoPlayOnStart. As in refreshList, a track starts only when the service is
                // stopped, or paused on some other playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        /**
         * Called when the connection with the service is disconnected.
         * 
         * @param className The component name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Used to bind to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the service is connected to the activity.
         *
         * @param service Used to communicate between the activity and the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Tells the bound cache service which data file is current and asks it to preload this
            // activity's cache file.
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio249335_cache.dat");
        }

        /**
         * Called when the connection with the service is disconnected.
         *
         * @param className The component name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the playlist store reference.
            playlistStore = null;
        }
    };
    /**
     * Starts blinking the play time when playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view: with blinkVisible false at the start, the first tick
            // hides the time and sets the flag true, the next shows it again, and so on.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the screen with the current play time once per second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the service is bound, and reschedules itself only while the
            // service reports playing, so the once-per-second loop ends by itself on pause or
            // stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, so the text falls back to 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds a "now playing" string with as much information as possible.
     *
     * @param audioItem
     *            The audio item.
     * @return A string with as much information as possible.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // An item with no title and no URI yields an empty track name, which still passes through
        // the listening_to format.
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackName = title;
                final String artistName = audioItem.artist;
                final String albumName = audioItem.album;
                final String yearName = audioItem.year;
                final boolean realArtistName = artistName != null && artistName.length() > 0;
                final boolean realAlbumName = albumName != null && albumName.length() > 0;
                final boolean realYearName = yearName != null && yearName.length() > 0;
                // Worked example: title "Song", artist "A", empty album and year "1999" gives
                // "Song (A, 1999)"; with only an album "B" it gives "Song (B)"; with no artist,
                // album or year no parentheses are added.
                if (realArtistName || realAlbumName || realYearName) {
                    trackName += " (";
                    if (realArtistName) {
                        trackName += artistName;
                        if (realAlbumName)
                            trackName += ", " + albumName;
                        if (realYearName)
                            trackName += ", " + yearName;
                    } else if (realAlbumName) {
                        trackName += albumName;
                        if (realYearName)
                            trackName += ", " + yearName;
                    } else if (realYearName)
                        trackName += yearName;
                    trackName += ")";
                }
                // Shareable items get their URI appended after a space, so the shared text carries
                // a link to the source.
                if (audioItem.isShareable()) {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += audioItem.uri;
                }
            } else {
                // Stream items display the source URI if no other name is available.
                final String audioSource = audioItem.uri;
                if (audioSource != null && audioSource.length() > 0)
                    trackName = audioItem.uri;
            }
        }
        // The track name is placed into the listening_to format string, so callers get the full
        // sentence and never the bare name.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks the storage permission and then sets the item as a ringtone, notification or alarm sound.
     *
     * @param permissionRequest
     *            The permission request that was used, or would be used if the
     *            permission is missing.
     * @param position
     *            The position of the audio item in the list.
     */
    private void startRingtoneAction(int permissionRequest, int position) {
        // Does the app have permission to access external storage?
        pendingPermRequest = permissionRequest;
        // Both values are stored before any check so that onRequestPermissionsResult, the
        // rationale dialog and onActivityResult can finish or abandon the same action later.
        pendingRingtoneType = position;
        // Setting a sound needs WRITE_EXTERNAL_STORAGE; without it the action is deferred to the
        // system permission request.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet.
            // Should we explain why we need the permission?
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android advises a rationale, an explanation dialog comes first; OK sends the
            // request with pendingPermRequest as the code, and Cancel or backing out clears both
            // pending values.
            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int userChoice) {
                        switch (userChoice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249335.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing, but the pending values are still cleared.
            switch (permissionRequest) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Loads the playlist in the background.
     *
     * @param maxAge
     *               The maximum age of the file if it exists, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The load runs in the playlist manager service; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
        // expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0.
        Intent i = new Intent("com.PelriTix.Radio249335.PlaylistManager.action.LOAD",
                null, this, Radio249335_PlaylistManager.class);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249335_playlist.json");
        i.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Displays an audio item's metadata.
     *
     * @param audioItem
     *            The audio item
     * @param streamInfo
     *            Extra information about the stream.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The pending lookup is cleared at once, from whatever thread calls this, so a save of
        // instance state after this point no longer records the track as in progress.
        access$5200(this);
        if (handler != null) {
            // The dialog work is posted through the handler created with the activity, because
            // dialogs must be shown on that thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    access$5000(Radio249335.this);
                    // The flag must be true before showDialog(2), because onPrepareDialog fills
                    // the info view only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup once its result is shown.
     */
    static void access$5200(Radio249335 activity) {
        // With both cleared, onSaveInstanceState stops storing the track and a recreated activity
        // no longer treats the lookup as still running.
        activity.pendingLoader = null;
        activity.pendingTrack = null;
    }

    static void access$5000(Radio249335 activity) {
        // A fresh info result opens scrolled to the top rather than at the previous track's
        // offset.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing more is needed before dialog 2 is shown.
     */
    static void access$5400(Radio249335 activity) {
    }

    /**
     * Sets the shuffle mode for the live playlist and the saved playlist.
     *
     * @param shuffleMode
     *               The new shuffle mode.
     * @param message
     *                The message to show in a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // The activity's playlist and the service's playlist can be separate objects, so both get
        // the new mode; either may be null and is then skipped.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        // The mode is stored by enum name under "PLAYLIST_MODE" in the shared
        // "com.PelriTix.AudioActivity" file; commit writes synchronously before returning.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so the mode changes without a toast; the indicator buttons pass
        // text and get one.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode for the live playlist and the saved playlist.
     *
     * @param repeatMode
     *               The new repeat mode.
     * @param message
     *                The message to show in a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service receives the mode through its setter, while the local playlist has its field
        // set directly; the value is stored under "REPEAT_MODE".
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Fills the track info view with information about the audio item.
     *
     * @param audioItem
     *            The audio item.
     * @param streamInfo
     *            Extra information about the stream.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference, so only that shared empty instance is
        // treated as no stream data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineEnd = System.getProperty("line.separator");
            // Worked example: title "Radio X" and song title "Tune" give "Radio X", a blank line
            // and then "Tune"; an empty song title leaves just "Radio X".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineEnd +
                    lineEnd + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero status picks the online text; the listener, peak, maximum and bitrate
            // lines follow, joined with the platform line separator.
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineEnd +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) + lineEnd +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineEnd +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared for every item, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Displays a dialog that explains a permission request.
     *
     * @param message The rationale for the permission request.
     * @param okListener The listener to call when the user picks a button.
     * @param cancelListener The listener to call if the user cancels out of the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the BUTTON_POSITIVE code;
        // backing out of the dialog reaches only cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows or hides the appropriate controls when the service's playback state changes.
     *
     * @param isPlaying Is the media service playing?
     */
    private void updateControls(boolean isPlaying) {
        // Only change button visibility if the current service is playing the saved playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // activity's playlist, play otherwise.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does a cached file with this name exist?
     *
     * @param fileName The name of the cached file.
     * @return True if the file exists.
     */
    private boolean hasCachedFile(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the path
        // comes from the service and is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Is the HTML different from the one we scraped last time?
     *
     * @param html The HTML that was scraped.
     * @return True if different, false if the same.
     */
    private boolean isNewHtml(String html) {
        // True for any non-null string when lastBadHtml is null; a null argument always gives
        // false.
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Asks the user to allow the app to modify system settings.
     *
     * @param permRequest The permission request code.
     * @param listPosition The position of the item in the list.
     */
    private void requestWriteSettingsPermission(int permRequest, int listPosition) {
        // Stored first so onActivityResult can retry the same action when the user comes back from
        // system settings.
        pendingPermRequest = permRequest;
        pendingRingtoneType = listPosition;
        final String rationale = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int userChoice) {
                switch (userChoice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user lets this package modify settings;
                        // request code 50 is matched in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Synchronize current playlist with the service playlist.
     *
     * @param playlist The new or loaded playlist
     *                 to synchronize with the current service playlist.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        // Nothing happens without a bound service or a playlist; a service with no playlist simply
        // takes the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service playlist is compared with the activity's current field, not with the
                // argument, which may be a freshly loaded object.
                boolean isLivePlaylist = servicePlaylist.matches((Object) this.playlist);
                if (!isLivePlaylist) {
                    // A service busy with some other playlist keeps it, and this method returns
                    // without handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // Update current track
                    int index = servicePlaylist.getCurrentIndex();
                    boolean useCurrentSongId;
                    if (index != -1) {
                        // Make sure current song is still the one playing
                        AudioItem currentTrack = servicePlaylist.getItem(index);
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        useCurrentSongId = AudioItem.areSame(currentTrack, serviceTrack);
                    } else
                        useCurrentSongId = false;
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by URI; for example, a track at index 4 that moved to index 2
                    // after reloading is found at 2.
                    if (!useCurrentSongId) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = playlist.indexOf(serviceTrack);
                            if (index == -1)
                                index = playlist.indexOfUri(serviceTrack.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Show a toast to the user. The same toast is reused to allow quick response.
     *
     * @param toastText The text of the message.
     */
    private void showToast(String toastText) {
        // One Toast is reused, so a quick series of messages replaces the text instead of queueing
        // toasts; null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int fallbackColor) {
        // -1 means no color was supplied, so the toolbar theme's primary color is used, and the
        // default is kept if the theme attribute is not found.
        if (fallbackColor == -1) {
            // Search the resources to find the toolbar color.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        } else
            toolbarThemeColor = fallbackColor;

        // Determine the highlight color.
        toolbarAccentColor = toolbarThemeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            toolbarAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId),
                    toolbarThemeColor);
        // Update the playback controls.
        ImageView playView = ((ImageView)findViewById(R.id.play));
        if (playView != null)
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = ((ImageView)findViewById(R.id.pause));
        if (pauseView != null)
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);
        ImageView stopView = ((ImageView)findViewById(R.id.stop));
        if (stopView != null)
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets an audio item as a ringtone, notification sound, or alarm sound.
     *
     * @param ringtoneType Type of ringtone to set (ringtone, notification, alarm).
     * @param position The position of the item in the list.
     */
    private void setAsSound(int position, int ringtoneType) {
        // Ringtone manager will not change the sound if storage is not ready.
        final String state = Environment.getExternalStorageState();
        // Checks run in order and each failure shows a long toast and stops: storage not mounted,
        // no playlist, bad position, live stream, then a ringtone on a device without telephony.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Inform user of error
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Get the selected item.
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are still set on
        // such devices.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Send parameters to the service so it can do the work in the background.
        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Updates the time that is displayed.
     *
     * @param timeString The formatted time text.
     */
    private void setTimeText(String timeString) {
        // The view is looked up on the first call and cached until onStop clears the related view
        // fields.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * Starts playback of the track at the given position.
     *
     * @param position The index of the track in the playlist.
     */
    private void playTrack(int position) {
        // The index is set before the adapter is read so the row at that position becomes the
        // current track.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // Nothing is started without a bound service or an adapter item at that position.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play intent carries the position, and the service's own action and class are
            // used, whatever service instance is bound.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
            startService(i);
            // Clearing the cached title view makes updatePlaybackUi refresh the title, since it
            // sets the text only while that view is null.
            trackTitleView = null;
            // When the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Updates the current track title.
     *
     * @param statusText The status or error message to display.
     */
    private void setTitleText(String statusText) {
        // The text is kept in statusText so it survives recreation and can be compared with the
        // no_track string by the receivers.
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Gets the string for of the type of ringtone,
     * for use with prompts and error messages.
     *
     * @param ringtoneType
     *            Type of ringtone (ringtone, notification sound, alarm).
     * @return The name of the sound type as a string.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        // Any type other than notification, alarm or ringtone throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist and shows the refresh animation.
     */
    private void expandPlaylist() {
        // An empty playlist is built with the path, shuffle mode, repeat OFF and owner class, and
        // it is stored in the manager before the service starts, because the intent carries only
        // resource IDs and the file name.
        Intent i = new Intent("com.PelriTix.Radio249335.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio249335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249335/radio_playlist_596408_412595_249335";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist theNewPlaylist = expander.build();
        Radio249335_PlaylistManager.setCurrentPlaylist(theNewPlaylist);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249335_track_files);
        i.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249335_track_titles);
        i.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249335_track_descriptions);
        i.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249335_track_types);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249335_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        i.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Rebuilds the contents of the list view based on the current playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio249335));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore the saved list position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int currentPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }
        // With || below && in precedence, a track starts when the service is stopped, or when it
        // is paused on a different playlist; both flags are cleared either way, so autoplay is
        // attempted once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Gets the shared preferences instance for this activity.
     *
     * @return The shared preferences instance.
     */
    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes.
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current playlist mode.
     *
     * @return Updated playlist mode.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            // Falls back from the local playlist to the service, then to SEQUENTIAL when neither
            // exists.
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the list position and the playback state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example on an empty list, and is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The state is stored by enum name next to the current track index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Check to see if the currently playing audio belongs to this playlist.
     *
     * @return True if the current playlist is running, false if it is not running.
     */
    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or no playlist is loaded.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Turns off the blinking effect
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            // The time is forced visible so stopping the blink never leaves it hidden mid-cycle.
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns on the blinking effect
     */
    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does the app have permission to modify system settings?
     *
     * @return The permission state on Marshmallow and up, true for earlier versions of Android.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Can the device make phone calls?
     *
     * @return False only if the device reports no phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // If the menu is not built yet, the flag is set so onCreateOptionsMenu starts the
        // animation; the flag is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clears the pending flag even when no menu item exists, so a later menu build does not
        // restart the spinner.
        refreshAnimating = false;
    }

    /**
     * Resets the seek bar and the time display.
     */
    private void resetSeekBar() {
        // Called on the Stopped state, so the bar returns to 0 and the time to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Shows the title, time and controls for the track the service is playing.
     */
    private void updatePlaybackUi() {
        // Only a service playing this activity's playlist updates the title, time and buttons;
        // otherwise the screen is left as it is.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view is not cached; playTrack clears it to force
                // this refresh.
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-per-second progressUpdater loop, which stops on its own when
                // playback stops.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
                setTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static setter before the service starts,
        // since the intent carries only the file name.
        Intent i = new Intent("com.PelriTix.Radio249335.PlaylistManager.action.SAVE",
                null, this, Radio249335_PlaylistManager.class);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249335_playlist.json");
        Radio249335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Called when a list item is selected.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position means no row was chosen and is ignored.
        if (position < 0) // Finish without value
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a list item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Always add header if there is a playlist, because we need to add the track info context menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Each entry uses the position as its item id, which is how onContextItemSelected
            // finds the track.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIOITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249335_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Retries the pending ringtone action after the user returns from the system settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system settings request; if writing is now allowed, the stored action
        // restarts and then checks storage permission, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingRingtoneType != -1)
                    startRingtoneAction(pendingPermRequest, pendingRingtoneType);
            } else {
                pendingPermRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                // Play hands the activity's playlist to the service and starts at its current
                // index, or at 0 when there is no playlist.
                case R.id.play:
                    // Start playback with whatever service is currently active.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                // When the service is playing this playlist, the command goes to the service;
                // otherwise only the local current index moves and the list is redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // null mode counts as OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
    }

    /**
     * Handles the context menu of a list item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackMenu; -1 is passed to the parent
        // class.
        final int id = item.getItemId();
        if (id != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case RINGTONE:
                    if (ringtoneEnabled) {
                        // The write-settings permission is checked first; startRingtoneAction then
                        // checks storage permission.
                        if (canWriteSettings())
                            startRingtoneAction(RINGTONE, id);
                        else
                            requestWriteSettingsPermission(RINGTONE, id);
                    }
                    return true;
                case NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            startRingtoneAction(NOTIFICATION, id);
                        else
                            requestWriteSettingsPermission(NOTIFICATION, id);
                    }
                    return true;
                case ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            startRingtoneAction(ALARM, id);
                        else
                            requestWriteSettingsPermission(ALARM, id);
                    }
                    return true;
                case SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Shares the same text used for "now playing", with the app name
                                // as fallback.
                                String trackName = buildNowPlayingText(audioItem);
                                if (trackName.length() == 0)
                                    trackName = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                                startActivity(sendIntent);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    return true;
                case AUDIOITEM_INFO: {
                    // Get track information.
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The track is stored before showDialog(3), because onPrepareDialog
                            // for that dialog starts the lookup from pendingTrack.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Live streams and items that cannot be downloaded are ignored; for the rest a
                // play command is wrapped in a PendingIntent and given to the cache download, so
                // playback can start once the file arrives.
                case AUDIOITEM_PLAY_AS_CACHED:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play command and the nested reload intent are not merged with
                            // earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist currPlaylist = this.playlist;
                            final String audioTitle = audioItem.title;
                            Intent command = new Intent("com.PelriTix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            command.putExtra("com.PelriTix.extra.TRACK_INDEX", id);
                            command.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                            if (currPlaylist != null)
                                command.putExtra("com.PelriTix.extra.PLAYLIST_ID", currPlaylist.id);
                            command.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249335_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty())
                                command.putExtra("com.PelriTix.extra.TITLE", audioTitle);
                            // The reload intent lets the play command bring this playlist back
                            // from its saved file.
                            Intent loadPlaylistIntent =
                                    Radio249335_PlaylistManager.createLoadIntent(this, "Radio249335_playlist.json");
                            command.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));
                            PendingIntent intent =
                                    PendingIntent.getService(this, requestCode, command, 0);
                            if (intent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, intent);
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.PelriTix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case AUDIOITEM_PRELOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        // Preloading queues the download without autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(audioItem.uri);
                            else {
                                Intent i = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            return true;
                        }
                    }
                    return true;
                case AUDIOITEM_CANCEL:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case AUDIOITEM_REDOWNLOAD:
                case AUDIOITEM_DOWNLOAD:
                    // Both download choices simply play the track through the service.
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case AUDIOITEM_PAUSE:
                    // Pause and stop act only when this item is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    return true;
                case AUDIOITEM_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    return true;
                case AUDIOITEM_STOPANDCANCEL: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the playing item the service position is reset too; either way the
                        // cache progress for the URI drops to 0 and the list is redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(id), 0);
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case AUDIOITEM_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent for the URI.
                            if (audioCacheService != null)
                                audioCacheService.delete(audioItem.uri);
                            else {
                                Intent i = new Intent("com.PelriTix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceStateHint) {
        super.onCreate(savedInstanceStateHint);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249335_activity_title);
        // The stub is replaced by the radio_controls layout and is hidden if nothing is inflated.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The RecyclerView and its layout manager must exist before refreshList runs further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default accent color if we didn't set a custom color.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        boolean wasShowingTrackInfo = false;
        // Restore instance state.
        if (savedInstanceStateHint != null) {
            this.showingTrackInfo = savedInstanceStateHint.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceStateHint.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceStateHint.getParcelable("GettingTrackInfo");
            // A saved pending track means the info lookup was running, so the activity counts as
            // showing track info.
            if (pendingTrack != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceStateHint.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceStateHint.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceStateHint.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceStateHint.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceStateHint.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceStateHint.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceStateHint.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceStateHint.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            refreshAnimating = savedInstanceStateHint.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceStateHint.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceStateHint.getBoolean("PlaylistIsExpandable");
        }

        // Check intent extras.
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more names the track to play once
            // both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // See if the user tapped the notification.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track happens only on a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = savedInstanceStateHint == null && !fromNotification;

        // Load the current playlist.
        if (!Radio249335_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249335_track_types,
                    R.array.Radio249335_track_files);
            if (playlistExpandable) {
                // Update the playlist in the background.
                needRefresh = true;
                // A file up to 24 hours old is accepted, but 0 is passed when the info dialog is
                // or was showing.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249335/radio_playlist_596408_412595_249335";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio249335_track_files, R.array.Radio249335_track_titles,
                        R.array.Radio249335_track_descriptions, R.array.Radio249335_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // PlaylistManager is either about to load or is loading or is expanding.
            if (savedInstanceStateHint == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249335_track_types,
                        R.array.Radio249335_track_files);
            // A running expansion shows the refresh spinner.
            if (Radio249335_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
        // -1 makes applyToolbarColors read the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info; a new view is inflated each time it is created, and OK or
            // cancel clears showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Dialog 3 is the indeterminate progress shown while info loads; cancelling it
                // stops the loader, with interruption, and removes the dialog, but only while a
                // loader exists.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed from the menu.
        if (shareOnActionBar) { // Show on action bar
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item stays only when a refresh is needed, and a deferred animation starts
        // now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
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

    /**
     * Cancels a pending track info request and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        // The loader is cancelled with interruption, and the pending track and service reference
        // are dropped.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The repeat items count as handled only when a playlist exists; otherwise they go to
            // the parent class.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle items change the mode, and because handled stays false they are also
            // passed to the parent class.
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // The list position is saved before the playlist is expanded again.
            case R.id.refresh:
                // Save the list position and expand the playlist again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // Prefers the service's now-playing text unless it equals no_track, adding the URI for
            // shareable items; otherwise the local current item is used, and the app name if
            // nothing is left.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        // The result of the parent handler is returned for unhandled items.
        if (!handled) {
            // If we did not handle the item, make sure the parent activity handler handles it.
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, state and current track are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is filled only while showingTrackInfo is true; each section shows its
            // heading, line and text when the string is non-empty and hides all three when it is
            // empty.
            case 2:
                // Prevents showing a dialog if there is an orientation change event.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView editText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (editText != null)
                        editText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    editText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (editText != null) {
                            editText.setText(trackInfoArtist);
                            editText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (editText != null)
                            editText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    editText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (editText != null) {
                            editText.setText(trackInfoAlbum);
                            editText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (editText != null)
                            editText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    editText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (editText != null) {
                            editText.setText(trackInfoYear);
                            editText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (editText != null)
                            editText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    editText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (editText != null) {
                            editText.setText(trackInfoShoutcast);
                            editText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (editText != null)
                            editText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    editText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (editText != null) {
                            editText.setText(trackInfoDescription);
                            editText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the content height is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (editText != null)
                            editText.setVisibility(View.GONE);
                    }
                }
                break;
            // Dialog 3 starts the lookup for pendingTrack: live streams, assets and other files
            // each use their own task, and results come back through showTrackInfo.
            case 3:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream is queried only when its URI differs from lastBadHtml;
                        // otherwise empty stream info is shown at once.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask2 loader = new StreamInfoTask2(new Radio249335TrackListener(this, track));
                            pendingLoader = loader;
                            loader.execute(new String[]{track.uri});
                        } else
                            showTrackInfo(track, StreamInfo.empty());
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new Radio249335TrackInfoCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingLoader = assetTask;
                            try {
                                String filename = track.uri;
                                // Assets sit under the playlist folder when one is set, so "a.mp3"
                                // in folder "music" opens as "music/a.mp3".
                                String assetFolderName = playlist.folder;
                                if (assetFolderName != null && !"".equals(assetFolderName))
                                    filename = assetFolderName + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_access_file));
                                            fillTrackInfo(track, StreamInfo.empty());
                                            if (track.uri != null)
                                                isNewHtml(track.uri);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask loader = new StreamInfoTask(listener);
                            pendingLoader = loader;
                            loader.execute(new String[]{track.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showToast(getString(R.string.unable_to_get_track_info));
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 come from startRingtoneAction; an empty result array means the request
            // was cancelled, and the pending values are cleared afterwards in every case.
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Do we need to re-expand or reload the playlist?
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio249335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceStateHint) {
        super.onRestoreInstanceState(savedInstanceStateHint);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Remembers that the activity is retaining its non-configuration instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the status text and the playlist flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceStateHint) {
        super.onSaveInstanceState(savedInstanceStateHint);
        // The pending track is saved only while a lookup is running, so a recreated activity can
        // restart it.
        if (pendingTrack != null)
            savedInstanceStateHint.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceStateHint.putString("LastBad7Html", lastBadHtml);
        savedInstanceStateHint.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceStateHint.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceStateHint.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceStateHint.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceStateHint.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceStateHint.putString("TrackInfoYear", trackInfoYear);
        savedInstanceStateHint.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceStateHint.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceStateHint.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceStateHint.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceStateHint.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceStateHint.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while one is still in progress; onStop clears both
        // flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the audio service broadcast receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register the "set ringtone" Intent receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Register the playlist manager Intent receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the screen at once when the service stayed bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio249335_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the service if it was bound.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister the audio service broadcast receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the "set ringtone" Intent receiver.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager Intent receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again and updatePlaybackUi
        // resets the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int themeColor) {
        // -1 means no swatch was found, leaving the controls background unchanged; the theme color
        // still goes to applyToolbarColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout used as the content view.
     */
    @Override
    protected void setContentView() {
        // audio_main must hold the recycler, music_controls stub and contentAdLayout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives intents from long-running tasks launched by SetRingtoneService.
     */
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
     * Receives intents from long-running tasks launched by PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = false;
            // Whether the service plays this playlist is decided before the field is replaced:
            // true when the service has no playlist or the same one as before.
            if ("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isPlayingThisPlaylist = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The shuffle mode is read before the new playlist replaces the old, so it carries
                // over; repeat is reset to OFF.
                RepeatMode newRepeatMode = RepeatMode.OFF;
                ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio249335_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // The loaded playlist is synced with the service, shown, saved back, and given
                    // to the service when it was playing this playlist.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist gets the blinking time again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused)
                        startBlink();
                }
            } else if ("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but not saved here, since expandPlaylist asked the manager
                // to save after expanding.
                isPlayingThisPlaylist = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode newRepeatMode = RepeatMode.OFF;
                ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio249335_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.PelriTix.Radio249335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.PelriTix.Radio249335.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING has
                    // an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;
            String stateName;
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name; a missing or unknown name makes valueOf throw.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, and resets the time
                        // to 0:00.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        // Bring back the controls in case they got turned off after an error.
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets the time and controls, and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row icons follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the bar when it exists, and the time text in both
                // cases.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the service is stopped, the title is blanked
                // unless it already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text.
                String errorByService = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (errorByService != null)
                    setTitleText(errorByService);
            }
        }
    }

    /**
     * Reconciles cache entries for each playlist item with the files on disk and the playback
     * state, and returns a Boolean telling onPostExecute whether the list needs a redraw; activity
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249335 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean pleaseUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean enableCaching = CachePreferences.isCacheEnabled();
                final boolean preloadNextTrack = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            // True only for the item the service is playing; AudioItem.empty()
                            // stands in when another playlist is playing.
                            final boolean cacheThisItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone.
                                if (cacheItem.downloaded) { // Clear if caching disabled or file not found
                                    if (!(enableCaching && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(fileName, false);
                                        pleaseUpdate = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, otherwise the state goes back to NONE.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (enableCaching && activity.hasCachedFile(cacheItem.fileName))
                                            activity.audioCacheService.setItemDownloaded(fileName, true);
                                        else
                                            activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
                                        pleaseUpdate = true;
                                    }
                                }
                                CacheState iconState = cacheItem.state;
                                // With auto-download on, queued items are queued again in the
                                // cache service if they can be downloaded and are not live
                                // streams.
                                if (preloadNextTrack && iconState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                } else if ((iconState == CacheState.PLAYING || iconState == CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !cacheThisItem)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheState.STOPPED);
                                    pleaseUpdate = true;
                                }
                            }
                            // Set the current playback state of the playing item.
                            if (isPlayingThisPlaylist && cacheThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(fileName, CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(fileName, CacheState.PLAYING);
                                    pleaseUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheState.PAUSED);
                                    pleaseUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the download flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) { // Clear if caching disabled or file not found
                                    if (!enableCaching || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fileName, false);
                                        pleaseUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (enableCaching && activity.hasCachedFile(cacheItem.fileName))
                                            activity.audioCacheService.setItemDownloaded(fileName, true);
                                        else
                                            activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
                                        pleaseUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(pleaseUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object pleaseUpdate) {
            // Redraws only when the task was not cancelled and some entry changed.
            if (!isCancelled() && (Boolean)pleaseUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
