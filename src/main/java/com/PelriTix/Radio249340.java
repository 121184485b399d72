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

public class Radio249340 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to know the
     * user is returning from that screen.
     */
    private static final int CONFIRM_WRITE_SETTINGS = 50;
    /**
     * One helper shared by every instance; isParentReachable asks it whether a parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    private static boolean enabled;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; callers test it for null or
     * go through isPlayingThisPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives; serviceBinding turns true when
     * bindService is called and stays true until onStop. Either one being true stops onStart from
     * binding again and tells onStop that unbindService is needed.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Filled by cacheConnection; when it is null the cache menu actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The constructor leaves ringtone, notification and alarm entries off and sharing on;
     * onCreateTrackMenu adds only enabled entries and onContextItemSelected checks the same flags
     * again.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only for a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshList to see both a playlist and a service may start track 0 and
     * then clears it.
     */
    private boolean initialLoad;
    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; played once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Looked up in onCreate only while still -1; used to name the app in share text when nothing
     * else is available.
     */
    private int appNameResId;
    private boolean shareActionVisible;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track position held while a permission
     * dialog or the settings screen is open; -1 in both means nothing is pending, and each path
     * that ends the wait puts both back to -1.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * The blinker flashes the elapsed-time text while playback is paused; blinkVisible is the
     * visibility the next tick applies.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    /**
     * Track whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * choose a task, saved as GettingTrackInfo and cleared when the task ends or is cancelled.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URI equal to this value skips the network fetch and opens the info dialog with
     * empty stream data; volatile because it may be touched off the main thread, and saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Refresh menu item whose action view is expanded as a spinner; null before
     * onCreateOptionsMenu runs and when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the resource arrays need expansion; it chooses between
     * the manager path and a direct build in onCreate and gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private PlaylistLoader playlistLoader;
    /**
     * Background cache check; cancelled and dropped in onStop.
     */
    private CacheTask cacheTask;
    /**
     * Created when the activity object is built, so it posts to that thread's looper;
     * showTrackInfo and the error paths use it to defer dialog work.
     */
    private final Handler handler;
    /**
     * Local broadcast manager from onCreate; all three receivers are registered and unregistered
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;

    static {
        Radio249340.enabled = true;
        Radio249340.parentChecker = new AndromoActivity.ActivityHelper();
    }
    
    /**
     * Sets defaults before onCreate runs: -1 marks unset indices, ids and rotation, and the two
     * service connections and the blink and progress runnables are created here so they exist
     * before onStart binds.
     */
    public Radio249340() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors start equal and are replaced by applyToolbarTheme, which onCreate calls at
        // its end.
        this.controlColor = -536870913;
        this.controlTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The checks below test audioService for null again after this cast, so a
                // reference that yields nothing leaves the screen without service control.
                Radio249340.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio249340.this.serviceBound = true;
                // The UI is refreshed first so title, time and buttons show the service's state
                // before the playlist is reconciled.
                Radio249340.this.refreshPlaybackUi();
                if (Radio249340.this.audioService != null && Radio249340.this.isPlayingThisPlaylist() &&
                        Radio249340.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio249340.this.startBlinking();
                }
                // A non-empty service playlist that isSamePlaylist ours replaces our object, so
                // current index and playback state come from the service; a null or empty service
                // playlist receives ours instead. A different non-empty playlist is left in the
                // service untouched.
                if (Radio249340.this.playlist != null && Radio249340.this.audioService != null) {
                    final Playlist servicePlaylist = Radio249340.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio249340.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio249340.this.playlist = servicePlaylist;
                            Radio249340.this.audioService.playerType = 3;
                            Radio249340.this.audioService.setAutoStart(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio249340.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Auto-start is turned off so handing over the playlist does not begin
                        // playback by itself; only playTrack below does.
                        Radio249340.this.audioService.setPlaylist(Radio249340.this.playlist);
                        Radio249340.this.audioService.playerType = 3;
                        Radio249340.this.audioService.setAutoStart(false);
                    }
                    // An explicit AutoPlayTrack request wins and plays that index at once;
                    // otherwise an initial load may start track 0. Either branch clears
                    // initialLoad so later connections after rotation or restart do not start
                    // playback again.
                    if (Radio249340.this.autoPlayTrack >= 0) {
                        Radio249340.this.playTrack(Radio249340.this.autoPlayTrack);
                        Radio249340.this.autoPlayTrack = -1;
                        Radio249340.this.initialLoad = false;
                    }
                    else if (Radio249340.this.initialLoad) {
                        final boolean isSameList = Radio249340.this.playlist.isSamePlaylist(Radio249340.this.audioService.getPlaylist());
                        // Read as stopped, or paused on a different playlist. Example: service
                        // paused on this same playlist gives isSameList true, so nothing plays and
                        // the user's paused position is kept.
                        if (Radio249340.this.audioService.isStopped() || Radio249340.this.audioService.isPaused() && !isSameList) {
                            Radio249340.this.playTrack(0);
                        }
                        Radio249340.this.initialLoad = false;
                    }
                }
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService still refers to the old service object
                // until onDestroy.
                Radio249340.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // On connect the cache service is stored and told which cache data file to use,
                // and this screen's own cache file is preloaded; on disconnect playlistLoader is
                // dropped as well.
                Radio249340.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio249340.this.cacheBound = true;
                Radio249340.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio249340.this.audioCacheService.preloadFile("Radio249340_cache.dat");
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Radio249340.this.cacheBound = false;
                Radio249340.this.playlistLoader = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Radio249340.this.timeCurrentView != null) {
                    // Each tick applies blinkVisible and then flips it, so successive ticks
                    // alternate hidden and shown; stopBlinking forces the text visible when
                    // blinking ends.
                    Radio249340.this.timeCurrentView.setVisibility((Radio249340.this.blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    Radio249340.this.blinkVisible = !Radio249340.this.blinkVisible;
                }
            }
        });
        // Reads the service position into the seek bar and time text, then posts itself again
        // after 1000 ms only while the service reports playing, so pausing or stopping ends the
        // chain until refreshPlaybackUi posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Radio249340.this.audioService != null) {
                    if (Radio249340.this.seekBar != null) {
                        final int position = Radio249340.this.audioService.getPosition();
                        // A position of -1 is shown as 0:00 instead of being formatted.
                        if (position != -1) {
                            Radio249340.this.seekBar.setProgress(position);
                            Radio249340.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio249340.this.seekBar.setProgress(position);
                            Radio249340.this.setTimeText("0:00");
                        }
                        if (Radio249340.this.audioService.isPlaying()) {
                            Radio249340.this.seekBar.postDelayed(Radio249340.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    // With no seek bar only the time text is updated, and the repeat is posted on
                    // timeCurrentView, which setTimeText has just looked up.
                    final int position = Radio249340.this.audioService.getPosition();
                    if (position != -1) {
                        Radio249340.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio249340.this.setTimeText("0:00");
                    }
                    if (Radio249340.this.audioService.isPlaying()) {
                        Radio249340.this.timeCurrentView.postDelayed(Radio249340.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Expands the refresh action view as a spinner; when the menu has not been built yet the
     * request is only recorded so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.PelriTix.Radio249340.PlaylistManager.action.LOAD", null, this, Radio249340_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249340_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Builds a playlist description (path, automatic expansion, current shuffle mode, repeat off,
     * owner class), publishes it as the manager's current playlist and asks the manager to expand
     * it from the four resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.PelriTix.Radio249340.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249340_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249340/radio_playlist_596408_412595_249340";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // Published before startService because the intent carries only resource ids, the file
        // name and the save flag, not the playlist itself.
        Radio249340_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249340_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249340_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249340_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249340_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249340_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Installs the current playlist in the list: creates the adapter on first use or swaps the
     * playlist into the existing one, then scrolls to the saved listIndex (0 when absent).
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio249340));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences settings = this.getPreferences(0);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // With no playlist or service yet, autoPlayTrack and initialLoad are left for
        // onServiceConnected. Here the requested track plays only when the service is stopped or
        // paused on another playlist, and initialLoad is cleared only when one of the two requests
        // was handled.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.initialLoad) {
                    return;
                }
                final boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrack(0);
                }
            }
            this.initialLoad = false;
        }
    }
    
    /**
     * True for any non-null value different from lastBadHtml; when lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }
    
    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but 0
     * (PHONE_TYPE_NONE); the ringtone menu entry is offered, and a ringtone is set, only when this
     * returns true.
     */
    private boolean isNoCellularPhone() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }
    
    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check and the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * False when there is no cache service or the name is null or empty; otherwise the name is
     * resolved through getFilePath and the file's existence on disk decides.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }
    
    /**
     * Stores the pending action first, then asks for confirmation; OK opens the system
     * write-settings screen for this app and onActivityResult resumes the action, while Cancel or
     * back clears the pending pair so nothing is replayed.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int argument) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestArg = argument;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // One listener serves both dialog buttons, so it must branch on which; every value
                // other than BUTTON_POSITIVE counts as a refusal.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        Radio249340.this.startActivityForResult(intent, Radio249340.CONFIRM_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        Radio249340.this.pendingRequestCode = -1;
                        Radio249340.this.pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Radio249340.this.pendingRequestCode = -1;
                Radio249340.this.pendingRequestArg = -1;
            }
        });
    }
    
    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
     * shareable items, and wraps the result in the listening_to format. Example: title Song B,
     * artist A, no album, year 1999 gives "Song B (A, 1999)"; a missing title falls back to the
     * URI alone, and a null item puts an empty string into the format.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlayingText = text;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }
    
    // The playlist's shuffle mode, else the service's, else sequential.
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            // Reached only when neither a playlist nor a service exists; the default is returned,
            // not stored.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * The view is looked up lazily and cached; layouts without time_current make this a no-op.
     */
    private void setTimeText(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }
    
    /**
     * One Toast object is created on first use and reused, with its text replaced each time; null
     * or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Saves the first fully visible row, storing 0 when no row is fully visible (-1), together
     * with the playlist's playback state name and current index. These go to the activity's own
     * preferences from getPreferences(0), a file separate from getPrefs, and refreshList reads
     * listIndex back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences settings = this.getPreferences(0);
            if (settings == null) {
                return;
            }
            final SharedPreferences.Editor editor = settings.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", index);
            if (this.playlist != null) {
                editor.putString("playerState", this.playlist.playbackState.name());
                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before onPause or the refresh
            // option continues.
            editor.commit();
        }
    }
    
    /**
     * Compares playlists only; it says nothing about whether the service is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to OK and Cancel, while back or an outside touch goes to
        // cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; completion
     * comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.PelriTix.Radio249340.PlaylistManager.action.SAVE", null, this, Radio249340_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249340_playlist.json");
        Radio249340_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Does nothing unless the service is on this playlist. The now-playing text is fetched only
     * while trackTitleView is null, which holds after playTrack or onStop cleared it, and the
     * progress chain is restarted when the service is playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                final String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                this.setTimeText(time);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * Named preferences file shared by the shuffle and repeat setters, which store PLAYLIST_MODE
     * and REPEAT_MODE there.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Our playlist and the service's may be separate objects, so the mode is written to both, then
     * stored by name; menu callers pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * The service gets the mode through setRepeatMode while our playlist's field is set directly;
     * the mode is stored by name, as the shuffle setter does.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * Dialog work is posted to the handler, so the track info dialog is built on the handler's
     * thread whichever thread calls this. The progress dialog (id 3) is removed before the info
     * dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.dismissProgressDialog();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio249340.this.removeDialog(3);
                    final AudioItem trackItem = item;
                    final StreamInfo streamInfo = info;
                    String shoutcastInfo;
                    // The reference comparison treats the shared StreamInfo.empty() instance as no
                    // data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String separator = System.getProperty("line.separator");
                        String descriptionText;
                        // With a song title the dialog title becomes the track title, a blank line
                        // and the song. Example: track Station A and song Song B give "Station A",
                        // two separators, then "Song B".
                        if (streamInfo.getSongTitle().length() > 0) {
                            descriptionText = trackItem.title + separator + separator + streamInfo.getSongTitle();
                        }
                        else {
                            descriptionText = trackItem.title;
                        }
                        Radio249340.this.trackInfoTitle = descriptionText;
                        // Five lines joined by the line separator: online or offline (status 0
                        // means offline), current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        shoutcastInfo = Radio249340.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Radio249340.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + separator + Radio249340.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + separator + Radio249340.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + separator + Radio249340.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    else {
                        Radio249340.this.trackInfoTitle = trackItem.title;
                        shoutcastInfo = "";
                    }
                    Radio249340.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for a
                    // stream.
                    Radio249340.this.trackInfoArtist = "";
                    Radio249340.this.trackInfoAlbum = "";
                    Radio249340.this.trackInfoYear = "";
                    Radio249340.this.trackInfoDescription = trackItem.description;
                    Radio249340.this.updateTrackInfoDisplay();
                    Radio249340.this.showingTrackInfo = true;
                    Radio249340.this.showDialog(2);
                    Radio249340.this.isNewHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * Clears the pending track info request.
     */
    void dismissProgressDialog() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }
    
    /**
     * A newly filled track info dialog starts at the top.
     */
    void updateTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * The track info dialog keeps no other state here; the helpers call this step.
     */
    void resetTrackInfoState() {
    }
    
    /**
     * Installs newPlaylist in the service. When the service's playlist does not match ours but
     * isSamePlaylist newPlaylist, the service's current track is carried over into newPlaylist; a
     * service playlist unrelated to both makes the method return without installing anything.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its slot still holds the service's current
                    // item; otherwise the current item is searched in newPlaylist by item, then by
                    // URI. Example: service index -1 with current item at URI U found at position
                    // 2 of newPlaylist gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still invalid, such as -1 when no match was found, leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so newPlaylist reports the same state it
                // replaces; a service with no playlist gets newPlaylist without a copied state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Acts only when the time view exists, and leaves the text visible after the last blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Used when playback stops: seek bar to 0 (looked up lazily) and time text to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    /**
     * Menu codes 1, 2 and 3 map to setAsSound types 1, 2 and 4. Without storage permission, a
     * rationale dialog may come first, and the system request uses the menu code as its request
     * code so onRequestPermissionsResult can finish the same action. With permission the sound is
     * set at once and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio249340.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio249340.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio249340.this.pendingRequestCode = -1;
                                Radio249340.this.pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio249340.this.pendingRequestCode = -1;
                        Radio249340.this.pendingRequestArg = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1: {
                    this.setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }
    
    private void setAsSound(final int position, final int ringtoneType) {
        // External storage must be in the mounted state; otherwise the user sees why the sound
        // cannot be set.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                // Live streams cannot be stored as a sound file, and a ringtone is refused when
                // isNoCellularPhone returns false.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!this.isNoCellularPhone() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The actual work runs in SetRingtoneService; its result comes back as
                    // RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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
    
    /**
     * Exactly one of play and pause is visible; pause is shown only when playing and the service
     * is on this playlist, so a service playing another playlist leaves play showing.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets the current index first so the playlist handed to the service already points at the
     * chosen track. The item is looked up through the adapter, so nothing happens when the adapter
     * has no such index or the service is not connected; recyclerView must already be set up by
     * onCreate.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(trackIndex)) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            // startService delivers the play command; when not yet bound, the same intent is used
            // by bindService to connect.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text.
            this.trackTitleView = null;
            // Binding uses BIND_AUTO_CREATE. serviceBinding stops onStart from binding a
            // second time while this request is in flight.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    /**
     * A color of -1 means use the toolbar theme's primary color; any other value is taken as is.
     * The tint color is derived from that color's text color when the theme exists, and the play,
     * pause and stop icons plus the title and time text are recolored.
     */
    private void applyToolbarTheme(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.controlColor = color;
        }
        this.controlTintColor = this.controlColor;
        final int themeId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            final Context res2 = ThemeUtils.getThemedContext(this, themeId2);
            this.controlTintColor = ThemeUtils.getTextColor(res2, this.controlColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException, so menu code 3
     * must be mapped to 4 before reaching here.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }
    
    /**
     * statusText is set even when the view is missing, so the title can still be saved and
     * restored under StatusText.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        // An invalid position yields an empty menu. Track info needs a real item, and the ringtone
        // entry additionally needs isNoCellularPhone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isNoCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio249340_activity_title);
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
        // Parent screen class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper created in the static initializer.
        return Radio249340.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is not consulted; the permission is read again with canWriteSettings. If
        // granted, the stored action is replayed and continues with the storage permission check;
        // if not, the pending pair is cleared. Every request code still reaches super.
        switch (requestCode) {
            case Radio249340.CONFIRM_WRITE_SETTINGS: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                        this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                        break;
                    }
                    break;
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestArg = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play sends our playlist and its current index (0 without a playlist) with player type 3;
     * pause and stop only send the matching action. Previous and next go to the service when it is
     * on this playlist; otherwise they only move our playlist's cursor and redraw the rows,
     * without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else {
                if (viewId == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        final String action = this.audioService.getPreviousAction();
                        final Intent intent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (viewId == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        final String action = this.audioService.getNextAction();
                        final Intent intent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (viewId == R.id.indicator_shuffle) {
                    // Toggles between sequential and shuffle, reading the effective mode from
                    // getPlaylistMode.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (viewId == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist the current mode
                    // counts as OFF, so a tap sets ONE_TRACK in the service and preferences.
                    final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The context menu stores the list position as the item id and the action as the group id;
        // see onCreateTrackMenu.
        final int position = item.getItemId();
        // Items with id -1 did not come from the track menu and go to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound action needs write-settings permission first: granted goes straight to
            // the storage permission step, missing opens the settings request. Returning true even
            // when the flag is off still consumes the selection.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            // Builds share text for the chosen track, falling back to the app name inside the
            // listening_to format when the text is empty.
            case 4: {
                if (!this.shareMenuEnabled) {
                    return true;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlayingText = this.buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                return true;
            }
            // Groups 11 to 19 are not added by onCreateTrackMenu on this screen, so they only
            // run if such items are supplied from elsewhere.
            case 13: {
                // Cancels a running download for this track's URI; this needs the bound cache
                // service, with no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15: {
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when the item is the current track of the playlist the service is
            // on; other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    final Playlist servicePlaylist = this.audioService.getPlaylist();
                    final boolean isSameList = this.playlist.isSamePlaylist(servicePlaylist);
                    if (isSameList && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        final String action2 = this.audioService.getPauseAction();
                        final Intent intent = new Intent(action2, null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final Playlist servicePlaylist = this.audioService.getPlaylist();
                    final boolean isSameList = this.playlist.isSamePlaylist(servicePlaylist);
                    if (isSameList && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        final Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent2);
                    }
                }
                return true;
            }
            // Resets the saved position to 0. For the current track of the playing playlist the
            // service position is reset too, and for any track the cache's stored progress is
            // zeroed when the cache service is bound; the rows are redrawn only when something was
            // reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    final Playlist servicePlaylist = this.audioService.getPlaylist();
                    final boolean isSameList = this.playlist.isSamePlaylist(servicePlaylist);
                    boolean resetPlaylist = false;
                    if (isSameList && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                        }
                        resetPlaylist = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                        resetPlaylist = true;
                    }
                    if (resetPlaylist) {
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // intent to AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            final Intent intent3 = new Intent("com.PelriTix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                            this.startService(intent3);
                        }
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    // Only downloadable, non-live items can be downloaded and played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator so
                        // separate requests stay distinct PendingIntents instead of matching an
                        // existing one with older extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist servicePlaylist = this.playlist;
                        final String mediaTitle = audioItem.title;
                        // The play intent names the track, player type, playlist id and manager
                        // action prefix, and nests a PendingIntent that sends the playlist manager
                        // a load request for the JSON file, so the service can reach the playlist
                        // when the download completes.
                        final Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                        if (servicePlaylist != null) {
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249340_PlaylistManager.getActionPrefix());
                        if (mediaTitle != null && !mediaTitle.isEmpty()) {
                            playIntent.putExtra("com.PelriTix.extra.TITLE", mediaTitle);
                        }
                        final Intent loadIntent = Radio249340_PlaylistManager.newLoadIntent(this, "Radio249340_playlist.json");
                        final int loadRequestCode = IdGenerator.next();
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The cache service receives the play PendingIntent to fire once the
                            // file is ready; the intent fallback passes it as AUTOPLAY_INTENT with
                            // AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent intent4 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                intent4.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                intent4.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent4);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay, through the bound cache service or
                        // a DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            final Intent intent5 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                            intent5.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                            this.startService(intent5);
                        }
                    }
                    return true;
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingItem to choose and start the info task.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio249340_activity_title);
        final ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is replaced by the radio controls layout, and the play, pause and stop
            // buttons below are looked up only after inflation.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
            // a new one.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so adapter updates need not relayout
        // its bounds.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        // True when an info dialog was open or an info fetch was pending before recreation; it and
        // showingTrackInfo choose the load age below.
        boolean showingTrack7Info = false;
        if (savedInstanceState != null) {
            showingTrack7Info = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrack7Info;
            // Bundle keys here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrack7Info = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // A restored title is shown at once, before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for one track to play once the service connects; fromNotification
            // suppresses the initial auto-start.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.initialLoad = (savedInstanceState == null && !fromNotification);
        // While the manager is idle, an expandable playlist is loaded from the saved JSON and a
        // plain one is built from the resource arrays and shown at once.
        if (!Radio249340_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249340_track_types, R.array.Radio249340_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The normal maximum age is 86,400,000 ms, which is 24 × 3600 × 1000, one day;
                // when track info state was restored the age passed is 0.
                final long maxAgeMillis = (!this.showingTrackInfo && !showingTrack7Info) ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249340/radio_playlist_596408_412595_249340";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio249340_track_files, R.array.Radio249340_track_titles, R.array.Radio249340_track_descriptions, R.array.Radio249340_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy, its result will arrive by broadcast; the flags are
            // recomputed only on a fresh create because a restored bundle already supplied them,
            // and the spinner is shown if it is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249340_track_types, R.array.Radio249340_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio249340_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyToolbarTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can
        // fill it each time it is shown, and OK or cancel marks it closed.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Radio249340.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio249340.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Id 3 is the progress shown while info is fetched; cancelling stops the task and
                // removes the dialog so the next showDialog(3) builds a new one and
                // onPrepareDialog starts a new task.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Radio249340.this.trackInfoTask != null) {
                            Radio249340.this.trackInfoTask.cancel(true);
                            Radio249340.this.trackInfoTask = null;
                            Radio249340.this.pendingItem = null;
                            Radio249340.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar; when sharing is
        // hidden the item is removed.
        if (this.shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now that the item is known.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops the pending item and service reference before the
        // activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean ret = false;
        switch (menuItem.getItemId()) {
            // Saves the list position first so refreshList can scroll back to it after the new
            // expansion arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                ret = true;
                break;
            }
            case R.id.goto_current_track: {
                ret = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                ret = true;
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Uses the service's now-playing text and shareable URI when the service has a track;
            // otherwise our playlist's current item; and falls back to the app name when the text
            // stays empty.
            case R.id.share: {
                ret = true;
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(item2);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                }
                final Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent2);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat options need a playlist; without one ret stays false and the item goes to
                // super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                    break;
                }
                break;
            }
            // Shuffle options never set ret, so they also pass the item to super.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }
        if (!ret) {
            if (super.onOptionsItemSelected(menuItem)) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        return ret;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainedInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields; for each of artist, album, year, stream
        // data and description the heading, divider and text are shown with the value or all
        // hidden when the value is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio249340.this.trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams go to StreamInfoTask2 unless the URL equals lastBadHtml, in which
            // case the dialog opens at once with no stream data. Assets and other files use their
            // own tasks.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams skip the fetch when isNewHtml is false and go straight to
                    // showTrackInfo with empty stream data.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Radio249340TrackListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final TrackInfoCallback callback = new Radio249340TrackInfoCallback(this, item);
                    // Asset files are opened from the APK through AssetManager.openFd and read by
                    // AssetInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask infoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = infoTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // The playlist folder is prefixed when non-empty. Example: folder
                            // tracks and URI a.mp3 give tracks/a.mp3.
                            final String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            infoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filePath) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned and an error
                            // runnable is posted.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio249340ErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        // Any other non-live item is read from its URI by StreamInfoTask.
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Radio249340ErrorRunnable(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu codes used by setAsSoundWithPermission, mapped to
        // sound types 1, 2 and 4; a grant sets the sound for the stored position.
        switch (requestCode) {
            case 1: {
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result array, which the
                // platform sends when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // When expandable, ads resume and the manager's status decides: EXPANDED re-expands, SAVED
        // reloads the file within a one-day age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Radio249340_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can treat an unfinished fetch as an open dialog.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll position is read from the live view only while the dialog is showing; otherwise
        // no value is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Player type comes from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 3 travel in the binding intent.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Receives state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            final IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // Receives loaded, not loaded, saved, expanded and error broadcasts from this screen's
            // playlist manager.
            final IntentFilter filter = new IntentFilter("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249340.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Usually the service is not connected yet, so this does nothing until onServiceConnected
        // calls it again.
        this.refreshPlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Radio249340_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding is needed both when connected and when a bind is still in flight, because
        // bindService was called in either case.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // Cached views are dropped so the next start looks them up again and refreshPlaybackUi
        // refetches the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        this.stopBlinking();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int color, final int contentColor) {
        // -1 means no swatch color, so the controls panel keeps its background.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controlsPanel = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        // The content color is forwarded as is; -1 there makes applyToolbarTheme use the theme's
        // primary color.
        this.applyToolbarTheme(contentColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // audio_main must provide the music_controls stub and recycler views that onCreate looks
        // up.
        this.setContentView(R.layout.audio_main);
    }
    private int controlColor;
    private int controlTintColor;
    private TextView timeCurrentView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast;
    /**
     * True while the track info dialog is showing; saved and restored so a recreated activity can
     * reopen the dialog with the same content.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, written by showTrackInfo, read by onPrepareDialog and
     * saved under the TrackInfo bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reposted every 1000 ms while playing; built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Cached title view; nulling it makes refreshPlaybackUi fetch the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, saved as StatusText and compared with the no_track string
     * when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Saved scroll offset of the description; updateTrackInfoDisplay sets it to 0 for newly filled
     * content.
     */
    int trackInfoScrollY;
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback cannot change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // value, null included.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress
                    // before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a shown title is cleared, but the no_track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing reruns refreshPlaybackUi, which restarts the progress chain.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking time text.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the adapter can mark the current track's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position defaults to 0 when the extra is missing.
                    final int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    // A non-empty text that arrives after playback stopped, while a real title is
                    // shown, clears the title instead.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.PelriTix.broadcast.TRACK_CHANGED".equals(action) && "com.PelriTix.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PelriTix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // its playlist isSamePlaylist the old one. This local value shadows the method of
                // the same name, which is called again below.
                final boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The mode is read from the old playlist before it is replaced, so the user's
                // shuffle choice carries over; repeat always restarts at OFF.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio249340_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried into the new playlist
                    // before the list redraws from it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written straight back to its file through the
                    // manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // This call is the method, evaluated against the new playlist, and restarts
                    // blinking when the service is paused on it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist but without saving or refreshing the
                // playback UI, since the manager was asked to save after expanding; the spinner
                // stops whether or not a playlist came back.
                final boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio249340_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.PelriTix.Radio249340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.PelriTix.Radio249340.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus name for valueOf; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Walks the playlist off the main thread, aligning each cache entry with the files on disk and
     * the service's playback, and returns whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // autoCache comes from isCacheEnabled and autoRemove from isAutoDownloadEnabled.
                final boolean autoCache = CachePreferences.isCacheEnabled();
                final boolean autoRemove = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() is used when the service is on another playlist, so
                    // isSameAs is false for every row.
                    final AudioItem currentItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled each step, so cancelling in onStop stops it
                    // between items.
                    for (int playlistSize = playlist.size(), i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isSame = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(url)) {
                                final CacheItem cacheItem = audioCacheService.getItem(url);
                                // An entry marked downloaded is unmarked when caching is off or
                                // its file is missing; an entry in state DOWNLOADED without the
                                // flag gets the flag when its file exists, otherwise its state is
                                // reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(autoCache && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is queued again if it is
                                // downloadable and not live; a PLAYING or STREAMING entry that is
                                // not the current track is set to STOPPED.
                                if (autoRemove && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isSameList || !isSame)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSameList && isSame) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flag and DOWNLOADED state are
                    // reconciled against the files on disk.
                    for (int playlistSize = playlist.size(), i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (audioCacheService.hasEntry(url)) {
                                final CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (autoCache && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as Object to fit the task's generic types and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;
            // Rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && updated && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
