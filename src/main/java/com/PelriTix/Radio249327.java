/*
 * Drives a playlist screen: it binds to AudioService to mirror playback, and reaches the playlist
 * manager, cache and ringtone services through intents, hearing back through local broadcasts.
 * onStart binds and registers the receivers and onStop unbinds and unregisters them, so broadcasts
 * are handled only while the activity is started. The playlist field is either built from resource
 * arrays or replaced when the manager broadcasts a loaded or expanded list. It is then pushed to
 * the service and the adapter. Dialog 3 shows progress and starts a track info fetch whose result
 * fills dialog 2. Setting a sound passes through permission checks that remember requestType and
 * requestItemIndex.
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
 * Serves as the control buttons' click listener and as the adapter's track click and track menu
 * listener; refreshList passes this same instance to the adapter for both adapter roles.
 */
public class Radio249327 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Registered in onStart for the five player broadcasts. It updates the control bar only while
     * isPlaylistActive holds, so a service playing some other list cannot change this screen's
     * title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the player is not supposed to be running, just bail
            if (!isPlaylistActive())
                return;

            // A state change carries the state's enum name as a string, and valueOf turns it back
            // into the enum; a missing or unrecognised name makes valueOf throw, so the service
            // must send one of the PlaybackState names.
            if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
            {
                String player_state = intent.getStringExtra("com.PelriTix.extra.STATE");
                intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(player_state);

                switch (ps)
                {
                    // The seek bar reference is nulled in onStop and this is the only place that
                    // looks it up again, so it is fetched here before being reset to zero.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Stop blinking the current time
                        if ((blinkController != null) && (timeCurrentView != null))
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title if there's a message
                        // other than "no track" showing in it
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;
                    }

                    // Shows the service's now-playing text as soon as a track starts preparing and
                    // resets the position display, since the new track starts from 0:00.
                    case Preparing:
                    {
                        // Display track title
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if ((blinkController != null) && (timeCurrentView != null))
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // updatePlaybackState also posts progressRunnable, which keeps the time text
                    // moving once a second for as long as the service reports it is playing.
                    case Playing:
                    {
                        // Update time and seek bar
                        updatePlaybackState();

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if ((blinkController != null) && (timeCurrentView != null))
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Only the paused state leaves the blink timer running; every other state
                    // stops it and forces the time view visible, so the time is never left hidden
                    // halfway through a blink.
                    case Paused:
                    {
                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinkController != null)
                            blinkController.start();

                        break;
                    }

                    default: break;
                }

                // Update list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so row contents are rebuilt from the
                // current player state; recyclerView is set in onCreate before any receiver is
                // registered.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position extra, defaulting to 0, feeds both the seek bar and the time
                // text; when no seek bar is cached only the text changes.
                if (seekBar != null)
                {
                    // Update the seek bar position (thumbnail)
                    int position = intent.getIntExtra(
                        "com.PelriTix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the current time text view
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Update the current time text view
                    int position = intent.getIntExtra(
                        "com.PelriTix.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update track title
                String text = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A real text is blanked when
                // the player is stopped while a message other than no-track is showing, so a
                // stopped player does not bring back an old title. Example: stopped, statusText is
                // an error message, incoming text is a title, and the result is an empty title.
                if ((text != null) && (text.length() != 0))
                {
                    // If the player is stopped and a message other than
                    // "no track" is showing, clear it
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                // setTrackTitleText also stores the text in statusText, which the checks above and
                // onSaveInstanceState rely on.
                setTrackTitleText(text);
            }
            else if (!"com.PelriTix.broadcast.TRACK_CHANGED".equals(action) &&
                "com.PelriTix.broadcast.ERROR".equals(action))
            {
                // Display error message
                String message = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                // Only the error broadcast reaches this branch; track-changed broadcasts are
                // registered in onStart but lead to no change. A null message leaves the title as
                // it was.
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    //---------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the ringtone service's success and error broadcasts sent after
         * setItemAsSound hands off a track.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //---------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces the
         * playlist field and is synced with the service, a missing saved playlist triggers
         * expansion, and an expansion error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should take the new list is decided before the field is
                // replaced, because the check compares against the old playlist. A service holding
                // no playlist, or holding the same playlist, will adopt the new one.
                boolean playlist_active = false;
                if (audioService != null)
                {
                    Playlist active_playlist = audioService.getPlaylist();
                    if ((active_playlist == null) ||
                        (active_playlist.isSamePlaylist(playlist)))
                        playlist_active = true;
                }

                // Save the repeat/shuffle modes to the new playlist
                Playlist.RepeatMode rm = isLoadedRepeatMode();
                // Repeat always comes back OFF from isLoadedRepeatMode, while shuffle comes from
                // the saved preference, falling back to the old playlist's mode, so loading a file
                // does not change the user's shuffle choice.
                Playlist.ShuffleMode sm = getPlaybackMode();

                // The loaded list is read from the manager's static current playlist, not from the
                // broadcast extras; a null result leaves the screen and service untouched.
                Playlist new_playlist =
                    Radio249327_PlaylistManager.getCurrentPlaylist();

                if (new_playlist != null)
                {
                    playlist = new_playlist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Order matters: syncServicePlaylist copies the player's current track and
                    // state into the new list first, so the adapter refresh and the save that
                    // follow see the synced current index.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // Update the playlist in the player
                    if (playlist_active)
                    {
                        // Every setPlaylist call in this class is followed by setting playerType
                        // to 3; playlist_active is only true when audioService was non-null, so
                        // the service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update time and status
                    updatePlaybackState();

                    // Once the list is replaced, the controls are re-read from the service, and a
                    // paused player restarts the blink, matching what onServiceConnected does
                    // after a bind.
                    if (audioService != null)
                    {
                        if (isPlaylistActive())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                // Start blinking the current time
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as the loaded case but without saveplaylist here, because
                // expandPlaylist asks the manager to save the result itself through
                // SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no playlist came
                // back.
                boolean playlist_active = false;
                if (audioService != null)
                {
                    Playlist active_playlist = audioService.getPlaylist();
                    if ((active_playlist == null) ||
                        (active_playlist.isSamePlaylist(playlist)))
                        playlist_active = true;
                }

                // Save the repeat/shuffle modes to the new playlist
                Playlist.RepeatMode rm = isLoadedRepeatMode();
                Playlist.ShuffleMode sm = getPlaybackMode();

                Playlist new_playlist = Radio249327_PlaylistManager.getCurrentPlaylist();

                if (new_playlist != null)
                {
                    playlist = new_playlist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update the playlist in the player
                    if (playlist_active)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide refresh progress
                hideRefreshMenu();
            }
            else if ("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.PelriTix.Radio249327.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name; valueOf throws for a name the enum
                // lacks. A null status is ignored.
                String status = intent.getStringExtra(
                    "com.PelriTix.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Only an expansion error changes the UI, collapsing the refresh
                            // progress that expandPlaylist started; load and save errors leave the
                            // screen as it is.
                            hideRefreshMenu();
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //---------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the listening-to text. A titled item gives the title, then whichever of album,
        // artist and year are non-empty in parentheses, then its URI when shareable. An untitled
        // item gives its URI alone, and a null item an empty header inside the listening_to
        // string. Example: title T, artist A, year Y and no album give T (A, Y); album B alone
        // gives T (B).
        String header = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean album_valid = (album != null) &&
                    (album.length() > 0);
                boolean artist_valid = (artist != null) &&
                    (artist.length() > 0);
                boolean year_valid = (year != null) &&
                    (year.length() > 0);

                // The first non-empty field opens the brackets without a comma and later ones are
                // prefixed with a comma and space, so the text never starts with a comma inside
                // the brackets.
                if (album_valid || artist_valid || year_valid)
                {
                    title += " (";

                    if (album_valid)
                    {
                        title += album;
                        if (artist_valid)
                            title += ", " + artist;
                        if (year_valid)
                            title += ", " + year;
                    }
                    else if (artist_valid)
                    {
                        title += artist;
                        if (year_valid)
                            title += ", " + year;
                    }
                    else if (year_valid)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is appended only on the titled path, so an untitled shareable item still
                // shows its URI once, not twice.
                if (item.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                header = title;
            }
            else
            {
                // With no title and no URI the header stays empty and only the listening_to
                // wording remains.
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0))
                    header = item.uri;
            }
        }

        return getString(R.string.listening_to, header);
    }

    //---------------------------------------------------------------------------

    int appNameResId = -1;
    /**
     * Primary colour from the toolbar swatch, used as the control bar background once
     * onToolbarSwatchReady supplies one.
     */
    private int toolbarColor;

    private int requestType = -1;   // -1 signifies no current type

    /**
     * Row waiting on a permission step; always set and cleared together with requestType, with -1
     * meaning nothing pending.
     */
    private int requestItemIndex = -1;

    /**
     * Last text put in the title view. Receivers compare it with the no-track string to decide
     * whether to clear a message, and it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can find it
     * later. The type doubles as the permission request code: 1 ringtone, 2 notification, 3 alarm,
     * which onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private void checkPermissionAndSetSound(int type, int item_index)
    {
        requestType = type;
        requestItemIndex = item_index;

        // Check if we're allowed to write files to external storage
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Have we prompted before?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale goes in a confirm dialog. Only OK goes on to ask the system;
                // cancel, back or any other button clears the stored request so a later result
                // cannot act on it.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener ok_listener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // requestType is read when OK is tapped rather than captured; it
                                // still holds the type stored above unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                    Radio249327.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // The same listener serves both buttons, so the negative button
                                // lands here through showConfirmDialog.
                                requestType = -1;
                                requestItemIndex = -1;
                                break;
                            }

                            default:
                            {
                                requestType = -1;
                                requestItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel_listener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestType = -1;
                        requestItemIndex = -1;
                    }
                };

                showConfirmDialog(message, ok_listener, cancel_listener);
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly; its result
                // arrives in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // We have permission already, set the sound
            switch (type)
            {
                case 1:
                    setItemAsSound(item_index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(item_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(item_index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct call because no callback will consume the request; a type
            // outside 1 to 3 matches no case and only clears it.
            requestType = -1;
            requestItemIndex = -1;
        }
    }

    //---------------------------------------------------------------------------

    private void loadPlaylist(long maxage)
    {
        // Asks the manager service to load the saved playlist file, passing maxage as the
        // MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000, which is one day, and
        // onCreate passes 0 when a track info dialog was showing or pending. The outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent service_intent = new Intent(
            "com.PelriTix.Radio249327.PlaylistManager.action.LOAD", null,
            this, Radio249327_PlaylistManager.class);
        service_intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME",
            "Radio249327_playlist.json");
        service_intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxage);

        startService(service_intent);
    }

    //---------------------------------------------------------------------------
    // Track options

    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; saved with the instance state, and cleared by
     * the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo fields hold what dialog 2 shows; each is saved and restored across
     * recreation, so the dialog can be redrawn without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back with getGroupId and
     * getItemId. A position outside the playlist adds nothing, not even a header.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info, group 6, is only offered when the row has an item; a null item gets
                // the generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a phone radio. With the field defaults, ringtone, notification
            // and alarm are off and share is on, so only track info and share appear.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item whose info is being fetched or about to be. Dialog 3 reads it when prepared, and it is
     * saved with the instance state so onCreate can treat a recreated activity as still waiting
     * for info.
     */
    AudioItem pendingItem;

    /**
     * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewHtml to decide whether a live stream's info must be fetched; restored
     * from the saved state in onCreate.
     */
    volatile String lastHtml;
    /**
     * True when the resource tracks need expanding by the manager. It decides whether the playlist
     * comes from a saved file, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh launch that did not come from a notification. Whichever of refreshList or
     * onServiceConnected first has both a playlist and the service may play track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is built, and also null when refresh is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should show once the menu exists; updateRefreshMenu sets
     * it when the item is missing and onCreateOptionsMenu replays it.
     */
    private boolean refreshProgressVisible;
    /**
     * Keeps the refresh item in the menu; set for expandable playlists and saved with the instance
     * state.
     */
    private boolean needRefreshAction;

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A freshly built list
     * goes into the manager's static slot before the EXPAND intent starts, and the intent carries
     * the four array ids and the file name. The answer comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh progress shows until one arrives.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent service_intent = new Intent(
            "com.PelriTix.Radio249327.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio249327_PlaylistManager.class);

        // Shuffle comes from the saved preference while repeat is fixed to OFF, the same settings
        // onCreate uses for a non-expandable list.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio249327/radio_playlist_596408_412595_249327";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaybackMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        // The manager reads its current playlist from this static slot, so it must be set before
        // startService below.
        Radio249327_PlaylistManager.setCurrentPlaylist(pe.build());

        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio249327_track_files);
        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio249327_track_titles);
        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio249327_track_descriptions);
        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio249327_track_types);
        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.FILENAME",
            "Radio249327_playlist.json");
        // Tells the manager to save the expanded list itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(service_intent);

        // Shows the refresh progress now, or records it for when the menu is created.
        updateRefreshMenu();
    }

    //---------------------------------------------------------------------------

    // Determine whether the provided HTML is for a track we haven't gotten
    // an info dialog for yet
    private boolean isNewHtml(String html)
    {
        // True only for a non-null uri that differs from lastHtml; a null uri counts as not new,
        // so dialog 3 then shows the empty stream info instead of fetching.
        if ((html != null) && !html.equals(lastHtml))
            return true;

        return false;
    }

    //---------------------------------------------------------------------------

    void showTrackInfo(AudioItem item, StreamInfo info)
    {
        // Clears the pending request first so a cancelled or repeated fetch cannot reuse it. The
        // dialog work is posted to uiHandler, created with the activity, so fields and dialogs
        // change on the activity's thread whatever thread calls this.
        clearTrackInfo();

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the result dialog is shown.
                    removeDialog(3);

                    String shoutcast = "";
                    if (info != null)
                    {
                        // StreamInfo.empty() is compared by identity as the no-info marker. With a
                        // song title the heading is the item title, two line separators, then the
                        // song title.
                        if (info != StreamInfo.empty())
                        {
                            // StreamInfo.empty() is the no-info marker. A non-empty song title is
                            // placed under the item title after two line separators; an empty one
                            // leaves just the item title.
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = (item.title) + (info.getSongTitle().length() > 0 ?
                                (lineSeparator + lineSeparator + (info.getSongTitle())) :
                                "");
                            // Five lines: online or offline from a non-zero or zero status,
                            // current and unique listeners, peak listeners, maximum listeners and
                            // bitrate, each on its own line.
                            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, (Integer.valueOf(info.currentListeners)), (Integer.valueOf(info.uniqueListeners))) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, (Integer.valueOf(info.peakListeners))) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, (Integer.valueOf(info.maxListeners))) + lineSeparator +
                                    getString(R.string.metadata_bitrate, (Integer.valueOf(info.bitrate)));
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Stream info has no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Resets the scroll to the top before dialog 2 is shown, so new info does not
                    // open at the previous offset.
                    refreshTrackInfoViews();

                    showingTrackInfo = true;
                    // Dialog 2 is created once by onCreateDialog and refilled from the trackInfo
                    // fields by onPrepareDialog each time it is shown.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the pending track info request. */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /** A newly filled track info dialog starts at the top. */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The track info dialog changes no menu here; the helpers call this step. */
    void updateTrackInfoMenu()
    {
    }

    //---------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode sm, String message)
    {
        // Update current playlist state
        if (playlist != null)
            playlist.shuffleMode = sm;

        // Update service playlist state
        Playlist service_plist = (audioService != null) ? audioService.getPlaylist() : null;
        // The mode is written to three places: the local playlist, the service's playlist object
        // and the PLAYLIST_MODE preference, which getPlaybackMode reads first on later loads.
        if (service_plist != null)
            service_plist.shuffleMode = sm;

        // Update prefs
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name so getPlaybackMode can turn it back with valueOf; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", sm.name());

                // Commit
                editor.commit();
            }
        }

        // Show the success message provided
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    //---------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode rm, String success_message)
    {
        // Update the service and playlist
        if (audioService != null)
            audioService.setRepeatMode(rm);
        // Repeat goes through the service's own setRepeatMode rather than its playlist object,
        // then the local playlist and the REPEAT_MODE preference are updated.
        if (playlist != null)
            playlist.repeatMode = rm;

        // Update prefs
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, like the shuffle mode.
                editor.putString("REPEAT_MODE", rm.name());

                // Commit
                editor.commit();
            }
        }

        // Show the success message provided
        if ((success_message != null) && (success_message.length() > 0))
            showToast(success_message);
    }

    //---------------------------------------------------------------------------

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers the dialog being
        // cancelled without a button, such as by the back key.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //---------------------------------------------------------------------------

    private void showToast(String text)
    {
        // One Toast is reused with its text replaced, so quick successive messages replace each
        // other rather than queueing; null or empty text shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //---------------------------------------------------------------------------

    private void applyToolbarColors(int toolbar_swatch_color)
    {
        // -1 means no swatch colour was given, so the colour is taken from the toolbar theme's
        // primary colour; if that theme attribute is missing, themeColor keeps its previous value.
        // A real colour is used as is.
        if (toolbar_swatch_color == -1)
        {
            // Attempt to derive the control color from the toolbar theme
            int accent_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (accent_theme != 0)
            {
                toolbar_swatch_color = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, accent_theme));
                themeColor = toolbar_swatch_color;
            }
        }
        else
        {
            themeColor = toolbar_swatch_color;
        }

        // secondaryColor starts equal to themeColor and is replaced by the toolbar theme's text
        // colour whenever that theme exists.
        secondaryColor = themeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor =
                ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);

        // SRC_IN keeps each icon's shape from its alpha and paints it in the theme colour; play,
        // pause and stop are tinted and the title and time texts take the same colour.
        ImageView play_icon = (ImageView) findViewById(R.id.play);
        if (play_icon != null)
            play_icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause_icon = (ImageView) findViewById(R.id.pause);
        if (pause_icon != null)
            pause_icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView track_title_view = (TextView) findViewById(R.id.track_title);
        if (track_title_view != null)
            track_title_view.setTextColor(themeColor);

        TextView time_current_view = (TextView) findViewById(R.id.time_current);
        if (time_current_view != null)
            time_current_view.setTextColor(themeColor);

        ImageView stop_icon = (ImageView) findViewById(R.id.stop);
        if (stop_icon != null)
            stop_icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    //---------------------------------------------------------------------------

    private int themeColor = -536870913, secondaryColor = -536870913;
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice before
     * onServiceConnected sets serviceBound; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Which sound actions the context menu offers: ringtone, notification and alarm default to off
     * and share to on.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false,
        alarmAllowed = false, shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the activity's
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because it is absent until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so no cache pass runs while the activity is stopped.
     */
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private int lastRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
     * fresh launch and reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused afterwards.
     */
    private Toast toast = null;

    //---------------------------------------------------------------------------

    private void updateRefreshMenu()
    {
        // Show the progress view in the Refresh button if the menu is available
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the progress in it; the flag is
            // cleared because the request has now been carried out.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        }
        else
        {
            // No menu yet, so onCreateOptionsMenu calls back here once refreshMenuItem has been
            // found.
            refreshProgressVisible = true;
        }
    }

    //---------------------------------------------------------------------------

    private void hideRefreshMenu()
    {
        // Hide the progress view in the Refresh button if the menu is available
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared either way so a later menu rebuild does not bring the progress back.
        refreshProgressVisible = false;
    }

    //---------------------------------------------------------------------------

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs when a bind from onStart or playTrack completes. It takes the service from the
        // binder's reference, refreshes the controls, then reconciles playlists. A service holding
        // the same non-empty playlist has its object adopted, and a service holding nothing is
        // given ours. Any pending autoplay then runs here, which covers a playlist that was ready
        // before the service was.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast and assign background service
            audioService = (AudioService) ((ServiceBinder) service)
                .serviceRef.get();
            serviceBound = true;

            // Update the UI
            updatePlaybackState();

            // Start blinking the current time if we're paused
            if (audioService != null)
            {
                if (isPlaylistActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist service_playlist = audioService.getPlaylist();

                // A service already holding a different non-empty playlist is left alone, so
                // binding never replaces what another screen is playing.
                if ((service_playlist != null) &&
                    (service_playlist.size() != 0))
                {
                    // Adopt the service's playlist if it's the same one
                    if (playlist.isSamePlaylist(service_playlist))
                    {
                        // After adoption the playlist field refers to the object the service
                        // returned, and the adapter is pointed at that same object.
                        playlist = service_playlist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Update the playlist views
                        PlaylistAdapter pa =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null)
                            pa.setPlaylist(service_playlist);
                    }
                }
                else
                {
                    // The service has no playlist loaded, so give it ours
                    audioService.setPlaylist(playlist);
                    // Autostart is turned off whenever the activity hands over or adopts a
                    // playlist, so the handoff itself does not start playback.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Check if we should auto-play a new track
                if (autoPlayTrack >= 0)
                {
                    // An explicit track from the launch intent plays unconditionally here, unlike
                    // refreshList, which plays it only when the player is stopped or paused on
                    // another list; both autoplay flags are then cleared.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playing the first track if the player is
                    // stopped, or paused on another playlist
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(0);
                    // Track 0 plays only when the player is stopped, or paused on another
                    // playlist; the flag is cleared either way.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast and assign background service
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            cacheBound = true;

            // On connect the cache service is pointed at its current file and asked to preload
            // this screen's own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio249327_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Disconnecting also drops the pending loader.
            pendingLoader = null;
        }
    };

    //---------------------------------------------------------------------------

    private SharedPreferences getAudioPrefs()
    {
        // A preferences file shared by name, separate from this activity's own getPreferences file
        // that holds the list position.
        SharedPreferences prefs = getSharedPreferences(
            "com.PelriTix.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    //---------------------------------------------------------------------------

    private Playlist.ShuffleMode getPlaybackMode()
    {
        // Order of precedence: the saved preference, then the activity's playlist, then the
        // service, then SEQUENTIAL. A playlist whose shuffleMode is null makes this return null.
        SharedPreferences prefs = getAudioPrefs();
        String mode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // The stored value is an enum name written by setShuffleMode; valueOf throws on a name the
        // enum lacks.
        Playlist.ShuffleMode sm = (mode != null) ? Playlist.ShuffleMode.valueOf(mode) : null;

        if (sm == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            sm = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return sm;
    }

    //---------------------------------------------------------------------------

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; callers pass only the alarm,
        // notification or ringtone type, and any other value throws.
        int str_id = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                str_id = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                str_id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                str_id = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
            }
        }

        return getString(str_id);
    }

    //--------------------------------------------------------------------------

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    /**
     * Used to keep track of and check the current playback state
    **/
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer and the progress loop skip or rely
     * on it only once it has been found.
     */
    private TextView timeCurrentView;
    /**
     * Nulled by playTrack and onStop. updatePlaybackState treats null as a sign the title has not
     * been filled since, and rewrites it from the service.
     */
    private TextView trackTitleView;

    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Each tick flips the time view between visible and invisible. The Paused branches start it
     * and the other states stop it and force the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible
                    ? View.VISIBLE : View.INVISIBLE);
                // The flag toggles after every tick, so successive ticks alternate visible and
                // invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position on each run and re-posts itself one second later only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update seekbar position
                    int position = audioService.getPosition();

                    // Both branches pass the position to the seek bar unchanged; only the text
                    // falls back to 0:00 when it is -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update progress at intervals only if the media is playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // With no cached seek bar only the time text moves, and the time view
                    // schedules the next run.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Update progress at intervals only if the media is playing
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Finds the time view on first use, so callers need not check; a layout without it makes this
     * do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and still
     * compared by the receivers.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    //---------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The base class reports the palette. A primary colour of -1 leaves the control bar background
     * unchanged, while the swatch colour, -1 or not, goes on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
        int toolbarSwatchColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(toolbarSwatchColor);
    }

    //---------------------------------------------------------------------------

    private void savePosition()
    {
        // Saves the first fully visible row, plus the playlist's playback state and current index,
        // into this activity's own preferences; refreshList scrolls back to listIndex. Nothing is
        // saved before the layout manager exists.
        if (layoutManager != null)
        {
            // Get the view position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, for example an empty list, position 0 is stored.
            if (index == -1)
                index = 0;

            // getPreferences is private to this activity, separate from the audio preferences
            // shared by name.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the view position
                    editor.putInt("listIndex", index);

                    // Save the player state
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    // Commit
                    editor.commit();
                }
            }
        }
    }

    //---------------------------------------------------------------------------

    private void savePlaylist()
    {
        // Save the current playlist
        Intent service_intent = new Intent(
            "com.PelriTix.Radio249327.PlaylistManager.action.SAVE", null,
            this, Radio249327_PlaylistManager.class);

        // The playlist reaches the manager through its static current slot rather than the intent,
        // so it is set before the service is started with SAVE.
        service_intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.FILENAME",
            "Radio249327_playlist.json");

        // Assign current playlist to save
        Radio249327_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the playlist
        startService(service_intent);
    }

    //---------------------------------------------------------------------------

    private void syncServicePlaylist(Playlist playlist)
    {
        // Sync the new playlist with the service playlist by adopting
        // its current track, trying to find the player's track in the
        // new playlist
        if ((audioService != null) && (playlist != null))
        {
            // Carries the player's current track into a newly loaded list. Callers pass the
            // playlist field itself, so the parameter and this.playlist are the same object. When
            // matches reports a difference, a service playing another playlist makes this return
            // without touching the service. Otherwise the service index is kept if it still points
            // at the playing item, or the playing item is searched with indexOf and then
            // indexOfUri.
            Playlist service_plist = audioService.getPlaylist();
            if (service_plist != null)
            {
                Playlist.prepare();

                // Make sure playlists are different before adopting state
                if (!service_plist.matches((Object) this.playlist))
                {
                    // Only sync the same playlist
                    if (!service_plist.isSamePlaylist(playlist))
                        return;

                    // Example: the service is on index 4 and its item at 4 is the playing one, so
                    // index 4 carries over to the new list.
                    int synced_index = service_plist.getCurrentIndex();

                    // Re-match the current track if the service's index
                    // doesn't point to the player's current track
                    if ((synced_index == -1) ||
                        !AudioItem.areSame(service_plist.getItem(synced_index), audioService.getCurrentItem()))
                    {
                        AudioItem player_ai = audioService.getCurrentItem();
                        if (player_ai != null)
                        {
                            // When the new list has the playing item at a different position,
                            // indexOf finds it; failing that, a match on the same uri is used.
                            synced_index = playlist.indexOf(player_ai);
                            if (synced_index == -1)
                                synced_index = playlist.indexOfUri(player_ai.uri);
                        }
                        else
                        {
                            synced_index = -1;
                        }
                    }

                    // An index of -1 or one beyond the new list leaves the new list's own current
                    // index unchanged.
                    if (playlist.isValidIndex(synced_index))
                        playlist.setCurrentIndex(synced_index);
                }

                // Update metadata
                playlist.playbackState =
                    audioService.getState();
            }

            // Update the service playlist
            audioService.setPlaylist(playlist);
            // The service is given the new list whenever it exists, even when it had no playlist
            // before.
            audioService.playerType = 3;
        }
    }

    //---------------------------------------------------------------------------

    private static Playlist.RepeatMode isLoadedRepeatMode()
    {
        // Loaded and expanded playlists always start with repeat OFF.
        return Playlist.RepeatMode.OFF;
    }

    //---------------------------------------------------------------------------

    private void refreshList()
    {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved listIndex. With the service already bound it also runs pending
        // autoplay: an explicit track or track 0, but only when the player is stopped or paused on
        // another playlist, so audio that is playing is not interrupted. With no autoplay pending
        // it returns right there.
        if (recyclerView == null)
            return;

        // Update views
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, track click listener and track menu listener.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249327));
        }
        else
        {
            PlaylistAdapter pa =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }

        // Restore position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to 0, so a first launch starts at the top.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Check if we should auto-play a new track
        if (playlist != null)
        {
            if (audioService != null)
            {
                // refreshList can run before the service is bound; autoplay then waits for
                // onServiceConnected.
                if (autoPlayTrack >= 0)
                {
                    // Start playing the selected track if the player is
                    // stopped, or paused on another playlist
                    boolean same_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !same_playlist))
                        playTrack(autoPlayTrack);
                    // autoPlayTrack is reset even when nothing was played, so the request is spent
                    // on its first chance.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    // Start playing the first track if the player is
                    // stopped, or paused on another playlist
                    boolean same_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !same_playlist))
                        playTrack(0);
                }
                else
                {
                    return;
                }

                // Reached after either autoplay branch, so track 0 is never also played after an
                // explicit track.
                autoPlayPending = false;
            }
        }
    }

    //---------------------------------------------------------------------------

    private boolean isPlaylistActive()
    {
        // True only when this screen's playlist is the one loaded in the service; a null service
        // or playlist gives false. Most updates driven by the service are gated on this check.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //---------------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
                return false;
        }

        return true;
    }

    //---------------------------------------------------------------------------

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available.
        boolean supports_telephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            // A phone type of NONE means the device has no phone radio, so setting a ringtone is
            // refused for it.
            supports_telephony =
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return supports_telephony;
    }

    //---------------------------------------------------------------------------

    private void requestWriteSettingsPermission(final int type,
        final int item_index)
    {
        // Save request in case a user action forces us through the settings activity
        requestType = type;
        // The request is stored before the user goes to the system settings screen;
        // onActivityResult with code 50 reads it back and resumes with checkPermissionAndSetSound
        // if the grant was given.
        requestItemIndex = item_index;

        DialogInterface.OnClickListener ok_listener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Navigate to the settings page where the user can
                        // allow the app to write settings
                        Intent intent = new Intent(Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen at this app's own entry.
                        intent.setData(Uri
                            .parse("package:com.PelriTix"));
                        // 50 is the request code onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Declining drops the stored request, so a later result for code 50 does
                        // nothing.
                        requestType = -1;
                        requestItemIndex = -1;
                        break;
                    }

                    default:
                    {
                        requestType = -1;
                        requestItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel_listener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                requestType = -1;
                requestItemIndex = -1;
            }
        };

        // Prompt the user to allow the app to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            ok_listener, cancel_listener);
    }

    //---------------------------------------------------------------------------

    private void playTrack(int index)
    {
        // Moves the playlist's index, then asks the service to play that index, handing over the
        // current playlist first so both agree. The title view reference is dropped so
        // updatePlaybackState rewrites the title. If the service is not bound, the same track
        // intent is used to bind.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; an index it cannot resolve, or a missing
        // service, leaves only the moved playlist index.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // Make sure the service has the most up-to-date playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Play the selected song
                Intent track_intent = new Intent(
                    audioService.getPlayAction(), null,
                    Radio249327.this, audioService.getClass());
                // The service receives the index through the TRACK_INDEX extra of its play action.
                track_intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
                startService(track_intent);

                // Reset the title view
                trackTitleView = null;

                // Rebind to the service
                if (!serviceBound)
                {
                    // serviceBinding stops onStart from binding a second time before
                    // onServiceConnected runs.
                    serviceBinding = true;
                    bindService(track_intent, audioConnection,
                        BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackState();
                }
            }
        }
    }

    //---------------------------------------------------------------------------

    private void setItemAsSound(int item_index, int type)
    {
        // Needs mounted external storage, a playlist and a valid item, and each missing condition
        // gets its own long toast. Live streams are refused, and a ringtone also needs telephony
        // while notification and alarm sounds do not. The work goes to SetRingtoneService, which
        // reports back by broadcast.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // Get the item from the playlist
                AudioItem item = (playlist.isValidIndex(item_index)) ?
                    playlist.getItem(item_index) : null;
                if (item != null)
                {
                    // A live stream has no fixed file to install, so the toast names the sound
                    // type through getSoundTypeName.
                    if (item.type.isLiveStream())
                    {
                        // Can't set a live stream as a sound
                        Toast.makeText(Radio249327.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Verify device has telephony before trying to set ringtone
                        if (hasTelephony() ||
                            (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // Set as sound
                            Intent set_ringtone_intent = new Intent(
                                Radio249327.this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the
                            // RingtoneManager type.
                            set_ringtone_intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
                            set_ringtone_intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            set_ringtone_intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(set_ringtone_intent);
                        }
                        else
                        {
                            Toast.makeText(Radio249327.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio249327.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio249327.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage to save the sound to
            Toast.makeText(Radio249327.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    //---------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------------------------

    private static String getEventName()
    {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    //---------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    //---------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249327_activity_title);
    }

    //---------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //---------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //---------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper.
        return helper.isReachable(this, "material");
    }

    //---------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //---------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the control bar, wires the buttons and the RecyclerView, then restores dialog
        // and menu state from the bundle. Autoplay is armed only on a fresh launch not from a
        // notification. With the manager idle, an expandable playlist is requested from file and
        // arrives later by broadcast, while a plain one is built from resources at once. With the
        // manager busy nothing is requested here and its later broadcast supplies the list.
        super.onCreate(savedInstanceState);

        // Get current local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249327_activity_title);

        // The control bar is a ViewStub filled with the radio controls layout before the buttons
        // are looked up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in the inflated layout instead of giving its root a new
            // one.
            stub.setInflatedId(View.NO_ID);

            // Hides the stub if nothing could be inflated.
            if (stub.inflate() == null)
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

        // Inflate the view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not change its own size, so it can skip
        // relaying out itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine app colors
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Whether track info is showing or being fetched
        boolean track_info_pending = false;
        // Restores the state onSaveInstanceState wrote. A showing dialog or a pending fetch marks
        // track info as pending, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            track_info_pending = showingTrackInfo;
            // Key names must match those written in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                track_info_pending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored through setTrackTitleText so statusText and the view agree.
            if (statusText != null)
                setTrackTitleText(statusText);

            // Replayed by onCreateOptionsMenu once the refresh item exists.
            refreshProgressVisible =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Parse intent data
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null)
        {
            // AutoPlayTrack is read only on a fresh launch, so recreating the activity does not
            // restart the track.
            if (savedInstanceState == null)
                autoPlayTrack =
                    startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                startIntent.getBooleanExtra("fromNotification", false);
        }

        // Determine whether to autoplay
        autoPlayPending =
            (savedInstanceState == null) && !fromNotification;

        // Asks the manager whether it is already loading or expanding, so a second request is not
        // started while one is in flight.
        if (!Radio249327_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check whether the playlist has tracks that need expanding
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio249327_track_types,
                    R.array.Radio249327_track_files);

            // needRefreshAction keeps the refresh item in the menu for expandable playlists.
            if (playlistExpandable)
            {
                // Show the refresh button
                needRefreshAction = true;

                // Load the playlist
                loadPlaylist((!showingTrackInfo && !track_info_pending) ? 86400000L : 0L);
            }
            else
            {
                // Construct the playlist
                Playlist.PlaylistExpander pe =
                    new Playlist.PlaylistExpander(this);
                pe.path = "Radio249327/radio_playlist_596408_412595_249327";

                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once; no file is loaded for it here.
                Playlist.PlaylistExpander tracks = pe.fromResources(
                    this, R.array.Radio249327_track_files,
                    R.array.Radio249327_track_titles,
                    R.array.Radio249327_track_descriptions,
                    R.array.Radio249327_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                // Repeat is fixed to OFF and shuffle comes from the saved preference, matching
                // expandPlaylist.
                playlist = tracks.build();

                // Update views
                refreshList();
            }
        }
        else
        {
            // While the manager is busy the expandable flag is recomputed only on a fresh launch;
            // on recreation it came from the bundle.
            if (savedInstanceState == null)
            {
                // Check whether the playlist has tracks that need expanding
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio249327_track_types,
                        R.array.Radio249327_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress keeps the refresh progress visible across
            // recreation.
            if (Radio249327_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad Helper
        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives control colours from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        // Rereads the player type, binds to the service once, and registers the three local
        // receivers, each only if not already registered, then paints the controls from whatever
        // service state is already known.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service if not already done. This allows us to
        // determine playback state.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The action and player type ride on the bind intent; bindService does not start the
            // service with it, but BIND_AUTO_CREATE creates the service if needed and
            // onServiceConnected delivers it.
            Intent intent = new Intent("com.PelriTix.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriTix.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry it still match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriTix.Radio249327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriTix.Radio249327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Initialize the UI
        updatePlaybackState();
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is saving or expanding, then cancels the
        // cache sync, unbinds and unregisters the receivers, so no service or manager callback
        // reaches a stopped activity.
        super.onStop();

        // Save the playlist if it can be expanded and the manager is idle
        if (playlistExpandable &&
            !Radio249327_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop any pending cache sync tasks
        if (syncTask != null)
        {
            // Cancelling with true also interrupts the background pass if it is running.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind audio service
        if (serviceBound || serviceBinding)
        {
            // Unbinds even when only serviceBinding is set, so a bind still in flight is released
            // too.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receiver
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset UI member references (code must reinitialize as necessary)
        trackTitleView = null;
        // The seek bar is looked up again only by the Stopped branch of the audio receiver, so
        // until then position updates reach just the time text.
        seekBar = null;

        // Hide the refresh progress
        hideRefreshMenu();
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        // Cancel any pending tasks
        if (pendingTask != null)
        {
            // Cancels a running info fetch and drops its item as the activity is destroyed.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Dropping the service here makes later checks treat the service as absent.
        audioService = null;

        super.onDestroy();
    }

    //---------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writes the state onCreate restores. The dialog's scroll offset is read from the view and
        // saved only while it is showing; otherwise no offset is saved and onCreate falls back to
        // 0.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save scroll position
            View scroll_view = trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null)
            {
                // The live scroll offset is read here because the view is discarded with the
                // activity.
                trackInfoScrollY = scroll_view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background an expandable playlist follows the manager's last status:
        // EXPANDED triggers a fresh expansion and SAVED reloads the file with a one-day max age.
        // AdHelper is resumed only on this path.
        if (playlistExpandable)
        {
            AdHelper.resume();

            // The status is read from the manager rather than from this activity, because work may
            // have finished while it was stopped.
            PlaylistStatus status = Radio249327_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            // 86400000 milliseconds is one day, the same limit onCreate uses.
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause so refreshList can restore it after a reload
        // or recreation.
        savePosition();

        // Determine whether we're retaining this instance or not
        retainingInstance = false;
    }

    //---------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set true here and reset to false in every onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 returns from the write-settings screen. The grant is read again through
        // canWriteSettings rather than from resultCode. With a stored request the flow resumes at
        // the storage permission step; without the grant the request is dropped.
        if (requestCode == 50)
        {
            // Returning from the write settings page
            if (canWriteSettings())
            {
                // Both parts of the request must still be set, since a cancelled dialog clears
                // them.
                if ((requestType != -1) && (requestItemIndex != -1))
                    checkPermissionAndSetSound(requestType, requestItemIndex);
            }
            else
            {
                requestType = -1;
                requestItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //---------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types checkPermissionAndSetSound used. A grant
        // sets the stored row as that sound, a denial does nothing, and any other code goes to the
        // base class.
        switch (requestCode)
        {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setItemAsSound(requestItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setItemAsSound(requestItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setItemAsSound(requestItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared after every result, granted or not.
        requestType = -1;
        requestItemIndex = -1;
    }

    //---------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //---------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Retries loading the ad into the same content layout as onCreate.
        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint()
    {
    }

    //---------------------------------------------------------------------------

    private boolean isFileCached(String filename)
    {
        // True only when the cache service is bound and the file exists at the path it reports; a
        // null or empty name is never counted as cached.
        if (audioCacheService != null && (filename != null) && (filename.length() > 0))
        {
            File cache_file = new File(audioCacheService.getFilePath(filename));
            if (cache_file.exists())
                return true;
        }

        return false;
    }

    //---------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every method dereferences this activity reference, so it must be assigned before the
         * task executes.
         */
        Radio249327 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // Runs on the UI thread and redraws the list only when the background pass changed a
            // cache entry; a cancelled task skips the redraw.
            Boolean items_updated = (Boolean) result;

            if (!isCancelled() && items_updated &&
                (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Reconciles each playlist track's cache entry with the files on disk and the player.
            // A downloaded entry whose file is missing is unmarked, a DOWNLOADED state is
            // confirmed or reset to NONE, queued items are requeued when auto-download is on, and
            // stale PLAYING or STREAMING marks become STOPPED. With the player bound, the active
            // track is then marked PLAYING, STREAMING or PAUSED. Any change makes the result true,
            // and isCancelled is checked before each track.
            boolean items_updated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean item_cached;

                // Determine what the cache rules currently are
                boolean auto_cache_audio =
                    CachePreferences.isCacheEnabled();
                boolean queue_cached_audio =
                    CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlist_active =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    CacheItem item;

                    // Get the current item
                    AudioItem current_item;
                    // current_track is only acted on together with playlist_active, so for an
                    // inactive playlist no track is treated as current.
                    if (playlist_active)
                        current_item =
                            activity.audioService.getCurrentItem();
                    else
                        current_item = AudioItem.empty();

                    // Get the tracks for this playlist
                    AudioItem ai;
                    int track_count = activity.playlist.size();

                    String track_uri;

                    // Stops between tracks as soon as the task is cancelled.
                    for (int i = 0; (i < track_count) && !isCancelled(); i++)
                    {
                        ai = activity.playlist.getItem(i);

                        if (ai != null)
                        {
                            track_uri = ai.uri;
                            // Compares each track with the service's current item to find which
                            // row is playing.
                            boolean current_track = ai.isSameAs(current_item);

                            if (activity.audioCacheService.hasEntry(track_uri))
                            {
                                item =
                                    activity.audioCacheService.getItem(track_uri);

                                if (item.downloaded)
                                {
                                    // Both file checks require caching to be enabled, so with
                                    // caching off every downloaded entry counts as missing and is
                                    // unmarked.
                                    item_cached = (auto_cache_audio && activity
                                        .isFileCached(item.fileName));
                                    if (!item_cached)
                                    {
                                        // Invalidate the cache entry if the
                                        // file does not exist on disk
                                        activity.audioCacheService.setItemDownloaded(track_uri, false);
                                        items_updated = true;
                                    }
                                }
                                else if (item.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Reset the item if it was marked as
                                    // downloaded, but does not exist on disk
                                    boolean file_exists =
                                        (auto_cache_audio &&
                                         activity.isFileCached(item.fileName));
                                    // An entry in the DOWNLOADED state is confirmed as downloaded
                                    // when its file exists and reset to NONE when it does not;
                                    // either way the list needs redrawing.
                                    if (file_exists)
                                    {
                                        activity.audioCacheService.setItemDownloaded(track_uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.NONE);
                                    }

                                    items_updated = true;
                                }

                                CacheItem.CacheState item_cache_state = item.state;

                                // Queued entries are requeued only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (queue_cached_audio &&
                                    (item_cache_state == CacheItem.CacheState.QUEUED))
                                {
                                    // Queue the download again
                                    if (ai.isDownloadable() && !ai.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(
                                            ai.uri);
                                }
                                else if ((item_cache_state == CacheItem.CacheState.PLAYING) ||
                                    (item_cache_state == CacheItem.CacheState.STREAMING))
                                {
                                    // Mark as stopped if it isn't the current
                                    // track of the active playlist
                                    if (!playlist_active || !current_track)
                                    {
                                        // A PLAYING or STREAMING mark on any track other than the
                                        // current one of the active playlist becomes STOPPED.
                                        activity.audioCacheService.setItemStatus(
                                            track_uri, CacheItem.CacheState.STOPPED);
                                        items_updated = true;
                                    }
                                }
                            }

                            // Update the state of the current track
                            if (playlist_active && current_track)
                            {
                                // The current track's mark follows the service: streaming or local
                                // playback while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    // Mark current item as playing
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(
                                            track_uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                            track_uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(
                                        track_uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // A stopped current track changes nothing, so continue skips
                                    // setting items_updated.
                                    continue;
                                }
                                items_updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Get the tracks for this playlist
                    String track_file;
                    // Without a bound player only the disk checks run; queued and playing states
                    // are left alone.
                    int track_count = activity.playlist.size();

                    CacheItem item;

                    for (int i = 0; (i < track_count) && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            track_file = ai.uri;

                            if (activity.audioCacheService.hasEntry(track_file))
                            {
                                item = activity.audioCacheService.getItem(track_file);
                                if (item.downloaded)
                                {
                                    item_cached = (auto_cache_audio && activity
                                        .isFileCached(item.fileName));
                                    if (!item_cached)
                                    {
                                        // Invalidate the cache entry if the
                                        // file does not exist on disk
                                        activity.audioCacheService.setItemDownloaded(track_file, false);
                                        items_updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Reset the item if it was marked as
                                    // downloaded, but does not exist on disk
                                    boolean file_exists = (auto_cache_audio &&
                                        activity.isFileCached(item.fileName));
                                    if (file_exists)
                                    {
                                        activity.audioCacheService.setItemDownloaded(track_file, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(track_file, CacheItem.CacheState.NONE);
                                    }

                                    items_updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(items_updated);
        }
    }

    //---------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is refilled from the trackInfo fields on every show. Dialog 3, the progress
        // dialog, starts the fetch for pendingItem each time it is prepared.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Each optional section, artist, album, year, stream status and description, has a
                // heading, a divider and a text view that are shown together when its field is
                // non-empty and hidden together otherwise.
                boolean visibility_set;

                TextView title_text_view =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_text_view != null)
                {
                    // An empty or missing title shows the no-title string.
                    title_text_view.setText(
                        ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artist_heading_view =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artist_line_view =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text_view =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                visibility_set =
                    (trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0);

                if (visibility_set)
                {
                    if (artist_heading_view != null)
                        artist_heading_view.setVisibility(View.VISIBLE);
                    if (artist_line_view != null)
                        artist_line_view.setVisibility(View.VISIBLE);
                    if (artist_text_view != null)
                    {
                        artist_text_view.setText(trackInfoArtist);
                        artist_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading_view != null)
                        artist_heading_view.setVisibility(View.GONE);
                    if (artist_line_view != null)
                        artist_line_view.setVisibility(View.GONE);
                    if (artist_text_view != null)
                        artist_text_view.setVisibility(View.GONE);
                }

                View album_heading_view =
                    trackInfoView.findViewById(R.id.album_heading);
                View album_line_view =
                    trackInfoView.findViewById(R.id.album_line);
                TextView album_text_view =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

                visibility_set =
                    (trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0);

                if (visibility_set)
                {
                    if (album_heading_view != null)
                        album_heading_view.setVisibility(View.VISIBLE);
                    if (album_line_view != null)
                        album_line_view.setVisibility(View.VISIBLE);
                    if (album_text_view != null)
                    {
                        album_text_view.setText(trackInfoAlbum);
                        album_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading_view != null)
                        album_heading_view.setVisibility(View.GONE);
                    if (album_line_view != null)
                        album_line_view.setVisibility(View.GONE);
                    if (album_text_view != null)
                        album_text_view.setVisibility(View.GONE);
                }

                View year_heading_view =
                    trackInfoView.findViewById(R.id.year_heading);
                View year_line_view =
                    trackInfoView.findViewById(R.id.year_line);
                TextView year_text_view =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

                visibility_set =
                    (trackInfoYear != null) && (trackInfoYear.length() > 0);

                if (visibility_set)
                {
                    if (year_heading_view != null)
                        year_heading_view.setVisibility(View.VISIBLE);
                    if (year_line_view != null)
                        year_line_view.setVisibility(View.VISIBLE);
                    if (year_text_view != null)
                    {
                        year_text_view.setText(trackInfoYear);
                        year_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading_view != null)
                        year_heading_view.setVisibility(View.GONE);
                    if (year_line_view != null)
                        year_line_view.setVisibility(View.GONE);
                    if (year_text_view != null)
                        year_text_view.setVisibility(View.GONE);
                }

                View shoutcast_heading_view =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line_view =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text_view =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                visibility_set =
                    (trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0);

                if (visibility_set)
                {
                    if (shoutcast_heading_view != null)
                        shoutcast_heading_view.setVisibility(View.VISIBLE);
                    if (shoutcast_line_view != null)
                        shoutcast_line_view.setVisibility(View.VISIBLE);
                    if (shoutcast_text_view != null)
                    {
                        shoutcast_text_view.setText(trackInfoShoutcast);
                        shoutcast_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading_view != null)
                        shoutcast_heading_view.setVisibility(View.GONE);
                    if (shoutcast_line_view != null)
                        shoutcast_line_view.setVisibility(View.GONE);
                    if (shoutcast_text_view != null)
                        shoutcast_text_view.setVisibility(View.GONE);
                }

                View description_heading_view =
                    trackInfoView.findViewById(R.id.description_heading);
                View description_line_view =
                    trackInfoView.findViewById(R.id.description_line);
                TextView description_text_view =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                visibility_set =
                    (trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0);

                if (visibility_set)
                {
                    if (description_heading_view != null)
                        description_heading_view.setVisibility(View.VISIBLE);
                    if (description_line_view != null)
                        description_line_view.setVisibility(View.VISIBLE);
                    if (description_text_view != null)
                    {
                        description_text_view.setText(trackInfoDescription);
                        description_text_view.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scroll_view =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null)
                        {
                            // The scroll is restored in a post so it runs after the new text is
                            // laid out; only a non-empty description section restores it.
                            scroll_view.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (description_heading_view != null)
                        description_heading_view.setVisibility(View.GONE);
                    if (description_line_view != null)
                        description_line_view.setVisibility(View.GONE);
                    if (description_text_view != null)
                        description_text_view.setVisibility(View.GONE);
                }

                return;
            }
        }
        else if (id == 3)
        {
            // Picks the fetch by item type: live streams use StreamInfoTask2 with the activity's
            // own listener, bundled assets use AssetInfoTask on an opened asset descriptor, and
            // anything else uses StreamInfoTask on the uri. Each task is stored in pendingTask so
            // cancelling the dialog can cancel it.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose uri equals lastHtml skips the fetch and shows the empty
                    // stream info, which gives just the title and description.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        StreamInfoTask2 stream_task = new StreamInfoTask2(new Radio249327TrackListener(this, item));
                        pendingTask = stream_task;
                        stream_task.execute(new String[] {item.uri});

                        return;
                    }

                    // showTrackInfo clears the pending request and removes this dialog before
                    // showing dialog 2.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // For a metadata fetch the shared callback below handles the asset and remote
                // cases alike.
                pendingItem = item;
                TrackInfoCallback getTrackListener =
                    new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metaInfo)
                    {
                        // The progress dialog is removed whether or not info came back.
                        removeDialog(3);

                        if (metaInfo != null)
                        {
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Keeps the item's own title and description and takes
                                        // album, artist and year from the fetched metadata; the
                                        // stream section is left empty.
                                        trackInfoTitle =
                                            item.title;
                                        trackInfoAlbum =
                                            metaInfo.album;
                                        trackInfoArtist =
                                            metaInfo.artist;
                                        trackInfoYear =
                                            metaInfo.year;
                                        trackInfoShoutcast =
                                            "";
                                        trackInfoDescription =
                                            item.description;

                                        refreshTrackInfoViews();

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        else
                        {
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // A null result only shows a toast with the track title;
                                        // dialog 2 is not shown.
                                        showToast(item.title +
                                            getString(R.string.metadata_error_retrieving));
                                    }
                                });
                            }
                        }
                    }
                };

                // Assets are opened here on the calling thread, and only the descriptor is handed
                // to the task.
                if (item.isAsset())
                {
                    AssetInfoTask asset_task = new AssetInfoTask(getTrackListener);
                    pendingTask = asset_task;
                    try
                    {
                        String filename = item.uri;
                        String dir = playlist.folder;
                        // Assets sit under the playlist folder when one is set: folder f and file
                        // a.mp3 open f/a.mp3, while a null or empty folder opens the uri as the
                        // asset path.
                        String asset_path = ((dir != null) &&
                            !"".equals(dir)) ?
                                (dir + "/" + filename) : filename;

                        asset_task.execute(new AssetFileDescriptor[] {getAssets().openFd(asset_path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened clears the pending state and posts the
                        // error runnable instead of showing a dialog.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Radio249327ErrorRunnable(this));
                        }
                        return;
                    }
                }

                // Any other item is fetched remotely from its uri.
                StreamInfoTask remote_task = new StreamInfoTask(getTrackListener);
                pendingTask = remote_task;
                remote_task.execute(new String[] {item.uri});
                return;
            }

            // With no pending item, for example after the fetch was cancelled, dialog 3 is removed
            // and an error toast is shown.
            if (uiHandler != null)
            {
                uiHandler.post(new Radio249327ErrorRunnable(this));
            }
        }
    }

    //---------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 inflates the track info layout once and keeps it in trackInfoView for
        // onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo so
        // recreation does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel
        // aborts the fetch.
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog becomes its container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag means onSaveInstanceState records the dialog as
                            // closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                    ;

                break;
            }

            case 3:
            {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(
                    getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task exists; removeDialog discards the dialog so the
                        // next showDialog(3) builds it again and prepares a new fetch.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progress_dialog;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    //---------------------------------------------------------------------------

    private void updatePlaybackState()
    {
        // Touches the controls only when this screen's playlist is loaded in the service. With a
        // current track it fills the title if the title view was reset, shows the position or 0:00
        // for -1, and starts the progress loop while playing; without one it shows 0:00. The play
        // and pause buttons then follow isPlaying.
        if ((audioService != null) && isPlaylistActive())
        {
            if (audioService.hasCurrentTrack())
            {
                // Update track title if not already updated
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());

                // -1 is the service's no-position value and is shown as 0:00.
                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                // Start updating the time if it's playing
                if (audioService.isPlaying())
                {
                    // setCurrentTimeText above caches the time view if the layout has it, so the
                    // loop starts whenever that view exists.
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // Update play/pause button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean is_playing)
    {
        // Playing only counts for this screen's own playlist, so while another list plays the play
        // button stays visible; exactly one of play and pause is visible.
        is_playing = is_playing && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(is_playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(is_playing ? View.VISIBLE : View.GONE);
        }
    }

    //---------------------------------------------------------------------------
    // View event listeners


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position plays that row.
        if (position < 0)
            return;

        // Handle the selection
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //---------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Share is pinned to the action bar with the share icon when shareMenuVisible is set.
        // Refresh is kept only when needRefreshAction is set, and a pending progress request is
        // replayed once the item has been found.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Force the menu item to always show, and use the share icon
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before updateRefreshMenu runs, or the request would just be
        // recorded again.
        if (needRefreshAction)
        {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Check if the refresh progress should be shown
            if (refreshProgressVisible)
                updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;

            // Remove the action from the UI
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //---------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // signal_parent false marks an item as handled here; otherwise the base class also gets
        // it.
        int item_id = item.getItemId();

        // The shuffle items leave this true, so they are passed on to the base class after the
        // mode changes, while repeat items are kept here only when a playlist exists.
        boolean signal_parent = true;

        switch (item_id)
        {
            case R.id.refresh:
            {
                // Save the current playlist position
                savePosition();

                // Expand the playlist
                expandPlaylist();

                // Refresh saves the list position before expanding so the rebuilt list reopens at
                // the same row.
                signal_parent = false;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent service_intent = new Intent(
                        audioService.getStopAction(), null,
                        Radio249327.this, audioService.getClass());
                    startService(service_intent);
                }

                signal_parent = false;
                break;
            }

            case R.id.share:
            {
                // Get the currently playing track
                String text = "";

                // Prefers the service's current track, adding its URI when shareable; otherwise
                // the playlist's current item through buildNowPlayingText. If both give nothing, a
                // listening-to line with the app name is used.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    // Get the "now playing" text
                    String now_playing = audioService.getNowPlayingText();
                    if ((now_playing != null) && (now_playing.length() > 0) &&
                        !now_playing.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, now_playing);

                    // Get the current track
                    AudioItem ai = audioService.getCurrentItem();
                    // The URI is separated by a space only when some text is already present.
                    if ((ai != null) && ai.isShareable())
                    {
                        // Add the track URL
                        if (text.length() > 0)
                            text += " ";

                        text += ai.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used when the service has no current track but this playlist has a current
                    // index.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Set a default message if no active track can be found
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                        AppUtils.getAppName(Radio249327.this, appNameResId));

                // Show the system share dialog
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                signal_parent = false;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item always shows the no-current-track toast.
                Toast.makeText(
                    Radio249327.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                signal_parent = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                    signal_parent = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                    signal_parent = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                    signal_parent = false;
                }
                break;
            }
        }

        boolean result;

        if (!signal_parent)
            result = true;
        else if (super.onOptionsItemSelected(item))
            result = true;
        else
            result = false;

        return result;
    }

    //---------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent = null;

        // The item id is the row and the group id the action, as set in onCreateTrackMenu. Groups
        // 11 to 19 are handled here too, although onCreateTrackMenu adds only groups 1 to 4 and 6.
        int index = menuItem.getItemId();

        if (index != -1)
        {
            // Reached only for a real row id; -1 goes straight to the base class.
            int group_id = menuItem.getGroupId();

            // Handle the item. The group ID identifies the action.
            switch (group_id)
            {
                case 1: // Ringtone
                {
                    // Sound actions first need permission to write system settings; without it the
                    // user is sent to that screen, and the flow resumes in onActivityResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetSound(1, index);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                    }
                    // A sound type that is not allowed falls out of the switch and is still
                    // reported as handled.
                    break;
                }

                case 2: // Sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetSound(2, index);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                    }

                    break;
                }

                case 3: // Alarm
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetSound(3, index);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                    }

                    break;
                }

                case 4: // Share
                {
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            // The item is turned into share text with buildNowPlayingText; a
                            // missing item or playlist only shows a toast.
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(Radio249327.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio249327.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;
                }

                case 6: // Track Info
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            boolean item_streaming = item.type.isLiveStream();

                            // Showing dialog 3 makes onPrepareDialog start the fetch for this
                            // item.
                            pendingItem = item;

                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: // Download and play
                {
                    if (playlist == null)
                        break;

                    final AudioItem item = playlist.getItem(index);
                    if (item == null)
                        break;

                    if (!item.isDownloadable() || item.type.isLiveStream())
                        break;

                    // Two fresh request codes keep the play and reload pending intents distinct,
                    // since pending intents with the same request code and matching intents would
                    // be reused.
                    int request_code = IdGenerator.next();

                    // Create an intent which will notify audio service after the file
                    // is cached
                    Playlist playlist_copy = playlist;
                    String item_title = item.title;
                    // The play intent is built to be fired later by the cache service. It carries
                    // the track index, the player type, the playlist id, the manager's action
                    // prefix, the title and a pending intent that reloads the saved playlist file.
                    intent = new Intent(
                        "com.PelriTix.audio.action.PLAY", null,
                        this, AudioService.class);
                    intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
                    intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);

                    if (playlist_copy != null)
                        intent.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist_copy.id);

                    // Also include the action prefix of this playlist's manager
                    intent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio249327_PlaylistManager.getActionPrefix());

                    if ((item_title != null) && !item_title.isEmpty())
                        intent.putExtra("com.PelriTix.extra.TITLE", item_title);

                    // Wrapped in its own pending intent so it can be fired without this activity.
                    Intent load_intent = Radio249327_PlaylistManager.createLoadIntent(
                        this, "Radio249327_playlist.json");
                    intent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(),
                        load_intent, 0));

                    // Create the pending intent
                    PendingIntent play_intent =
                        PendingIntent.getService(
                            this, request_code, intent, 0);

                    // Start downloading the file
                    if (play_intent != null)
                    {
                        // With the cache service bound the download goes through it directly;
                        // otherwise the same request is sent as a DOWNLOAD intent carrying the
                        // play intent for autoplay.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(
                                item.uri, false, true,
                                play_intent);
                        }
                        else
                        {
                            Intent download_intent = new Intent(
                                "com.PelriTix.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.PelriTix.extra.FROM_URI",
                                item.uri);
                            download_intent.putExtra("com.PelriTix.extra.AUTOPLAY",
                                true);
                            download_intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT",
                                play_intent);

                            startService(download_intent);
                        }
                    }
                    else
                    {
                        // Notify user
                        Toast.makeText(Radio249327.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 12: // Download
                {
                    if (playlist == null)
                        break;

                    AudioItem item = playlist.getItem(index);
                    if ((item == null) || !item.isDownloadable() || item.type.isLiveStream())
                        break;

                    // Queues the download on the bound cache service, or sends a DOWNLOAD intent
                    // with autoplay off when it is not bound.
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(
                            item.uri);
                    }
                    else
                    {
                        intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
                        intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);

                        startService(intent);
                    }

                    break;
                }

                case 13: // Cancel Download
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((playlist == null) || (audioCacheService == null))
                        break;

                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(
                            item.uri);
                    }

                    break;
                }

                case 14: // Start
                case 15:
                {
                    // Groups 14 and 15 both play the row.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16: // Pause
                {
                    // Pause and stop act only on the row that is current in the active playlist;
                    // other rows are ignored.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(
                            audioService.getPauseAction(), null, Radio249327.this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: // Stop
                {
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(
                            audioService.getStopAction(), null, Radio249327.this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: // Clear progress
                {
                    // Needs both the service and the playlist.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean reset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // For the playing track the service's position is reset as well as the
                            // stored progress.
                            audioService.resetPosition();

                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(
                                    playlist.getUri(index),
                                    0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Any other row only has its stored cache progress set to 0, which
                            // needs the cache service; the list is redrawn whenever something was
                            // reset.
                            audioCacheService.updateProgress(
                                playlist.getUri(index),
                                0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: // Delete
                {
                    if (playlist == null)
                        break;

                    AudioItem item = playlist.getItem(index);
                    if (item == null)
                        break;

                    // Deletes through the bound cache service, or sends a DELETE intent when it is
                    // not bound.
                    if (audioCacheService != null)
                    {
                        audioCacheService.delete(
                            item.uri);
                    }
                    else
                    {
                        intent = new Intent("com.PelriTix.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.PelriTix.extra.FROM_URI", item.uri);

                        startService(intent);
                    }

                    break;
                }

                default:
                {
                    // Unknown groups go to the base class.
                    return super.onContextItemSelected(menuItem);
                }
            }

            // Every group that breaks out of the switch is reported as handled.
            return true;
        }

        // Menu items with an id of -1 go to the base class.
        return super.onContextItemSelected(menuItem);
    }

    //---------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        // Routes the control bar buttons by view id; buttons without a case are ignored.
        if (view == null)
            return;

        // Handle controls
        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands the service this screen's playlist and its current index, or 0 with no
            // playlist, so pressing play here switches the player to this list.
            if (audioService != null)
            {
                // Send the service the playlist and start playing the current track
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent service_intent = new Intent(
                    audioService.getPlayAction(), null, Radio249327.this,
                    audioService.getClass());
                // A playlist with no current index sends its current index value as returned,
                // which may be -1.
                service_intent.putExtra("com.PelriTix.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                service_intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                startService(service_intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only send the service's own action and need the service to be
            // present.
            if (audioService != null)
            {
                Intent service_intent = new Intent(
                    audioService.getPauseAction(),
                    null, Radio249327.this, audioService.getClass());
                startService(service_intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent service_intent = new Intent(
                    audioService.getStopAction(),
                    null, Radio249327.this, audioService.getClass());
                startService(service_intent);
            }
        }
        else if (id == R.id.prev)
        {
            // If this playlist is active in the player, go back in the player
            if (isPlaylistActive())
            {
                // Previous and next go through the player when this playlist is loaded there.
                Intent service_intent = new Intent(
                    audioService.getPreviousAction(),
                    null, Radio249327.this, audioService.getClass());
                startService(service_intent);
            }
            else
            {
                // When another list is loaded in the player, only this playlist's current index
                // moves locally and the rows are redrawn; playback is untouched.
                if (playlist != null)
                {
                    // Go to previous and update views
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // No playlist
                    Toast.makeText(Radio249327.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // If this playlist is active in the player, advance in the player
            if (isPlaylistActive())
            {
                Intent service_intent = new Intent(
                    audioService.getNextAction(),
                    null, Radio249327.this, audioService.getClass());
                startService(service_intent);
            }
            else
            {
                // A manual advance is passed to next so the playlist can tell it apart from
                // automatic advances.
                if (playlist != null)
                {
                    // Skip to next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update views
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // No playlist
                    Toast.makeText(Radio249327.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode and show success message
            Playlist.ShuffleMode sm =
                getPlaybackMode();

            // Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL;
            // SEQUENTIAL switches to SHUFFLE.
            if (sm == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle repeat mode and show success message
            Playlist.RepeatMode rm = ((playlist != null) && (playlist.repeatMode != null)) ?
                playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode from
            // the playlist and treating a missing playlist or mode as OFF.
            switch (rm)
            {
                case OFF:
                    // Switch to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Switch to ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Switch to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}
