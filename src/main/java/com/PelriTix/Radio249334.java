/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring the service's state in a now-playing strip. onCreate either builds the playlist
 * straight from resource arrays or asks Radio249334_PlaylistManager to load or expand a saved JSON
 * copy, whose result arrives through PlaylistManagerReceiver. onStart binds the service and
 * registers the local broadcast receivers; onStop unbinds and unregisters them, saving an
 * expandable playlist first. Buttons, the options menu and per-track context menus become service
 * intents, cache requests, share intents, track-info dialogs or ringtone requests. The playlist,
 * audioService and the pending autoplay and permission fields tie these paths together.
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

public class Radio249334 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean ready = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about the key "material".
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Overwritten in onStart from PodcastPreferences; the service intents and calls in this class
     * pass the player type as the literal 3 rather than reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reusable toast for showToast, so a quick run of mode changes updates one toast's text
     * instead of queueing a separate toast for each tap.
     */
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop; its doInBackground checks isCancelled before each track, so
     * the cancel ends the scan early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreate; its adapter is a PlaylistAdapter, cast back whenever the playlist changes
     * or a track is looked up by index.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to remember and restore the first fully visible row through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, kept only when needRefreshAction is true; while it is
     * null, startRefreshProgress cannot expand it and records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays it, and it is carried across recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; its OK button and cancel
     * clear it, and onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track-info dialog, filled by setTrackInfoText and saved with the instance
     * state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Lookup running behind the progress dialog (id 3); cancelled by that dialog's cancel listener
     * and by onDestroy, and cleared by access$5200 once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the track-info dialog; read in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose information dialog 3 is fetching; parcelled as "GettingTrackInfo" so a recreated
     * activity can restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose lookup returned null or StreamInfo.empty();
     * hasChangedTrackInfoHtml skips a new lookup for that same uri.
     */
    volatile String lastBadHtml;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
     * before sending intents, since the bind may not have completed yet.
     */
    private AudioService audioService;
    /**
     * The three receivers are registered on localBroadcastManager in onStart and unregistered and
     * nulled in onStop, so a null field means not registered and guards against registering twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only through cacheConnection; when null, the cache actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Despite the names, pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3
     * alarm) and pendingRingtoneType holds the track index; -1 in either means nothing is waiting
     * for a permission or settings result.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Playlist shown by the adapter; replaced by playlists arriving from the manager and by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingPlaylistLoader;

    /**
     * Control views are looked up lazily; onStop drops trackTitleView and seekBar so they are
     * found again against the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, stored even when the view was missing; restored in
     * onCreate and compared with R.string.no_track by the broadcast handlers.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; decides whether the next tick shows or hides the time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none; consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track arrays go through the playlist manager; drives the load, save and refresh
     * paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification; asks for track 0 to
     * start when no explicit track was given.
     */
    private boolean autoPlayPending;

    /**
     * Resolved lazily in onCreate; -1 means not yet looked up.
     */
    int appNameResId = -1;
    /**
     * Colors applied to the controls strip; applyToolbarColor and onToolbarSwatchReady overwrite
     * the defaults.
     */
    private int toolbarColor;
    private int textColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * Gate both the context-menu entries and the matching onContextItemSelected branches; all
     * three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * serviceBinding is raised before bindService and serviceBound on connection; onStart binds
     * only when both are false, and onStop unbinds and resets both when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Raised when the framework asks for a retained instance and lowered again in onPause.
     */
    private boolean retainingInstance;
    /**
     * shareAllowed gates the per-track share entry; shareMenuVisible keeps or removes the toolbar
     * share item.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Created with the activity on its thread, so runnables posted here run on the UI thread for
     * dialog and toast work.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, -1 if the display was not available.
     */
    private int displayRotation = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Refreshes the elapsed time, and the seek bar when present, then reschedules itself one
     * second later while the service keeps playing; once playback stops the loop ends until
     * updateNowPlayingUi posts it again. A position of -1 means none is known and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Only a playing service keeps the one-second loop alive; a paused or stopped
                    // one lets it end here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the time view carries the loop instead.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

   /**
    * Connection for AudioService. On connect it takes the service from the binder, refreshes the
    * strip, restarts the blink for a paused service, and reconciles playlists: a service with no
    * list gets this one, a service holding the same list lends its own instance to this activity
    * and the adapter, and a service on another list is left alone.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // From here the activity and the service share one Playlist object, so changes
                    // either side makes to it are seen by both.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Autoplay runs once. An explicit track from the intent wins over the default of
                // track 0, and both flags are cleared. refreshPlaylistView consumes the same
                // flags, so whichever runs first with a bound service and a playlist does the
                // autoplay. As there, it starts only when the service is stopped, or paused on
                // another playlist.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it points the service at "audio_cache.dat" and
     * preloads this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio249334_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingPlaylistLoader = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    private static String getEventName() {
        // Returns "radio_event"; callers compute it alongside the analytics title.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249334_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a track of this activity's playlist. It marks the index current, hands the whole
     * playlist to the service and sends a play intent carrying the index; nothing is sent when the
     * adapter has no item there or the service is not connected yet. The same intent binds the
     * service when it is not bound; otherwise the strip is refreshed right away.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi write the title again, since
            // it only writes the title while this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Loads the ad into the content ad layout once the base class signals the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Pushes sourcePlaylist to the service while keeping the playback position. If the service
     * holds a list that neither matches this activity's list nor is the same playlist, the method
     * returns and the service keeps its list. Otherwise the service's current track is located in
     * sourcePlaylist, by index when that still points at the same item, else by item and then by
     * uri, and the playback state is copied before sourcePlaylist replaces the service's list.
     */
    private void syncPlaylist(final Playlist sourcePlaylist) {
        if (audioService != null && sourcePlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(sourcePlaylist)) {
                        return;
                    }
                    // Example: the service is on index 5 of its list but the item there is no
                    // longer its current item; the current item's uri is found at index 7 of
                    // sourcePlaylist, so 7 becomes its current index. An index of -1 fails
                    // isValidIndex and leaves sourcePlaylist unchanged.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = sourcePlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = sourcePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (sourcePlaylist.isValidIndex(currentIndex)) {
                        sourcePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied whenever the service has a list, whether or not the index
                // was recomputed.
                sourcePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(sourcePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for one item. With a title it appends the non-empty artist, album and
     * year in parentheses, comma-separated, then the uri when the item is shareable; without a
     * title it falls back to the uri, or an empty string. Example: title "Song", artist "A", no
     * album, year "1999", not shareable gives "Song (A, 1999)" before wrapping.
     */
    private String formatListeningText(final AudioItem audioItem) {
        String trackString = (audioItem != null) ? audioItem.title : null;
        if (trackString != null && trackString.length() > 0) {
            final String artistString = audioItem.artist;
            final String albumString = audioItem.album;
            final String yearString = audioItem.year;
            final boolean haveArtistString = artistString != null && artistString.length() > 0;
            final boolean haveAlbumString = albumString != null && albumString.length() > 0;
            final boolean haveYearString = yearString != null && yearString.length() > 0;
            // Album-only gives "Song (Alb)"; with none of the three the parentheses are left out
            // entirely.
            if (haveArtistString || haveAlbumString || haveYearString) {
                trackString += " (";
                if (haveArtistString) {
                    trackString += artistString;
                    if (haveAlbumString) {
                        trackString += ", " + albumString;
                    }
                    if (haveYearString) {
                        trackString += ", " + yearString;
                    }
                }
                else {
                    if (haveAlbumString) {
                        trackString += albumString;
                        if (haveYearString) {
                            trackString += ", " + yearString;
                        }
                    }
                    else {
                        if (haveYearString) {
                            trackString += yearString;
                        }
                    }
                }
                trackString += ")";
            }
            if (audioItem.isShareable()) {
                if (trackString.length() > 0) {
                    trackString += " ";
                }
                trackString += audioItem.uri;
            }
        }
        else {
            trackString = "";
            if (audioItem != null) {
                final String sourceString = audioItem.uri;
                if (sourceString != null && sourceString.length() > 0) {
                    trackString = audioItem.uri;
                }
            }
        }
        // A null item reaches here as an empty track string, so the R.string.listening_to format
        // is still applied.
        return getString(R.string.listening_to, new Object[] { trackString });
    }

    /**
     * Dispatches a per-track context-menu choice: the item id is the track index and the group id
     * the action, matching the ids onCreateTrackMenu passes to menu.add. Unknown groups and an id
     * of -1 go to the base class; each handled group returns true even when its guard skipped the
     * work.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                case 4: {
                    // Shares the chosen row's text through ACTION_SEND, falling back to the app
                    // name when the formatted text is empty; a missing playlist or item only shows
                    // a toast.
                    if (shareAllowed) {
                        final String listeningText;
                        String nowPlayingString = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                listeningText = formatListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    nowPlayingString = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, appNameResId) });
                                }
                                else {
                                    nowPlayingString = listeningText;
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingString);
                            }
                            else {
                                Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Pause, and stop below, act only when the service is playing this playlist and
                // the chosen row is its current track; any other row is ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Rewinds a track: the current track also has the service position reset, while
                // any other track only has its cached progress set to 0, and only when the cache
                // service is connected. The adapter is redrawn when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Both groups play the chosen row, as a tap on it does.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Downloads a non-live track and plays it when the download finishes. The play
                // request travels as a PendingIntent to AudioService carrying the track, player
                // type 3, playlist id, manager prefix, title and a nested PendingIntent that loads
                // the saved playlist JSON. Each PendingIntent gets a fresh IdGenerator request
                // code, so an earlier matching one is not reused with its old extras.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int autoPlayRequestCode = IdGenerator.next();
                            final Playlist autoPlayPlaylist = playlist;
                            final String autoPlayFileName = audioItem.title;
                            final Intent autoPlayIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                            if (autoPlayPlaylist != null) {
                                autoPlayIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249334_PlaylistManager.getPrefix());
                            if (autoPlayFileName != null && !autoPlayFileName.isEmpty()) {
                                autoPlayIntent.putExtra("com.PelriTix.extra.TITLE", autoPlayFileName);
                            }
                            final Intent playlistLoadedIntent = Radio249334_PlaylistManager.createLoadIntent(this, "Radio249334_playlist.json");
                            autoPlayIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadedIntent, 0));
                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A connected cache service takes the request directly; otherwise
                                // the same request is sent to AudioCacheService as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else {
                                Toast.makeText((Context)this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Queues the download without autoplay, under the same downloadable, non-live
                // conditions.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                final Intent cacheIntent2 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent2.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                cacheIntent2.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                                startService(cacheIntent2);
                            }
                        }
                    }
                    break;
                }
                // Only a connected cache service can cancel a download; without one this choice
                // does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the item's cached copy, directly or through a DELETE intent when the
                // cache service is not connected.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                final Intent cacheIntent3 = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent3.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent3);
                            }
                        }
                    }
                    break;
                }
                // Stores the item and opens the progress dialog; onPrepareDialog(3) starts the
                // actual lookup.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm follow one pattern: with write-settings access
                // the sound is set at once, otherwise the system settings screen is requested
                // first and onActivityResult resumes with the stored kind and track.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * When the settings screen returns and writing is now allowed, the stored kind and track index
     * go back into setAudioAsSound; if still not allowed, both pending fields are cleared. Every
     * request code also reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code of the system "modify settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // pendingRequestCode is the kind and pendingRingtoneType the track, matching
                    // setAudioAsSound's (type, trackIndex) order.
                    setAudioAsSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when none is fully visible) in the
     * activity's private preferences, plus the playlist's playback state and current track when
     * there is a playlist. refreshPlaylistView scrolls back to "listIndex".
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            final int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = (currentIndex != RecyclerView.NO_POSITION) ? currentIndex : 0;
            final SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or a refresh starts.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-strip buttons and the shuffle and repeat indicators. Play restarts the
     * service on this playlist's current index; pause and stop go straight to the service.
     * Previous and next go through the service only while it holds this playlist; otherwise they
     * just move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index falls back to 0.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode,
                // including null, switches to SEQUENTIAL.
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves from this list's current mode to the next one, treating a missing
                // list or mode as OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
                // with its own toast.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wires up the strip, list and saved state, then obtains the playlist. When the manager is not
     * already loading, an expandable playlist is requested from the saved JSON with a 24-hour max
     * age, while a plain one is built from the resource arrays and shown at once. While the
     * manager is loading, only the menu flags are set and a running expansion shows refresh
     * progress.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio249334_activity_title);
        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 leaves the inflated layout's own root id in place instead of replacing it.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener((View.OnClickListener)this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager((Context)this);
        recyclerView.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean haveTrackInfo = false;
        // A dialog that was showing and a lookup that was still pending both count as track info
        // to restore.
        if (savedInstanceState != null) {
            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a first launch; a recreated activity or one opened from the
        // notification leaves the service as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        if (!Radio249334_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio249334_track_types, R.array.Radio249334_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); track info being restored
                // lowers it to 0.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || haveTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // Non-expandable lists are built synchronously from the file, title, description
                // and type arrays and shown without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249334/radio_playlist_596408_412595_249334";
                final Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio249334_track_files, R.array.Radio249334_track_titles, R.array.Radio249334_track_descriptions, R.array.Radio249334_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the saved flags already hold these values, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable((Context)this, R.array.Radio249334_track_types, R.array.Radio249334_track_files);
                playlistExpandable = this.needRefreshAction;
            }
            if (Radio249334_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the theme's primary color.
        applyToolbarColor(-1);
    }

    /**
     * Builds dialog 2, the track-info view with an OK button, and dialog 3, an indeterminate
     * progress dialog shown while a lookup runs. Both dismissal routes of dialog 2 clear
     * showingTrackInfo so recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder((Context)this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog((Context)this);
                dialog.setMessage((CharSequence)getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one; this cleanup runs only while a task is still
                // recorded.
                dialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (Dialog)dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is kept only when
     * needRefreshAction is set, and progress requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any track-info lookup and drops the service reference; the connection itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items; any item left with handled false, including the two shuffle
     * choices, also goes to the base class. Repeat and shuffle choices here set the mode without a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The position is saved first so the list can scroll back to it once the expanded
            // playlist is shown.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text prefers the service's now-playing text when the service has a current
            // track and the text is not R.string.no_track, adding the uri for shareable items;
            // otherwise the playlist's current item is formatted; an empty result falls back to
            // the app name.
            case R.id.share: {
                String nowPlayingString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String trackTitleString = audioService.getNowPlayingText();
                    if (trackTitleString != null && trackTitleString.length() > 0 && !trackTitleString.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, new Object[] { trackTitleString });
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem2 = playlist.getCurrentItem();
                    nowPlayingString = formatListeningText(audioItem2);
                }
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, appNameResId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingString);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For 2 it writes title, artist, album, year, stream
     * details and description, hiding the heading, rule and text of each empty field. For 3 it
     * starts the lookup: live streams use StreamInfoTask2 unless their uri last failed, assets are
     * read from the playlist folder through AssetInfoTask, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString;
                    // An empty title shows R.string.track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleString = trackInfoTitle;
                    }
                    else {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(titleString);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // 0 is View.VISIBLE and 8 is View.GONE; the same pattern repeats for album, year,
                // stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; before layout there is nothing to scroll.
                            scrollView.post((Runnable)new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the status page of a stream that already failed to give track info
                    if (hasChangedTrackInfoHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // A null or empty result records this uri as failed, so reopening the
                        // dialog for it shows empty details without a new request.
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.TrackListener() {
                            public void onStreamInfo(final StreamInfo info) {
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else {
                        // The failed stream is shown straight away with empty details.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    // Radio249334TrackInfoCallback receives the result of both non-live lookups.
                    final TrackInfoCallback trackInfoDoneListener = new Radio249334TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoDoneListener);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // or null folder opens the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            }
                            else {
                                assetPath = fileName;
                            }
                            final AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post((Runnable)new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText((Context)Radio249334.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final StreamInfoTask infoTask = new StreamInfoTask(trackInfoDoneListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (mainHandler != null) {
                // With no item to look up, Radio249334ErrorRunnable is posted instead.
                mainHandler.post((Runnable)new Radio249334ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission result. The request code is the sound kind setAudioAsSound
     * passed in (1, 2 or 3), grantResults[0] of 0 means granted, and the stored track index is
     * then set as the matching RingtoneManager type. The pending fields are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Refreshes an expandable playlist after returning: an EXPANDED status triggers a new
     * expansion and a SAVED one a load with the 24-hour max age; other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus playlistStatus = Radio249334_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup, the failed stream uri, the dialog fields
     * and flags, and the status text. The key "LastBad7Html" is spelled the same in both places
     * and must stay so.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already bound or pending,
     * registers each receiver that is not yet registered, and refreshes the strip. onStop undoes
     * the bind and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType((Context)this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts, handled by AudioServiceReceiver only while the service holds
            // this playlist.
            final IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results for this activity's playlist file: loaded, not loaded, saved,
            // expanded and errors.
            final IntentFilter filter = new IntentFilter("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and unregisters, stops the blink and refresh progress, and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio249334_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        stopTimeBlink();
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so only the text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout contentControls = (LinearLayout)findViewById(R.id.music_controls);
            if (contentControls != null) {
                contentControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API level M writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier levels have no such runtime check and report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite((Context)this);
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            resId = R.string.ringtone;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            resId = R.string.notification_sound;
        }
        else {
            if (type != RingtoneManager.TYPE_ALARM) {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument (-1
     * positive, -2 negative).
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the kind and track, then offers to open the write-settings screen for this package
     * with request code 50. Confirming leaves the pending fields for onActivityResult; declining
     * or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.PelriTix"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once external storage may be
     * written. Without the permission it asks for it, after a rationale dialog when the system
     * suggests one, using the kind as request code so onRequestPermissionsResult can finish; the
     * pending fields stay set for that. With the permission it maps the kind to a RingtoneManager
     * type, sets the sound and clears the pending fields.
     */
    private void setAudioAsSound(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRingtoneType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio249334.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            }
                            case -2: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            switch (type) {
                case 1: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks mounted storage, a playlist and a valid index, then hands the item, folder and
     * RingtoneManager type to SetRingtoneService. Live streams, and ringtones on devices without
     * telephony, are refused with a toast.
     */
    private void setItemAsSound(final int trackIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context)this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent serviceIntent = new Intent((Context)this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText((Context)this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is not 0 (PHONE_TYPE_NONE); only a
     * manager reporting no phone yields false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Picks the strip's text color, from the toolbar theme's primary color when -1 is passed, else
     * the given color, and tints the buttons and text views with it. toolbarIconColor is derived
     * from the theme's text color, while the tints below use textColor. If -1 is passed and the
     * theme attribute does not resolve, textColor keeps its previous value.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext((Context)this, themeResId));
                this.textColor = toolbarTextColor;
            }
        }
        else {
            this.textColor = toolbarTextColor;
        }
        this.toolbarIconColor = this.textColor;
        final int themeResId2 = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext((Context)this, themeResId2), this.textColor);
        }
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its transparent areas.
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the strip in line with the service, but only when it holds this playlist. With a
     * current track it shows the elapsed time and, while playing, starts progressUpdater after one
     * second; without one the time reads "0:00". The play and pause buttons follow the playing
     * state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            final boolean isMediaPlaying = audioService.hasCurrentTrack();
            if (isMediaPlaying) {
                // The title is written only when no title view is cached, which playTrack and
                // onStop arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                String text;
                if (seekPosition != -1) {
                    text = TimeFormatter.format(seekPosition);
                }
                else {
                    text = "0:00";
                }
                setTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk.
     */
    private boolean isCachedFile(final String oggPath) {
        if (audioCacheService == null || oggPath == null || oggPath.length() <= 0) {
            return false;
        }
        final String fileName = audioCacheService.getFilePath(oggPath);
        final File oggFile = new File(fileName);
        return oggFile.exists();
    }

    /**
     * Paused playback blinks the time text; stopTimeBlink stops the timer and leaves the text
     * visible, but only once the time view has been found.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the time text and flips timeBlinkVisible, so the text alternates
     * from tick to tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows pause only while playing this playlist and play otherwise, so playback of another
     * playlist leaves the play button available here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean buttonsVisible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored before the view check so it is saved for recreation even when no view
     * exists yet.
     */
    private void setTrackTitle(final String sourceString) {
        statusText = sourceString;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(sourceString);
        }
    }

    private void setTimeText(final String sourceString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(sourceString);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00" after a stop.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True when the service is connected and holds a list that isSamePlaylist reports as this one;
     * the service need not be playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gives the adapter the current playlist, creating the adapter on first use, scrolls to the
     * saved "listIndex" row, and performs the pending autoplay once the service is connected, with
     * the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249334));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // The playlist's mode, else the service's, else sequential
    private Playlist.ShuffleMode getPlaylistMode() {
        // The activity's playlist is consulted first and its mode returned as is, even when null;
        // the service's mode is used only without a playlist.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applied to this list and to whatever playlist the service holds, then stored as
     * "PLAYLIST_MODE" in "com.PelriTix.AudioActivity".
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's list may be a different object, so it is updated separately.
        final Playlist currentList = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
        }
        final SharedPreferences sharedPreferences = getPlaylistPreferences();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // The shuffle mode is written to preferences here; getPlaylistMode does not read it
            // back.
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent; indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service, then to this playlist, and stores it as "REPEAT_MODE" in
     * the same preferences as the shuffle mode, showing the toast only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = getPlaylistPreferences();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one toast, created with empty text on first use, so consecutive messages replace each
     * other.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText((CharSequence)message);
                toast.show();
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * in progressWhenReady for onCreateOptionsMenu. The flag ends up true only when the item was
     * missing.
     */
    private void startRefreshProgress() {
        boolean waitForRefresh = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            waitForRefresh = true;
        }
        progressWhenReady = waitForRefresh;
    }

    /**
     * Collapses the action view and forgets any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to expand the track arrays and save the result to
     * "Radio249334_playlist.json". A playlist built from the same path and modes is handed over
     * through setLastPlaylist before the service starts, and refresh progress runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.PelriTix.Radio249334.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249334_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249334/radio_playlist_596408_412595_249334";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        final Playlist expanderPlaylist = expander.build();
        Radio249334_PlaylistManager.setLastPlaylist(expanderPlaylist);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249334_track_files);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249334_track_titles);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249334_track_descriptions);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249334_track_types);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249334_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshProgress();
    }

    /**
     * The intent carries only the file name; the playlist itself is passed through
     * setLastPlaylist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.PelriTix.Radio249334.PlaylistManager.action.SAVE", null, this, Radio249334_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249334_playlist.json");
        Radio249334_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load of the saved JSON with the max age in milliseconds; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts, the second by starting an expansion.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.PelriTix.Radio249334.PlaylistManager.action.LOAD", null, this, Radio249334_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249334_playlist.json");
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Despite the name it compares uris: true for a non-null uri other than the last one whose
     * stream lookup failed, false for null.
     */
    private boolean hasChangedTrackInfoHtml(final String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for a live stream. With real stream info the title gets the current
     * song as its own paragraph and the stream block lists status, listeners, peak, maximum and
     * bitrate on five lines; otherwise only the item's title is used. Artist, album and year are
     * cleared, so those sections are hidden.
     */
    private void setTrackInfoText(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", two line separators,
            // then "Blue"; an empty song title leaves just "Jazz FM".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero status selects the online string, 0 the offline one.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Publishes a finished lookup. The pending task and item are cleared on the calling thread;
     * the dialog swap (closing dialog 3, filling the fields, resetting the scroll and opening
     * dialog 2) is posted to mainHandler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        access$5200(this);
        if (mainHandler != null) {
            mainHandler.post((Runnable)new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(audioItem, streamInfo);
                    access$5000(Radio249334.this);
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedTrackInfoHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup once its result is shown.
     */
    static void access$5200(final Radio249334 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top.
     */
    static void access$5000(final Radio249334 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing more is needed before dialog 2 is shown.
     */
    static void access$5400(final Radio249334 activity) {
    }

    /**
     * A row tap plays that track; negative indices are ignored.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, using the track index as each entry's id and the group for the
     * action read back in onContextItemSelected. An invalid index gets no entries; a missing item
     * gets a generic header and no info entry, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle((CharSequence)audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reflects service broadcasts in the strip and rows, ignoring every one of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.PelriTix.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A stop resets progress and buttons and blanks the title, unless the title is
                    // null or already reads R.string.no_track.
                    case Stopped: {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    }
                    // Preparing shows the new title and the pause button while the time restarts
                    // from "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // A pause shows play and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                }
                // Rows are redrawn after each state change so what the adapter draws per track
                // follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows R.string.no_track; a non-empty text arriving while stopped
                // blanks the title instead, unless the title is null or already reads
                // R.string.no_track.
                final String sourceString = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                String titleString;
                if (sourceString != null && sourceString.length() != 0) {
                    titleString = sourceString;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleString = "";
                    }
                }
                else {
                    titleString = getString(R.string.no_track);
                }
                setTrackTitle(titleString);
            }
            else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts playlists the manager loaded or expanded, starts an expansion when no saved copy
     * could be loaded, and stops refresh progress when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before this.playlist is replaced, comparing against the list shown so
                // far: the service gets the new list only if it had none or held this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still set, so the new one inherits its shuffle
                // mode; repeat is reset to OFF.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio249334_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again right away; the expanded branch below does
                    // not save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio249334_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }
            if (!"com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PelriTix.Radio249334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // stopping refresh progress.
                final String status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    /**
     * Reconciles the cache records of the playlist's tracks with the files on disk and with the
     * service's current track off the UI thread, then redraws the rows if anything changed.
     * activity must be set before execute, since doInBackground and onPostExecute read it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249334 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean hasChanged = (Boolean)result;
            // A cancelled task leaves the rows alone even if it found changes.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean hasChanged = false;
            boolean playingThisPlaylist = false;
            // Needs both a playlist and a connected cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean cacheAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is the item each
                    // track is compared against.
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int pCount = activity.playlist.size();
                    hasChanged = false;
                    // isCancelled is checked before each track, so onStop's cancel ends the scan
                    // promptly.
                    for (int j = 0; j < pCount && !isCancelled(); ++j) {
                        final AudioItem pItem = activity.playlist.getItem(j);
                        if (pItem != null) {
                            final String sourceFile = pItem.uri;
                            final boolean track = pItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(sourceFile)) {
                                final CacheItem cItem = activity.audioCacheService.getItem(sourceFile);
                                // A record marked downloaded whose file is gone, or any downloaded
                                // record while caching is disabled, is marked not downloaded.
                                if (cItem.downloaded) {
                                    boolean haveFile = false;
                                    if (cacheEnabled) {
                                        haveFile = activity.isCachedFile(cItem.fileName);
                                    }
                                    if (!haveFile) {
                                        activity.audioCacheService.setItemDownloaded(sourceFile, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if (cacheEnabled) {
                                        haveFile = activity.isCachedFile(cItem.fileName);
                                    }
                                    if (haveFile) {
                                        activity.audioCacheService.setItemDownloaded(sourceFile, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(sourceFile, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                final CacheItem.CacheState currentState = cItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // queued again; otherwise a track left PLAYING or STREAMING that
                                // is not the service's current track becomes STOPPED.
                                if (cacheAutoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (pItem.isDownloadable() && !pItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(pItem.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !track)) {
                                    activity.audioCacheService.setItemStatus(sourceFile, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, depending on isStreaming, or PAUSED while paused; this step
                            // runs whether or not the track had a cache record.
                            if (playingThisPlaylist && track) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(sourceFile, CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(sourceFile, CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(sourceFile, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service only the download flags are reconciled;
                    // play states are left untouched.
                    final int pCount2 = activity.playlist.size();
                    hasChanged = false;
                    for (int k = 0; k < pCount2 && !isCancelled(); ++k) {
                        final AudioItem pItem2 = activity.playlist.getItem(k);
                        if (pItem2 != null) {
                            final String sourceFile2 = pItem2.uri;
                            if (activity.audioCacheService.hasEntry(sourceFile2)) {
                                final CacheItem cItem2 = activity.audioCacheService.getItem(sourceFile2);
                                if (cItem2.downloaded) {
                                    boolean haveFile2 = false;
                                    if (cacheEnabled) {
                                        haveFile2 = activity.isCachedFile(cItem2.fileName);
                                    }
                                    if (!haveFile2) {
                                        activity.audioCacheService.setItemDownloaded(sourceFile2, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile2 = false;
                                    if (cacheEnabled) {
                                        haveFile2 = activity.isCachedFile(cItem2.fileName);
                                    }
                                    if (haveFile2) {
                                        activity.audioCacheService.setItemDownloaded(sourceFile2, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(sourceFile2, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanged);
        }
    }
}
