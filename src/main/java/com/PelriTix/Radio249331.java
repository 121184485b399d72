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

import java.io.File;
import java.io.IOException;

import com.PelriTix.CacheItem.CacheState;

/**
 * The activity is its own click listener for the control buttons and is also passed to
 * PlaylistAdapter as both the track click listener and the track context menu listener, so list
 * taps end up in onItemClick and long presses in onCreateTrackMenu and then onContextItemSelected.
 */
public class Radio249331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean firstRun = true;
    /**
     * One static helper is shared by every instance of this screen; isParentReachable asks it
     * whether a parent screen can be reached under the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    /**
     * Text shown by the track info dialog (dialog 2). populateTrackInfo fills these fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set just before showDialog(3) and cleared by
     * onTrackInfoLookupFinished. While it is non-null it is parceled into the saved state, and
     * onCreate treats a restored item as a lookup still in progress.
     */
    AudioItem trackInfoItem;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, updateTrackInfoText resets it to 0 for a fresh result, and onPrepareDialog
     * scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be on screen. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The lookup task currently running for dialog 3. It is kept so that the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // views that are looked up lazily from the layout.
    static class ActivityState
    {
        public ImageButton m_playButton;
        public ImageButton m_pauseButton;
        public ImageButton m_stopButton;
        public TextView m_trackTitleView;
        public TextView m_currentTimeView;
        public SeekBar m_seekBar;
    }

    /**
     * Cache of the control views. Each view is looked up on first use and kept. onStop clears the
     * title and seek bar entries so they are looked up again after the screen returns, and
     * updateNowPlayingUi uses a null title view as its signal to reload the title.
     */
    private ActivityState activityState = new ActivityState();

    /**
     * Root view of the info dialog. It is inflated once in onCreateDialog and kept so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    private View trackInfoView;

    /**
     * True when the tracks come from resources that the playlist manager must expand into a saved
     * playlist file. Only then does onRestart reload or re-expand, and only then does onStop save
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to the title view. It is recorded even before the view exists so it can be
     * saved and restored. The receivers compare it with the "no track" string to decide whether a
     * stop should blank the title.
     */
    private String statusText;
    /**
     * Track index to play as soon as both the service and the playlist are ready, read from the
     * launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed once, in
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once the service and the playlist are both ready, but only if the player is idle, or is
     * paused on a different playlist. It is cleared after the first check either way.
     */
    private boolean startPlaybackPending;
    /**
     * Set while a configuration change is retaining this instance and reset in onPause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * URL of the last stream whose metadata request failed. StreamInfoLoadCallback sets it on
     * failure. It is volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheBinding;
    private AudioService m_audioService;
    private AudioCacheService m_cacheService;

    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType m_playbackMode = PlayerType.STREAM;
    /**
     * One toast is reused by showToast. Each new message replaces the text of the same toast, so
     * rapid taps update one toast instead of queueing several.
     */
    private Toast m_toast = null;
    /**
     * -1 until onCreate resolves the application name resource, which the share actions use as the
     * fallback text.
     */
    int appNameResId = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and is saved so a recreated menu matches.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu starts
     * the animation once refreshItem is available, and stopRefreshAnimation clears the flag.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * These flags decide which context menu entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again. Ringtone, notification and alarm start disabled,
     * while share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting is set when bindService is
     * called. Together they stop onStart and playTrack from binding twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * Both colors are replaced by setVariables, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The context menu action waiting for a permission: type 1 is ringtone, 2 is notification and
     * 3 is alarm; index is the track. -1 in both means nothing is waiting. The type is also used
     * as the request code for requestPermissions, so onRequestPermissionsResult can switch on it.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Toggled on every blink tick. Its starting value of false makes the first tick hide the time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Created during activity construction, so it posts to the main thread's looper. The lookup
     * callbacks post through it so dialog and field changes run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // the connection with the service has been established, so
            // cast its IBinder to get the service object.
            m_audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Marked as bound before any playback call, so playTrack calls made from here do not
            // bind a second time.
            serviceBound = true;

            updateNowPlayingUi();

            // A paused service sends no position updates, so nothing else would restart the
            // blinking of the time text after reconnecting; it is started here explicitly.
            if(m_audioService != null && isPlayingThisPlaylist() && m_audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // if we're paused, we aren't getting any position
                // notifications. we still need the blinking, though, so
                // start that now.
                startBlinking();
            }

            // Reconciles playlists. If the service already holds a non-empty playlist and it is
            // the same playlist, the activity adopts the service's instance so both share one
            // object and its current index. If it holds a different playlist, the service is left
            // alone so another screen's playback is not replaced. If the service holds nothing, it
            // is given this playlist.
            if(playlist != null && m_audioService != null)
            {
                // If the service already holds this playlist, use its copy;
                // otherwise hand our playlist to the service.
                Playlist servicePlaylist = m_audioService.getPlaylist();

                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // After this assignment the activity and the service work on one object,
                        // so index changes made by either are seen by both.
                        playlist = servicePlaylist;

                        // The same player type value 3 is set on every path that hands a playlist
                        // to the service and is also sent as the PLAYER_TYPE extra in the play
                        // intents.
                        m_audioService.playerType = 3;
                        m_audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            // The adapter is re-pointed at the service's instance so the list
                            // shows the live current track.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    m_audioService.setPlaylist(playlist);
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(false);
                }

                // An explicit auto-play index wins over the generic pending start. Both are
                // cleared, and the method returns so track 0 is not started as well.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }

                if(startPlaybackPending)
                {
                    // Example: if the service is paused on another screen's playlist, track 0 of
                    // this playlist starts. If it is paused on this playlist it stays paused, and
                    // if it is playing, nothing changes.
                    if(m_audioService.isStopped() || (m_audioService.isPaused() && !playlist.isSamePlaylist(m_audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is reset; m_audioService still points at the old object, so later
            // calls should not rely on it being null after a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // the connection with the service has been established, so
            // cast its IBinder to get the service object.
            m_cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // On connection the service is pointed at the shared cache file and asked to preload
            // this playlist's own cache file.
            m_cacheService.setCurrentFile("audio_cache.dat");
            m_cacheService.preloadFile("Radio249331_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The binding reference is dropped together with the flag.
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, starting with hidden.
     * stopBlinking restores visibility so the text is not left hidden between ticks.
     */
    private BlinkTimer m_blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(activityState.m_currentTimeView != null)
            {
                // Sets the view to the current blink phase before the phase flag is flipped for
                // the next tick.
                activityState.m_currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // for updating current time while playing.
    private Runnable m_progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Redraws the seek bar and time once and re-posts itself one second later only while
            // the service reports playing, so a pause or stop ends the loop by itself. It posts on
            // the seek bar when that view is known and on the time view otherwise.
            if(m_audioService != null)
            {
                if(activityState.m_seekBar != null)
                {
                    int pos = m_audioService.getPosition();

                    // A position of -1 means the service has none, and the time then shows "0:00".
                    // Otherwise TimeFormatter turns the position into text.
                    if(pos != -1)
                    {
                        activityState.m_seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        activityState.m_seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if(m_audioService.isPlaying())
                    {
                        activityState.m_seekBar.postDelayed(m_progressRunnable, 1000L);
                    }
                }
                else
                {
                    int pos = m_audioService.getPosition();

                    if(pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if(m_audioService.isPlaying())
                    {
                        activityState.m_currentTimeView.postDelayed(m_progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist. Nothing is returned here:
     * the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist. The age limit, in milliseconds, travels as an extra;
     * onCreate passes one day (86400000) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.PelriTix.Radio249331.PlaylistManager.action.LOAD", null, this,
            Radio249331_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249331_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh
     * animation started at the end of this method.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.PelriTix.Radio249331.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio249331_PlaylistManager.class);

        // The expander carries the folder path, the current shuffle mode, repeat OFF and this
        // class name as owner, so the expanded playlist keeps the user's shuffle choice.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249331/radio_playlist_596408_412595_249331";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist shell is handed to the manager before startService, so the manager already
        // holds it when the EXPAND request is sent.
        Radio249331_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249331_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249331_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio249331_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249331_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249331_playlist.json");

        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until the EXPANDED or ERROR broadcast arrives. If the menu is not
        // built yet, it is deferred through progressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Assumes phone support when no telephony manager is returned, and reports none only for
     * PHONE_TYPE_NONE. It gates both the ringtone menu entry and setAsRingtone.
     */
    private boolean hasPhoneSupport()
    {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if(tm != null)
        {
            if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Creates the list adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaybackState. Finally it runs the pending auto-play when
     * the service connected before the playlist arrived, because onServiceConnected could not act
     * without a playlist.
     */
    private void refreshPlaylistView()
    {
        // recyclerView is set in onCreate; calls before that do nothing.
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249331));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // Defaults to the top row when no position was ever saved.
            final int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start playing if needed and not already started.
        if(playlist != null && m_audioService != null)
        {
            boolean playerIsOurs;

            // Unlike onServiceConnected, an explicit index here starts only when the player is
            // idle or paused on another playlist. Example: the service plays this playlist's track
            // 2 and autoPlayTrack is 5, so nothing starts and the request is dropped.
            if(autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = m_audioService.getPlaylist();
                playerIsOurs = playlist.isSamePlaylist(servicePlaylist);

                if(m_audioService.isStopped() || (m_audioService.isPaused() && !playerIsOurs))
                {
                    // either the player is idle, or paused and we weren't the
                    // last ones to use it, so start playback.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPlaybackPending = false;
            }
            else if(startPlaybackPending)
            {
                Playlist servicePlaylist = m_audioService.getPlaylist();
                playerIsOurs = playlist.isSamePlaylist(servicePlaylist);

                if(m_audioService.isStopped() || (m_audioService.isPaused() && !playerIsOurs))
                {
                    // either the player is idle, or paused and we weren't the
                    // last ones to use it, so start playback.
                    playTrack(0);
                }

                startPlaybackPending = false;
            }
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat modes. The list position goes to this
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.PelriTix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode by asking the activity playlist first, then the service, and
     * falling back to SEQUENTIAL when neither exists. The receivers call it before replacing the
     * playlist, so a reloaded list keeps the old mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }

            if(m_audioService != null)
            {
                return m_audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist (these may be the
     * same object), stores its name under "PLAYLIST_MODE" with a synchronous commit, and toasts
     * only for non-empty text. shuffleMode must not be null, because its name() is stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(m_audioService != null)
        {
            servicePlaylist = m_audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity playlist and stores its name under
     * "REPEAT_MODE". A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast resets the in-memory
     * playlist to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(m_audioService != null)
        {
            m_audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Hands the current playlist to the manager and then sends a SAVE request for the JSON file.
     * The PLAYLIST_SAVED answer is received but not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.PelriTix.Radio249331.PlaylistManager.action.SAVE", null, this,
            Radio249331_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249331_playlist.json");
        Radio249331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text of the form title (album, artist, year), with only the non-empty parts
     * present and commas between them, plus the URI when the item is shareable. Example: title
     * "A", album empty, artist "B", year "1999" gives "A (B, 1999)". An item without a title uses
     * its URI. The result is wrapped in the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if(item != null)
        {
            String name = item.title;
            if(name != null && name.length() > 0)
            {
                nowPlaying = name;

                // These locals hold the item's album, artist and year fields, in that order.
                String composer = item.album;
                String soloist = item.artist;
                String orchestra = item.year;

                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasSoloist = soloist != null && soloist.length() > 0;
                boolean hasOrchestra = orchestra != null && orchestra.length() > 0;

                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title has no empty "()".
                if(hasComposer || hasSoloist || hasOrchestra)
                {
                    nowPlaying += " (";

                    if(hasComposer)
                    {
                        nowPlaying += composer;

                        if(hasSoloist)
                        {
                            nowPlaying += ", ";
                            nowPlaying += soloist;
                        }

                        if(hasOrchestra)
                        {
                            nowPlaying += ", ";
                            nowPlaying += orchestra;
                        }
                    }
                    else
                    {
                        if(hasSoloist)
                        {
                            nowPlaying += soloist;

                            if(hasOrchestra)
                            {
                                nowPlaying += ", ";
                                nowPlaying += orchestra;
                            }
                        }
                        else
                        {
                            if(hasOrchestra)
                            {
                                nowPlaying += orchestra;
                            }
                        }
                    }

                    nowPlaying += ")";
                }

                // A shareable item gets its URI appended after one space, so the shared text
                // includes the link.
                if(item.isShareable())
                {
                    if(nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else
            {
                String subUrl = item.uri;
                if(subUrl != null && subUrl.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // A null item reaches this line with an empty name and is still formatted through the
        // resource.
        String title = getString(R.string.listening_to, nowPlaying);
        return title;
    }

    /**
     * Records the text in statusText even when no title view exists yet, so the text is still
     * saved in the instance state. The view is looked up on first use.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(activityState.m_trackTitleView == null)
        {
            activityState.m_trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(activityState.m_trackTitleView != null)
        {
            activityState.m_trackTitleView.setText(title);
        }
    }

    /**
     * False when there is no service or no playlist. Otherwise isSamePlaylist decides whether the
     * service's playlist is this screen's one, and that gates every service-driven UI update.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean samePlaylist = false;

        if(m_audioService != null && playlist != null)
        {
            Playlist servicePlaylist = m_audioService.getPlaylist();

            samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return samePlaylist;
    }

    private void stopRefreshAnimation()
    {
        // Collapsing the refresh item's action view ends the animation, and the deferred-start
        // flag is cleared so a later menu creation does not restart it.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    private void startRefreshAnimation()
    {
        boolean pending;

        // Expanding the refresh item's action view shows the animation. Without a menu item, the
        // start is deferred to onCreateOptionsMenu.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            // no menu item yet, so start the animation once the menu is created.
            pending = true;
        }

        progressWhenReady = pending;
    }

    /**
     * Starts the blinking of the time text used while paused.
     */
    private void startBlinking()
    {
        if(m_blinkTimer != null)
        {
            m_blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Forces the time text visible after stopping, so it is not left hidden in the middle of a
        // blink. Nothing happens while the time view is not known yet.
        if(m_blinkTimer != null && activityState.m_currentTimeView != null)
        {
            m_blinkTimer.stop();
            activityState.m_currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, moves it to 0 and shows "0:00"; used when playback stops.
     */
    private void resetProgress()
    {
        if(activityState.m_seekBar == null)
        {
            activityState.m_seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(activityState.m_seekBar != null)
        {
            activityState.m_seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * True for a non-null URL that differs from the last stream whose metadata request failed.
     * Example: lastBadHtml is "u1" and the item URI is "u1", so the result is false and
     * onPrepareDialog shows the item without fetching again; any other stream URI is fetched.
     */
    private boolean isNewHtml(String trackUrl)
    {
        boolean newHtml = trackUrl != null && !trackUrl.equals(lastBadHtml);

        return newHtml;
    }

    /**
     * True only when the cache service is connected, the file name is non-empty and the file
     * exists at the path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return m_cacheService != null && fileName != null && fileName.length() > 0
            && new File(m_cacheService.getFilePath(fileName)).exists();
    }

    /**
     * From API 23 on, changing system sounds needs the separate write-settings grant, which
     * Settings.System.canWrite reports. Earlier versions grant it with the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;

        if(Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the waiting action and asks the user to open the system write-settings screen. OK
     * starts that screen for result 50, which onActivityResult checks again. Cancel, the negative
     * button or dismissing the dialog clears the waiting action.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int result)
            {
                switch(result)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the fixed package URI.
                            intent.setData(Uri.parse("package:com.PelriTix"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second step of the ringtone chain: the storage permission. If it is missing, it is requested
     * with the action type as the request code (after a rationale dialog when Android asks for
     * one), and onRequestPermissionsResult finishes the action. If it is already granted, the
     * action runs at once and the waiting state is cleared.
     */
    private void requestActionPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If we should give explanation of requested permissions, show
            // rationale in dialog instead of requesting directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int result)
                        {
                            switch(result)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type, not the local argument, is the request code
                                    // here, because the dialog answer arrives after this method
                                    // has returned.
                                    ActivityCompat.requestPermissions(Radio249331.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);

            return;
        }

        // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types. Any
        // other value does nothing.
        switch (type)
        {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Marks the track as current, then gets the item from the adapter. If there is no item or no
     * service, only the index changes. Otherwise it hands the playlist to the service, starts the
     * service's play action with the index, and either binds (when not bound yet) or refreshes the
     * now-playing UI.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            // remember the selected track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Needs recyclerView, which onCreate sets; the adapter may still be missing before the
        // playlist arrives.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if(item != null && m_audioService != null)
        {
            m_audioService.setPlaylist(playlist);
            m_audioService.playerType = 3;
            m_audioService.setAutoStart(false);

            Intent intent = new Intent(m_audioService.getPlayAction(), null, this,
                m_audioService.getClass());

            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // forces the title to be refreshed from the service.
            activityState.m_trackTitleView = null;

            // Binding is done with the play intent itself. serviceStarting keeps onStart from
            // binding again before onServiceConnected runs.
            if(serviceBound == false)
            {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for anything else, so callers must pass only those constants.
     */
    private String ringtoneTypeName(int type)
    {
        String name = null;

        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that ringtones can be set without phone
     * support. Each failure shows a long toast. Only then does SetRingtoneService receive the
     * item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String name = null;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone support; notification and alarm sounds
                    // are still allowed on devices without phone support.
                    if(!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // If device is WiFi only, we can't set ringtone, so show a warning
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            name = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then reused.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(m_toast == null)
            {
                m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(m_toast != null)
            {
                m_toast.setText(text);
                m_toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index. Nothing is written before the layout manager
     * exists. Called from onPause and before a manual refresh, so the list position survives the
     * reload.
     */
    private void savePlaybackState()
    {
        int index = 0;

        if(layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        // Only saved here; the shown code does not read "playerState" or
                        // "currentTrack" back.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Posted to the handler when a lookup fails; it closes the progress dialog on the UI thread.
     */
    static class TrackInfoErrorRunnable implements Runnable
    {
        Radio249331 activityRef;
        AudioItem item;

        TrackInfoErrorRunnable(Radio249331 activity, AudioItem item)
        {
            this.activityRef = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activityRef.removeDialog(3);
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item: it closes the progress dialog and tells
     * the user there is no current track.
     */
    static class NoTrackRunnable implements Runnable
    {
        Radio249331 activityRef;

        NoTrackRunnable(Radio249331 activity)
        {
            activityRef = activity;
        }

        @Override
        public final void run()
        {
            activityRef.removeDialog(3);
            Toast.makeText(activityRef, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the result of a live stream metadata request. Success clears lastBadHtml. Failure
     * records the item URI so the next request for the same stream skips the fetch, and shows the
     * item with empty stream info. Either way it hands off to showTrackInfo.
     */
    static class HtmlInfoCallback implements StreamInfoTask2.TrackListener
    {
        Radio249331 activityRef;
        AudioItem item;

        HtmlInfoCallback(Radio249331 activity, AudioItem item)
        {
            this.activityRef = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(final StreamInfo streamInfo)
        {
            activityRef.lastBadHtml = null;
            activityRef.showTrackInfo(item, streamInfo);
        }

        public void onProgress(int progress)
        {
        }

        public void onCancelled()
        {
            // Posted to the handler so the task field is cleared and the dialog removed on the UI
            // thread.
            activityRef.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activityRef.infoTask = null;
                    activityRef.removeDialog(3);
                }
            });
        }

        public void onException(final Exception e)
        {
            // remember the failing page and show the info we already have.
            activityRef.lastBadHtml = item.uri;
            activityRef.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Receives the result of a tag lookup for a non-stream item. A failure clears the task at once
     * and closes the progress dialog through the handler.
     */
    static class TrackInfoCallback implements com.PelriTix.TrackInfoCallback
    {
        private Radio249331 activityRef;
        AudioItem item;

        TrackInfoCallback(Radio249331 activity, AudioItem item)
        {
            activityRef = activity;
            this.item = item;
        }

        public void onCancelled()
        {
            activityRef.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activityRef.infoTask = null;
                    activityRef.removeDialog(3);
                }
            });
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            // The tags are shown the way TrackInfoResultCallback shows them.
            new TrackInfoResultCallback(activityRef, item).onTrackInfo(info);
        }

        public void onException(Exception e)
        {
            // Cleared right away rather than through the handler, so the progress dialog's cancel
            // listener no longer finds a task to cancel.
            activityRef.infoTask = null;
            activityRef.handler.post(new TrackInfoErrorRunnable(activityRef, item));
        }

        public void onProgress(int progress)
        {
        }
    }

    /**
     * Can be called from any thread, because all UI work is posted to the handler. The request is
     * forgotten first, so a state save in between does not store the finished lookup. Inside the
     * runnable the fields are filled before showDialog(2), because onPrepareDialog copies them
     * into the views during that call.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        onTrackInfoLookupFinished();

        Runnable runnable = new Runnable()
        {
            @Override
            public final void run()
            {
                // Removing rather than dismissing dialog 3 discards it, so the next lookup builds
                // a fresh progress dialog.
                removeDialog(3);
                populateTrackInfo(item, info);
                updateTrackInfoText();
                // Must be set before showDialog(2); onPrepareDialog leaves the dialog empty while
                // the flag is false.
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        };

        if(handler != null)
        {
            handler.post(runnable);
        }
    }

    /**
     * Forgets the finished request: its task and its item.
     */
    void onTrackInfoLookupFinished()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog opens at scroll position 0.
     */
    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is prepared before dialog 2 is shown; onPrepareDialog fills it from the fields.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Keeps playback position continuous when a reloaded playlist replaces one the service is
     * playing. If the service's playlist is the same playlist as the new one, its current index is
     * reused while it still points at the playing item; otherwise the playing item is found in the
     * new list by item or by URI. The playback state is copied, and the new list is handed to the
     * service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if(m_audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = m_audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.prepare();

                if(!servicePlaylist.matches((Object) playlist))
                {
                    // The service is playing a different playlist, so the method returns before
                    // touching the service or the new list.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 4 but the playing item now sits at index 6 of
                    // the new list, so indexOf returns 6. If both lookups fail, the index stays -1
                    // and is rejected below.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), m_audioService.getCurrentItem()))
                    {
                        // look the playing item up in the new playlist, by item or by URL.
                        AudioItem prevItem = m_audioService.getCurrentItem();
                        if(prevItem != null)
                        {
                            index = newPlaylist.indexOf(prevItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(prevItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = m_audioService.getState();
            }

            // Reached whenever the service exists, including when it held no playlist.
            m_audioService.setPlaylist(newPlaylist);
            m_audioService.playerType = 3;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value, while
     * back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the two buttons: pause only while the service is playing this screen's
     * playlist, play in every other case, including when another screen's playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if(activityState.m_playButton == null)
        {
            activityState.m_playButton = (ImageButton)findViewById(R.id.play);
        }

        if(activityState.m_playButton != null)
        {
            if(showPauseButton)
            {
                activityState.m_playButton.setVisibility(View.GONE);
            }
            else
            {
                activityState.m_playButton.setVisibility(View.VISIBLE);
            }
        }

        if(activityState.m_pauseButton == null)
        {
            activityState.m_pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(activityState.m_pauseButton != null)
        {
            if(showPauseButton)
            {
                activityState.m_pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                activityState.m_pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up on first use and ignores the text when the layout has none.
     */
    private void setTimeText(String text)
    {
        if(activityState.m_currentTimeView == null)
        {
            activityState.m_currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(activityState.m_currentTimeView != null)
        {
            activityState.m_currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. The title is reloaded
     * only when the cached title view is null, that is, after playTrack or onStop cleared it. The
     * time is set from the current position, and the once-a-second progress loop starts if
     * playback is running.
     */
    private void updateNowPlayingUi()
    {
        if(m_audioService != null && isPlayingThisPlaylist())
        {
            if(m_audioService.hasCurrentTrack())
            {
                if(activityState.m_trackTitleView == null)
                {
                    String title = m_audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int pos = m_audioService.getPosition();
                String time = "0:00";

                if(pos != -1)
                {
                    time = TimeFormatter.format(pos);
                }

                setTimeText(time);

                if(m_audioService.isPlaying())
                {
                    if(activityState.m_currentTimeView != null)
                    {
                        activityState.m_currentTimeView.postDelayed(m_progressRunnable, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            boolean isPlaying = m_audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * A color of -1 means taking the primary color from the toolbar theme; if no theme is found,
     * the previous primaryColor stays. The secondary color is derived from the theme's text color
     * for that primary. The play, pause and stop icons and the title and time text are then tinted
     * with the primary color.
     */
    private void setVariables(int color)
    {
        if(color == -1)
        {
            int defaultToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(defaultToolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultToolbarTheme));
                this.primaryColor = color;
            }
        }
        else
        {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;

        int defaultToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if(defaultToolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultToolbarTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With real stream info, the title gets the current song title after a blank line, and the
     * stream text lists status, current and unique listeners, peak listeners, maximum listeners
     * and bitrate, one per line. The empty-info object is compared by reference and gives just the
     * title and an empty stream text, which hides that section. Artist, album and year are always
     * emptied.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        if(streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            if(streamInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline
                + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline
                + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Returns the event type string "radio_event"; it sends nothing itself.
     */
    static private String sendAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored; any other tap starts that track at once.
     */
    @Override
    public final void onItemClick(int index)
    {
        if(index < 0)
        {
            return;
        }

        playTrack(index);

        String type = sendAnalyticsEvent();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // phone app is not included in wi-fi only devices, so the
            // ringtone can only be offered where there is phone support.
            if(ringtoneAllowed && hasPhoneSupport())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio249331_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String type = "Radio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static helper whether the parent screen can be reached under the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If the grant is now present and an action is waiting, the chain continues to the storage
     * permission; otherwise the waiting action is dropped. Every result is still passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
                {
                    if(canWriteSettings())
                    {
                        if(pendingPermissionType != -1 && pendingPermissionIndex != -1)
                        {
                            requestActionPermission(pendingPermissionType, pendingPermissionIndex);
                        }
                    }
                    else
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play resumes the playlist's current index on the service. Prev
     * and next are sent to the service only when it plays this playlist; otherwise they just move
     * this playlist's current index and redraw the list without playing. Shuffle toggles, and
     * repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        switch(view.getId())
        {
            case R.id.play:
                {
                    if(m_audioService != null)
                    {
                        m_audioService.setPlaylist(playlist);
                        m_audioService.playerType = 3;

                        Intent intent = new Intent(m_audioService.getPlayAction(), null, this,
                            m_audioService.getClass());

                        // Track index 0 is used when no playlist exists.
                        intent.putExtra("com.PelriTix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        String type = sendAnalyticsEvent();
                        String name = getActivityTitleForAnalytics();
                    }
                }
                break;

            case R.id.pause:
                {
                    if(m_audioService != null)
                    {
                        startService(new Intent(m_audioService.getPauseAction(), null, this,
                            m_audioService.getClass()));
                    }
                }
                break;

            case R.id.stop:
                {
                    if(m_audioService != null)
                    {
                        startService(new Intent(m_audioService.getStopAction(), null, this,
                            m_audioService.getClass()));
                    }
                }
                break;

            case R.id.prev:
                {
                    if(isPlayingThisPlaylist())
                    {
                        startService(new Intent(m_audioService.getPreviousAction(), null, this,
                            m_audioService.getClass()));
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            // Only the selection moves here; the service is not told, so playback
                            // of another playlist keeps going.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case R.id.next:
                {
                    if(isPlayingThisPlaylist())
                    {
                        startService(new Intent(m_audioService.getNextAction(), null, this,
                            m_audioService.getClass()));
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        String toastText = getString(R.string.audio_shuffle_is_on);

                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                    }
                    else
                    {
                        String toastText = getString(R.string.audio_shuffle_is_off);

                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                    }
                }
                break;

            case R.id.indicator_repeat:
                {
                    // Cycle example: with no playlist or no mode, OFF is assumed, so the first tap
                    // selects ONE_TRACK, the second ALL_TRACKS and the third OFF again, each with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch(repeatMode)
                    {
                        case OFF :
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK :
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS :
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default :
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The item id is the track index given in onCreateTrackMenu, and -1 goes to the superclass.
     * The group id picks the action. Groups whose condition fails break out and still return true,
     * so they consume the selection.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();

        if(itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch(groupId)
        {
            // Stores the item and shows progress dialog 3. Its onPrepareDialog starts the actual
            // lookup and later hands over to the info dialog.
            case 6:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone chain, for example: on API 23 or higher without the write-settings grant,
            // the user is sent to the settings screen first; the storage permission is requested
            // next; setAsRingtone runs last. Groups 2 and 3 follow the same chain for notification
            // and alarm sounds.
            case 1:
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestActionPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }

                    return true;
                }
                break;

            case 2:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestActionPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }

                    return true;
                }
                break;

            case 3:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestActionPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }

                    return true;
                }
                break;

            // Shares buildNowPlayingText for the chosen track as plain text. An empty text is
            // replaced with the listening_to string around the app name.
            case 4:
                if(shareAllowed)
                {
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);

                            if(text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download-then-play. A play intent for this track, carrying this playlist's id, its
            // manager prefix, its title and a pending load intent, is wrapped in a PendingIntent
            // and given to the cache service to fire after the download. Each PendingIntent gets a
            // fresh request code from IdGenerator so that two of them are not merged.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist activityPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

                        if(activityPlaylist != null)
                        {
                            playIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", activityPlaylist.id);
                        }

                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio249331_PlaylistManager.getActionPrefix());

                        if(title != null && title.isEmpty() == false)
                        {
                            playIntent.putExtra("com.PelriTix.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio249331_PlaylistManager.createLoadIntent(this, "Radio249331_playlist.json");
                        playIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent means the play request cannot be passed along, so
                        // the user is told the audio service cannot start.
                        if(pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes out as a DOWNLOAD intent carrying the autoplay
                        // PendingIntent.
                        if(m_cacheService != null)
                        {
                            // download the track, then play it.
                            m_cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);

                            serviceIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(serviceIntent);
                        }

                        String type = sendAnalyticsEvent();
                        String name = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download without playing. The bound cache service is used if available,
            // otherwise a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(m_cacheService != null)
                        {
                            m_cacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);

                        serviceIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                        startService(serviceIntent);

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the group just breaks out.
            case 13:
                if(playlist != null && m_cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if(audioItem != null)
                    {
                        m_cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups play the track at once.
            case 14:
            case 15:
                {
                    playTrack(itemId);

                    String type = sendAnalyticsEvent();
                    String name = getActivityTitleForAnalytics();
                    return true;
                }

            // Pause and stop (group 17) act only when the chosen row is the current track of the
            // playlist the service is playing; other rows fall through without sending anything.
            case 16:
                if(m_audioService != null && playlist != null && playlist.isSamePlaylist(m_audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(m_audioService.getPauseAction(), null, this,
                        m_audioService.getClass());

                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                if(m_audioService != null && playlist != null && playlist.isSamePlaylist(m_audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(m_audioService.getStopAction(), null, this,
                        m_audioService.getClass());

                    startService(stopIntent);
                    return true;
                }
                break;

            // Resets the saved position of a track. For the playing track both the service
            // position and the cache progress are reset; for other tracks only the cache progress,
            // which needs the cache service. The list is redrawn only when something was reset.
            case 18:
                if(m_audioService != null && playlist != null)
                {
                    boolean handled = false;

                    if(playlist.isSamePlaylist(m_audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        m_audioService.playerType = 3;
                        m_audioService.setAutoStart(false);
                        m_audioService.resetPosition();

                        if(m_cacheService != null)
                        {
                            m_cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }

                        handled = true;
                    }
                    else if(m_cacheService != null)
                    {
                        m_cacheService.updateProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if(handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the track's cached file through the bound cache service or, when it is not
            // bound, a DELETE intent.
            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        if(m_cacheService != null)
                        {
                            m_cacheService.delete(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);

                        serviceIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, reads the launch
     * intent, and then obtains the playlist. An expandable playlist is loaded asynchronously
     * through the manager, and a fixed one is built from resources at once. The order matters: the
     * saved flags must be restored before the load age is chosen from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249331_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            // The ViewStub is replaced by the radio controls layout. NO_ID leaves the inflated
            // root with its own layout id instead of the stub's.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if(view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(activityState.m_playButton == null)
        {
            activityState.m_playButton = (ImageButton)findViewById(R.id.play);
        }

        if(activityState.m_playButton != null)
        {
            activityState.m_playButton.setOnClickListener(this);
        }

        if(activityState.m_pauseButton == null)
        {
            activityState.m_pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(activityState.m_pauseButton != null)
        {
            activityState.m_pauseButton.setOnClickListener(this);
        }

        if(activityState.m_stopButton == null)
        {
            activityState.m_stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(activityState.m_stopButton != null)
        {
            activityState.m_stopButton.setOnClickListener(this);
        }

        // The list view must exist in the content layout, because its methods are called without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if(savedInstanceState != null)
        {
            // A visible info dialog and a pending lookup both count as restoring track info, which
            // later selects a load age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null)
            {
                // a pending track info request counts as showing track info.
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                // Puts the saved title back on screen right away, before the service has
                // connected.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Example: a launch from the app icon gives true, so track 0 may start later. A launch
        // from the notification or a recreation after rotation gives false, so playback is left as
        // it is.
        startPlaybackPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no new request is made, and the result arrives
        // through the broadcast receiver. On a fresh start the expandable and refresh flags are
        // recomputed from the resources, and the refresh animation is shown when an expansion is
        // in progress.
        if(!Radio249331_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio249331_track_types, R.array.Radio249331_track_files);

            if(playlistExpandable)
            {
                needRefresh = true;

                // no maximum age while track info is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249331/radio_playlist_596408_412595_249331";

                // Fixed playlists are built in memory from the four resource arrays with the same
                // path, modes and owner as an expanded one, and shown at once.
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio249331_track_files,
                    R.array.Radio249331_track_titles,
                    R.array.Radio249331_track_descriptions,
                    R.array.Radio249331_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249331_track_types, R.array.Radio249331_track_files);

                needRefresh = playlistExpandable;
            }

            if(Radio249331_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad area is filled when the screen is created and again when a delayed ad load is
        // signalled.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for the primary color from the toolbar theme.
        setVariables(-1);
    }

    /**
     * Dialog 2 is built once around an inflated view that is kept in trackInfoView; later shows
     * reuse it, and onPrepareDialog refills it. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the lookup and discards the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            // track info dialog.
            case 2:

                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }

                    }).create();

                break;

            // progress dialog while the track info is loaded.
            case 3:

                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task, forgets the request and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            onTrackInfoLookupFinished();
                            removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows the share item as an always-visible action or removes it. The refresh item is kept
     * only when needRefresh is set; its reference is stored so the animation can expand it, and
     * any animation deferred before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels a running lookup and drops the item and service references as the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        m_audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat options act only when a playlist exists. The shuffle cases change the mode but leave
     * handled false, so the superclass also receives those items. Refresh saves the list position
     * before re-expanding. Share prefers the service's now-playing text, then this playlist's
     * current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.repeat_mode_off:

                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);

                break;

            case R.id.shuffle_mode_off:

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                savePlaybackState();

                expandPlaylist();

                String type = sendAnalyticsEvent();
                String name = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:

                String buffer = "";

                if(m_audioService != null && m_audioService.hasCurrentTrack())
                {
                    String title = m_audioService.getNowPlayingText();

                    // The "no track" placeholder is not shared as a title.
                    if(title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    {
                        buffer = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = m_audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable())
                    {
                        if(buffer.length() > 0)
                        {
                            buffer += " ";
                        }
                        buffer += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    buffer = buildNowPlayingText(audioItem);
                }

                if(buffer.length() == 0)
                {
                    buffer = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buffer);

                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:

                if(m_audioService != null)
                {
                    startService(new Intent(m_audioService.getStopAction(), null, this,
                    m_audioService.getClass()));
                }

                handled = true;
                break;

            default :
                break;
        }

        if(handled == false)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause means the list position and track survive the process being
        // stopped in the background.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) has a heading, a
     * rule line and a text, shown together when the value is non-empty and removed with GONE
     * otherwise. For dialog 3 the lookup starts: live streams use the metadata task unless their
     * last fetch failed, assets are read through a file descriptor, and anything else through
     * StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // track info dialog
        if(id == 2)
        {
            // Nothing to fill if no info is marked as shown or the view was never inflated.
            if(!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView textView = null;
            View view = null;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null)
            {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    // An empty title shows the "track has no title" string instead of an empty
                    // line.
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            view = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if(artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if(artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }

                if(textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if(albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if(albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if(textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if(yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if(yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }

                if(textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if(shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                    if(scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            }
            else
            {
                if(view != null)
                {
                    view.setVisibility(View.GONE);
                }

                if(descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        // progress dialog: start loading the track info.
        else if(id == 3)
        {
            // Without an item, NoTrackRunnable closes the progress dialog and tells the user.
            final AudioItem item = trackInfoItem;

            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A stream whose last metadata request failed is shown with empty info instead
                    // of being fetched again.
                    if(isNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        // The task is kept in infoTask so the progress dialog's cancel listener
                        // can stop it.
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoLoadCallback(this, item));
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                trackInfoItem = item;

                com.PelriTix.TrackInfoCallback callback = new TrackInfoResultCallback(this, item);

                if(item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    try
                    {
                        String subUrl = item.uri;
                        String dir = playlist.folder;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves just "a.mp3".
                        String path = dir != null && !"".equals(dir) ? dir + "/" + subUrl : subUrl;

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch(final IOException e)
                    {
                        // Opening the asset failed, so the request is cleared and
                        // ShowTrackInfoRunnable closes the progress dialog and shows the item.
                        e.printStackTrace();
                        // When the asset cannot be opened, the request is forgotten and
                        // ShowTrackInfoRunnable takes over through the handler.
                        onTrackInfoLookupFinished();

                        if(handler != null)
                        {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                // Items that are neither live streams nor assets are looked up by URI.
                StreamInfoTask task = new StreamInfoTask(callback);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            if(handler != null)
            {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the waiting action types set by requestActionPermission. A grant
     * runs the action on the stored track, and a denial does nothing. The waiting state is cleared
     * afterwards for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted. Do the action
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted. Do the action
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted. Do the action
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status sends a new expand request,
     * SAVED reloads the file with a one-day age limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio249331_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here so the retain state is known during the change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The item is written only while a lookup is
     * pending, and the scroll offset only while the info dialog is shown; otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or in progress,
     * and registers each local receiver once, guarded by its null reference. onStop unbinds and
     * unregisters them, so a stopped screen gets no service broadcasts. The UI is then refreshed
     * from whatever service is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        m_playbackMode = PodcastPreferences.getPlayerType(this);

        if(serviceBound == false && serviceStarting == false)
        {
            serviceStarting = true;

            Intent startIntent = new Intent("com.PelriTix.audio.action.START", null, this,
                AudioService.class);

            startIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null)
        {
            // The audio service's state, title, position, track change and error broadcasts are
            // all routed to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PelriTix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null)
        {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts are
            // all routed to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.PelriTix.Radio249331.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * task, stops blinking, unbinds the service, unregisters all three receivers, drops the cached
     * title and seek bar views, and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio249331_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Blinking starts again when the service reconnects while paused.
        if(m_blinkTimer != null)
        {
            m_blinkTimer.stop();
        }

        if(serviceBound || serviceStarting)
        {
            // Unbinds when bound or still binding, and resets both flags so the next onStart binds
            // again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the title view makes updateNowPlayingUi reload the title after the screen
        // returns.
        activityState.m_trackTitleView = null;
        activityState.m_seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The text color is passed on,
     * and -1 there also falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setVariables(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs in the background to bring cache entries in line with the files on disk and with what
     * the service is playing. It returns whether any entry changed, and onPostExecute redraws the
     * list only then. activityRef has no constructor and must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Radio249331 activityRef;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist currentPlaylist = activityRef.playlist;
            boolean changed = false;

            if(currentPlaylist != null && activityRef.m_cacheService != null)
            {
                // Both preferences are read once per run, so a change made during the loop applies
                // on the next run.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(activityRef.m_audioService != null)
                {
                    // When another playlist is playing, AudioItem.empty() stands in for the active
                    // item while the tracks are compared.
                    boolean activePlaylist = activityRef.playlist.isSamePlaylist(activityRef.m_audioService.getPlaylist());

                    AudioItem activeItem = activePlaylist ? activityRef.m_audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activityRef.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activityRef.playlist.getItem(i);

                        if(item != null)
                        {
                            String url = item.uri;
                            boolean activeTrack = item.isSameAs(activeItem);

                            if(activityRef.m_cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activityRef.m_cacheService.getItem(url);

                                // A downloaded entry whose file is gone, or whose caching is
                                // switched off, is marked not downloaded. An entry in DOWNLOADED
                                // state without the flag gets the flag when its file exists and is
                                // reset to NONE otherwise.
                                if(cacheItem.downloaded)
                                {
                                    if(!(cachingEnabled && activityRef.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activityRef.m_cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if(cachingEnabled && activityRef.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activityRef.m_cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activityRef.m_cacheService.setItemStatus(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-stream track is
                                // queued again. A PLAYING or STREAMING mark on a track that is not
                                // the active one is replaced by STOPPED.
                                if(autoDownload && state == CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activityRef.m_cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!activePlaylist || !activeTrack))
                                {
                                    activityRef.m_cacheService.setItemStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if(activePlaylist && activeTrack)
                            {
                                if(activityRef.m_audioService.isPlaying())
                                {
                                    if(activityRef.m_audioService.isStreaming())
                                    {
                                        activityRef.m_cacheService.setItemStatus(url, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activityRef.m_cacheService.setItemStatus(url, CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if(activityRef.m_audioService.isPaused())
                                {
                                    activityRef.m_cacheService.setItemStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; continue skips tracks that need
                    // nothing, so changed is set only for real updates.
                    int trackCount = activityRef.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activityRef.playlist.getItem(i);

                        if(item != null)
                        {
                            String url = item.uri;

                            if(activityRef.m_cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activityRef.m_cacheService.getItem(url);

                                if(cacheItem.downloaded)
                                {
                                    if(cachingEnabled && activityRef.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activityRef.m_cacheService.setItemDownloaded(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(cachingEnabled && activityRef.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activityRef.m_cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activityRef.m_cacheService.setItemStatus(url, CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task, or one that found no change, leaves the list as it is.
            if(!isCancelled() && changed && activityRef.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activityRef.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the screen, but only while the service is playing this
     * screen's playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // These methods are called on the UI thread.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // As a precondition to allowing the UI to be updated, the playing
            // playlist must equal this activity's playlist.
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.PelriTix.extra.STATE");
                int type = intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch(state)
                {
                    // Preparing: shows the new title and the pause button, stops any blinking and
                    // resets the progress to zero.
                    case Preparing:
                        if(m_audioService != null)
                        {
                            String title = m_audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(activityState.m_seekBar != null)
                        {
                            activityState.m_seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Example: a title of "Listening to X" is blanked on stop, while the "no
                        // track" text stays.
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing :
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: shows the play button and blinks the time text, since no position
                    // updates arrive while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row state indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activityState.m_seekBar != null)
                {
                    // A missing SEEK_POSITION extra is read as 0.
                    final int pos = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);

                    activityState.m_seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    final int pos = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" string. While stopped, a real title is
                // blanked unless "no track" is already shown.
                if(title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if(m_audioService != null && m_audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                {
                    // while stopped, clear the title unless "no track" is shown.
                    title = "";
                }

                setTrackTitle(title);
            }
            else if("com.PelriTix.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.PelriTix.broadcast.ERROR".equals(action))
            {
                // get the error message, show it on track title.
                String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart; both ringtone broadcasts are received without any action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.PelriTix.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs a playlist produced by the manager. After a load or an expansion the new list gets
     * repeat OFF and the shuffle mode in use so far, is synced with the service, and is shown. It
     * is pushed to the service when the service had no playlist or the old one. A failed load
     * falls back to expansion, and expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be decided before playlist is replaced, since it compares the service's
                // playlist with the old one.
                boolean updateService = false;

                if(m_audioService != null)
                {
                    Playlist servicePlaylist = m_audioService.getPlaylist();

                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so getShuffleMode returns the old playlist's mode
                // and the user's choice carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio249331_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Refreshing the view also runs any pending auto-play, now that the playlist
                    // exists.
                    refreshPlaylistView();

                    // The loaded list, now with its new modes and index, is written back through
                    // the manager.
                    savePlaylist();

                    if(updateService)
                    {
                        m_audioService.setPlaylist(playlist);
                        m_audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // As in onServiceConnected, a paused service sends no position updates, so
                    // blinking is started here.
                    if(m_audioService != null && isPlayingThisPlaylist() && m_audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // if we're paused, we aren't getting any position
                        // notifications. we still need the blinking, though, so
                        // start that now.
                        startBlinking();
                    }
                }
            }
            else if("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the list is built again from the resources.
                expandPlaylist();
            }
            else if("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = false;

                if(m_audioService != null)
                {
                    Playlist servicePlaylist = m_audioService.getPlaylist();

                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio249331_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if(updateService)
                    {
                        m_audioService.setPlaylist(playlist);
                        m_audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.PelriTix.Radio249331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.PelriTix.Radio249331.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String val = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");

                if(val != null)
                {
                    // valueOf throws for a status text that names no PlaylistStatus.
                    PlaylistStatus error = PlaylistStatus.valueOf(val);

                    switch(error)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        break;

                        // Only an expansion error ends the refresh animation; load and save errors
                        // leave it unchanged.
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
}
