/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it play, pause, stop, previous and next
 * intents. Playback state comes back as local broadcasts to AudioServiceReceiver, which switches
 * the play and pause buttons, blinks the elapsed time while paused and resets progress on stop.
 * Loading, saving and expanding the playlist run in Radio249355_PlaylistManager, whose broadcasts
 * replace the playlist field, sync it with the service and redraw the list. A track's context menu
 * can fetch track info into two dialogs, share the track, or go through the write-settings and
 * storage permission steps before SetRingtoneService is started. The receivers are registered in
 * onStart and unregistered in onStop, and the service binding follows the same pair.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as both the track click and track
 * menu listener of PlaylistAdapter, which is why refreshList passes this activity to the adapter
 * three times.
 */
public class Radio249355 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog: 3 is the indeterminate progress dialog whose onPrepareDialog
     * starts the info fetch, and 2 is the details dialog filled from the trackInfo fields once
     * that fetch ends.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from group ids 1 to 3, which are also used as storage permission request codes.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids are also passed to requestPermissions and
     * matched again in onRequestPermissionsResult, so they must stay distinct from every other
     * request code this activity uses.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, while onCreateTrackMenu adds only the
     * track info, ringtone, notification, alarm and share items.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_TRACK_MODELESS = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_OVER = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    private static boolean enabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means the resource id has not been looked up yet; onCreate fills it from AppUtils, and
	 * both share paths pass it to AppUtils.getAppName for the fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Obtained in onCreate, which the lifecycle runs before onStart, so receiver registration in
	 * onStart and unregistration in onStop find it set.
	 */
	private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives rotation under the StatusText key and is
     * compared with the no_track string to decide whether a Stopped state or a stopped now-playing
     * update blanks the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; binding is
     * asynchronous, so nearly every playback path checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a running sync does not continue after the screen is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog: onSaveInstanceState captures it, onPrepareDialog
     * scrolls back to it, and refreshTrackInfoViews zeroes it whenever fresh info arrives.
     */
    int trackInfoScrollY;

	/**
	 * Text for the details dialog, written by showTrackInfo or onMetadataFetched and read in
	 * onPrepareDialog, where a null or empty field hides its heading, separator and text views.
	 * Each is saved and restored by key so the dialog survives rotation.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it; it is saved as a
     * parcelable so a restored activity can fetch again, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml; while the two are equal, onPrepareDialog
     * skips the stream fetch and opens the details dialog with StreamInfo.empty().
     */
    volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports the resource arrays need expanding. It selects the
	 * load-from-file path in onCreate, gates saving in onStop and reloading in onRestart, and is
	 * kept across rotation in the bundle.
	 */
	private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh start that did not come from the notification. Whichever of
     * onServiceConnected or refreshList first sees both a service and a playlist plays track 0 if
     * allowed, then clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The playlist the adapter shows. Playlist manager broadcasts replace it wholesale, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * When refresh progress is requested before the options menu exists, showRefreshProgress sets
	 * startProgressWhenReady and onCreateOptionsMenu expands the refresh item once it finds it;
	 * needRefreshAction decides whether that item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

	/**
	 * True while the details dialog should be visible; its OK and cancel listeners clear it, it is
	 * saved across rotation, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

    private PlaylistLoader cacheWatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Hold the menu group and a second value across the asynchronous permission steps;
     * onContextItemSelected fills that second value with the track index. -1 in either means
     * nothing is pending, and each decline, cancel or final result resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused with new text, so repeated messages share one Toast
     * object.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int controlsTextColor = -536870913;
    /**
     * serviceBindRequested marks a bindService call whose connection has not arrived yet, so
     * onStart and playTrack do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Ringtone, notification and alarm actions start off and sharing starts on; these flags gate
     * both the items added in onCreateTrackMenu and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current blink phase of the elapsed-time view; each BlinkTimer tick flips it along with the
     * view's visibility.
     */
    private boolean timeHidden = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the fetch
     * callbacks use it to run their dialog changes there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes precedence over
     * autoPlayPending and is reset to -1 after the first attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binding callback for AudioService: on connect it adopts or seeds the service's playlist and
     * then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder binder) {
          // The binder exposes its service through serviceRef; the cast relies on this connection
          // being bound only with intents that target AudioService.
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceBound = true;
          showsElapsedTime();
          refreshPlaybackUi();
          // A paused session of this same playlist brings back the blinking that onStop switched
          // off.
          if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
             startBlinking();
          }
          if ((playlist != null) && (audioService != null)) {
             Playlist servicePlaylist = audioService.getPlaylist();
             // If the service already holds the same playlist, its instance replaces the local one
             // so both share current index and state. An empty or missing service playlist is
             // filled from this screen instead, and a non-empty different one is left as it is.
             if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                   playlist = servicePlaylist;
                   audioService.playerType = 3;
                   audioService.setAutoStart(cachingEnabled());
                   cachingEnabled();
                   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                   if (adapter != null) {
                      adapter.setPlaylist(servicePlaylist);
                   }
                }
             }
             else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(cachingEnabled());
             }
             cachingEnabled();
             // Auto-play starts only when the service is stopped, or paused on another playlist,
             // so reopening the screen does not interrupt playback that is under way or paused
             // here.
             boolean resumePlay = audioService.isStopped() ||
                (audioService.isPaused() && !isPlayingThisPlaylist());
             // An explicit track index wins over the default of track 0 and also clears
             // autoPlayPending, so a single connect attempts at most one start.
             if (autoPlayTrack >= 0) {
                if (resumePlay) {
                   playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
             }
             if (autoPlayPending) {
                if (resumePlay) {
                   playTrack(0);
                }
                autoPlayPending = false;
             }
          }
       }

       @Override
       public final void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
          serviceBound = false;
       }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder binder) {
          // On connect the cache service is given its current cache file and a second file to
          // preload, both by fixed name.
          audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheServiceBound = true;
          audioCacheService.setCurrentFile("audio_cache.dat");
          audioCacheService.preloadFile("Radio249355_cache.dat");
          cachingEnabled();
       }

       @Override
       public final void onServiceDisconnected(ComponentName name) {
          cacheServiceBound = false;
          cacheWatcher = null;
          cachingEnabled();
       }
    };

    // Toggles the elapsed time visibility while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
       @Override
       public final void run() {
          // Each tick toggles between VISIBLE and INVISIBLE; INVISIBLE keeps the view's space in
          // the layout, so the controls do not shift while it blinks.
          if (currentTimeView != null) {
             if (timeHidden) {
                currentTimeView.setVisibility(View.VISIBLE);
             }
             else {
                currentTimeView.setVisibility(View.INVISIBLE);
             }
             timeHidden = !timeHidden;
          }
       }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
       @Override
       public final void run() {
          // The runnable reposts itself after 1000 ms only while the service reports playing, so
          // the loop ends by itself on pause or stop; refreshPlaybackUi starts it again.
          if (audioService != null) {
             if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known: the bar receives that -1 as its progress
                // and the label reads 0:00.
                if (position != -1) {
                   seekBar.setProgress(position);
                   setCurrentTimeText(formatTime(position));
                }
                else {
                   seekBar.setProgress(position);
                   setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                   seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
             }
             // Without a seek bar only the label is updated, and the repost goes through
             // currentTimeView, which setCurrentTimeText has just looked up if it was null.
             showsElapsedTime();
             int position = audioService.getPosition();
             if (position != -1) {
                setCurrentTimeText(formatTime(position));
             }
             else {
                setCurrentTimeText("0:00");
             }
             if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
             }
          }
       }
    };

	/**
	 * Builds share text for one item: the title, then album, artist and year in parentheses joined
	 * by commas with blank parts skipped, then the uri when the item is shareable, all wrapped by
	 * the listening_to format. Example: title Song, album Live, artist Band and no year give Song
	 * (Live, Band). With no title the uri alone is used, and a null item yields the format with an
	 * empty argument.
	 */
	private String getNowPlayingText(AudioItem item) {
   String nowPlayingText = "";
   if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        String playingTitle = item.title;
            String album  = item.album;
            String artist = item.artist;
            String year   = item.year;

            boolean hasAlbum      = (album  != null) && (album.length()  > 0);
            boolean hasArtist     = (artist != null) && (artist.length() > 0);
            boolean hasYear       = (year   != null) && (year.length()   > 0);

            if (hasAlbum || hasArtist || hasYear) {
               playingTitle += " (";
               if (hasAlbum) {
                  playingTitle += album;
                  if (hasArtist) {
                     playingTitle += ", " + artist;
                  }
                  if (hasYear) {
                     playingTitle += ", " + year;
                  }
               }
               else if (hasArtist) {
                  playingTitle += artist;
                  if (hasYear) {
                     playingTitle += ", " + year;
                  }
               }
               else if (hasYear) {
                  playingTitle += year;
               }
               playingTitle += ")";
            }
         // A shareable item's uri follows after a space, so the shared text also carries the
         // stream address.
         if (item.isShareable()) {
            if (playingTitle.length() > 0) {
               playingTitle += " ";
            }
            playingTitle += item.uri;
         }

         nowPlayingText = playingTitle;
      }
      else if ((item.uri != null) && (item.uri.length() > 0)) {
         nowPlayingText = item.uri;
      }
   }

   int nowPlayingTextId = R.string.listening_to;
   return getString(nowPlayingTextId, nowPlayingText);
}

/**
 * Null or empty messages are ignored; otherwise the one cached Toast gets the new text and is
 * shown.
 */
private void showToast(String message) {
   if ((message != null) && (message.length() > 0)) {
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
    * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live item
    * and, for TYPE_RINGTONE only, telephony; the first failure shows a long toast and stops. Only
    * then are the item, the playlist folder and the type handed to SetRingtoneService, whose
    * results arrive at SetRingtoneReceiver.
    */
   private void setAsRingtone(int selectedIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      // An index outside the playlist leaves item null and ends with the
      // could_not_get_selected_item toast.
      if (playlist.isValidIndex(selectedIndex)) {
         item = playlist.getItem(selectedIndex);
      }
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.type.isLiveStream()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      // Don't try to set a ringtone on a Wifi-only device
      if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      // The three extras use the service's package-qualified keys; this intent is the only input
      // SetRingtoneService receives from this method.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM",   item);
      intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

	/**
	 * Moves the playlist's current index, then sends the service a play intent for that index,
	 * binding first when no connection exists so the controls catch up in onServiceConnected.
	 * Nothing is sent if the adapter has no item at the index or the service is not connected, but
	 * the index change is kept.
	 */
	private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      }
      if (item == null) {
         return;
      }

      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;

         audioService.setAutoStart(false);

         // The intent targets the service's own class and play action; the bindService call below
         // reuses this same intent.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
         startService(intent);

         // Dropping the cached title view makes refreshPlaybackUi look it up again and write the
         // service's now-playing text, since it sets the title only while trackTitleView is null.
         trackTitleView = null;

         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Maps the three RingtoneManager types to their display strings; any other value throws
    * IllegalArgumentException, so callers must pass one of those constants.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int rtTextId = 0;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:     rtTextId = R.string.ringtone;           break;
         case RingtoneManager.TYPE_NOTIFICATION: rtTextId = R.string.notification_sound; break;
         case RingtoneManager.TYPE_ALARM:        rtTextId = R.string.alarm_sound;        break;
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return getString(rtTextId);
   }

	   /**
	    * Always yields radio_event, the lower-cased collection name plus a suffix; callers pair it
	    * with getActivityTitleForAnalytics.
	    */
	   private static String getEventName() {
      String collectionName = "Radio";
      return collectionName.toLowerCase() + "_event";
   }

   /**
    * Fills the details dialog from a live stream's StreamInfo and replaces the progress dialog
    * with it. The work is posted to the handler, so the dialog calls run on its thread whichever
    * thread calls in.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
      // Clearing the task first means a late cancel of the progress dialog finds no task and does
      // nothing.
      clearTrackInfo(this);

      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcast = "";
               // StreamInfo.empty() is a sentinel compared by reference, meaning no stream details.
               if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                  String newLine  = System.getProperty("line.separator");
                  String streamName = streamInfo.getSongTitle();
                  // A non-empty song title goes under the item title after a blank line, for
                  // example Station, two line separators, then Song; an empty song title leaves
                  // the item title alone.
                  if (streamName.length() > 0) {
                     trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  // A nonzero status reads as online; the next lines show current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                     getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                     getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                     getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                     getString(R.string.metadata_bitrate, streamInfo.bitrate);
               }
               else {
                  trackInfoTitle   = item.title;
                  shoutcast = "";
               }

               trackInfoShoutcast = shoutcast;
               // Stream info carries no artist, album or year, so these are emptied and
               // onPrepareDialog hides their sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               refreshTrackInfoViews(Radio249355.this);
               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Forgets the finished request, its task and its item, so a later cancel cannot target it.
    */
   static void clearTrackInfo(Radio249355 radio) {
      radio.trackInfoTask = null;
      radio.gettingTrackInfoItem = null;
   }

   /**
    * Newly shown track info starts at the top; only a restored dialog uses the saved scroll.
    */
   static void refreshTrackInfoViews(Radio249355 radio) {
      radio.trackInfoScrollY = 0;
   }

   /**
    * The track info helpers call this step around dialog 2; nothing needs preparing.
    */
   static void prepareTrackInfo(Radio249355 radio) {
   }

   /**
    * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
    * separate objects, then saves the mode's name under PLAYLIST_MODE so getPlaylistMode reads it
    * back first; a non-empty message is toasted.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
	      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * Same pattern for repeat: the service gets it through setRepeatMode, the local playlist field
    * is set directly, and the name is saved under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * OK and Cancel both go to one click listener, which tells them apart by its which argument;
    * the cancel listener covers dismissal by back press or an outside tap.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Shows pause only while the service is playing this screen's playlist; playback of another
    * playlist shows play. Both buttons are looked up lazily and cached in their fields.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showPause = isPlaying && isPlayingThisPlaylist();
      if (showPause) {
         if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null) {
            playButton.setVisibility(View.GONE);
         }

         if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null) {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else {
         if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
         }

         if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private static boolean seekingEnabled() {
      return false;
   }

   /**
    * True only with a connected cache service, a non-empty name, and an existing file at the path
    * the service maps that name to.
    */
   private boolean isCachedFileAvailable(String path) {
      return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
             new File(audioCacheService.getFilePath(path)).exists();
   }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as Wifi-only.
     */
    private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

    /**
     * Decided by Playlist.isSamePlaylist against the service's current playlist; false while the
     * service is unbound or no playlist is loaded.
     */
    private boolean isPlayingThisPlaylist() {
      return (audioService != null) &&
             (playlist != null) &&
             (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
     */
    private boolean isNewBadHtml(String html) {
      return (html != null) &&
             (!html.equals(lastBadHtml));
   }

   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * Hands a newly loaded playlist to the service while keeping the place in playback. If the
    * service's playlist is not the activity's current one but is the same playlist as the new one,
    * the current index carries over; a service playing an unrelated list returns early and keeps
    * its own playlist.
    */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object) playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The service's own index is kept if its item is the playing item; otherwise the
               // playing item is looked up in the new list, by item and then by uri. Example:
               // service index 4 but the item now sits at 6, so indexOf returns 6; if neither
               // lookup finds it the index is -1, and the new list's index is set only when
               // isValidIndex accepts the result.
               if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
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
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the service's playback state, so later saves in
            // savePlaylistPosition record the live state.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private static boolean showsElapsedTime() {
      return true;
   }

   private static boolean showsNowPlayingText() {
      return true;
   }

   private static boolean cachingEnabled() {
      return false;
   }

   /**
    * These switches return fixed values for this screen; the OFF returned here is the repeat mode
    * every loaded or expanded playlist receives.
    */
   private static Playlist.RepeatMode getRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

      /**
       * A named preference file shared by the mode settings, separate from the per-activity
       * getPreferences store that holds the list position.
       */
      private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.PelriTix.AudioActivity", MODE_PRIVATE);
   }

      /**
       * Prefers the saved PLAYLIST_MODE name, then the local playlist's mode, then the service's,
       * and finally SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
       * throw IllegalArgumentException.
       */
      private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode playlistMode = null;
      SharedPreferences prefs = getAudioPreferences();
      String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null) {
         playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
      }
      if (playlistMode == null) {
         if (playlist != null) {
            playlistMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            playlistMode = audioService.getShuffleMode();
         }
         else {
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }

   /**
    * Before Android M there is no runtime write-settings grant, so the answer is true; from M on
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

      /**
       * Storage permission step of setting a sound. When already granted it calls setAsRingtone at
       * once, passing the second argument as the track index with the group's RingtoneManager
       * type; otherwise it explains first and asks after OK, or asks straight away, and
       * onRequestPermissionsResult finishes. The pending fields are stored first so those later
       * callbacks find them.
       */
      private void requestRingtonePermission(int requestId, int ringtoneType) {

      pendingPermissionRequest = requestId;
      pendingRingtoneType = ringtoneType;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
         // A group other than the three sound groups does nothing here, and the pending fields are
         // cleared in every case.
         switch (requestId) {
            case GROUP_RINGTONE: {
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE); break;
            }
            case GROUP_NOTIFICATION_SOUND: {
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION); break;
            }
            case GROUP_ALARM_SOUND: {
               setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM); break;
            }
         }

         pendingPermissionRequest = -1;
         pendingRingtoneType = -1;
      }
      else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        // The pending group is the request code, which is how
                        // onRequestPermissionsResult knows which sound type was asked for.
                        ActivityCompat.requestPermissions(Radio249355.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingPermissionRequest);
                        break;
                     }
                     default: {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                     }
                  }
               }
            };
         DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingRingtoneType = -1;
               }
            };
         showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
      }
      else {
         String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
         ActivityCompat.requestPermissions(this, permissions, requestId);
      }
   }

      /**
       * Runs when the app may not write system settings: after the user confirms, the system
       * write-settings screen opens, and onActivityResult continues with requestRingtonePermission
       * once the grant exists. Declining or cancelling clears the pending fields.
       */
      private void requestWriteSettingsPermission(int requestId, int ringtoneType) {

      pendingPermissionRequest = requestId;
      pendingRingtoneType = ringtoneType;

      DialogInterface.OnClickListener onClickListener =
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {

                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package uri opens the settings screen on this app's own entry.
                     intent.setData(Uri.parse("package:com.PelriTix"));
                     startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);

                     break;
                  }
                  default: {
                     pendingPermissionRequest = -1;
                     pendingRingtoneType = -1;
                     break;
                  }
               }
            }
         };
      DialogInterface.OnCancelListener onCancelListener =
         new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingRingtoneType = -1;
            }
         };
      showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
   }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences; refreshList
     * scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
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
	    * Creates the adapter on first use and afterwards only swaps its playlist, restores the
	    * saved scroll row, and then, with a service connected, performs any pending auto-play.
	    * Without a playlist or service it returns after scrolling and leaves autoPlayPending for
	    * onServiceConnected.
	    */
	   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249355);

         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if ((playlist == null) || (audioService == null)) {
         return;
      }

      // Same rule as onServiceConnected: play only if the service is stopped or paused on another
      // playlist. After the explicit track branch, execution falls through and also clears
      // autoPlayPending; with neither set the method returns without change.
      if (autoPlayTrack >= 0) {
         boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() ||
             (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
         boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() ||
             (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
         }
      }
      else {
         return;
      }

      autoPlayPending = false;
   }

    /**
     * The time view is made visible after the timer stops, since stopping mid-blink could leave it
     * INVISIBLE.
     */
    private void stopBlinking() {
      if ((blinkTask != null) && (currentTimeView != null)) {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

    /**
     * Looks up the seek bar if needed, zeroes it, and resets the time label to 0:00.
     */
    private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

    private void startBlinking() {
      if (blinkTask != null) {
         blinkTask.start();
      }
   }

    /**
     * Background pass that reconciles each item's cache entry with the files on disk and with what
     * the service is playing, returning whether anything changed so onPostExecute can redraw once.
     * The activity field is read on the worker thread and must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

      Radio249355 activity;

      @Override
      protected final Object doInBackground(Object[] args) {
         Playlist currentPlaylist = activity.playlist;
         boolean itemsChanged = false;
         if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
            // Cache enablement and auto-download are read once per pass, not per item.
            boolean storageAvailable = CachePreferences.isCacheEnabled();
            boolean resumeQueued     = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, items are compared with AudioItem.empty();
               // every later use of isCurrentItem is also gated by isPlayingThisPlaylist.
               AudioItem currentAudioItem = isPlayingThisPlaylist ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String fromUri      = item.uri;
                  boolean isCurrentItem = item.isSameAs(currentAudioItem);

                  if (activity.audioCacheService.hasEntry(fromUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                     // A downloaded entry whose file is gone, or with caching disabled, is marked
                     // not downloaded. An entry in DOWNLOADED state that lacks the flag is settled
                     // by the file check: flagged if the file exists, reset to NONE if not. Both
                     // count as changes.
                     if (cacheItem.downloaded) {
                        if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                           activity.audioCacheService.setItemDownloaded(fromUri, false);
                           itemsChanged = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.audioCacheService.setItemDownloaded(fromUri, true);
                        }
                        else {
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                        }
                        itemsChanged = true;
                     }

                     CacheItem.CacheState downloadState = cacheItem.state;
                     // With auto-download on, entries still QUEUED are queued again, skipping live
                     // streams and items that are not downloadable.
                     if (resumeQueued && (downloadState == CacheItem.CacheState.QUEUED)) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           activity.audioCacheService.queueDownload(item.uri);
                        }
                     }
                     else if ((downloadState == CacheItem.CacheState.PLAYING) ||
                              (downloadState == CacheItem.CacheState.STREAMING)) {
                        if (!isPlayingThisPlaylist || !isCurrentItem) {
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                           itemsChanged = true;
                        }
                     }
                  }
                  // The service's current item gets STREAMING or PLAYING while playing, or PAUSED
                  // while paused.
                  if (isPlayingThisPlaylist && isCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                        }
                        itemsChanged = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                        itemsChanged = true;
                     }
                  }
               }
            }
            else {
               // With no service connected only the disk checks run; play states are left as they
               // were.
               int count = activity.playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String fromUri = item.uri;
                  if (activity.audioCacheService.hasEntry(fromUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                     if (cacheItem.downloaded) {
                        if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                           activity.audioCacheService.setItemDownloaded(fromUri, false);
                           itemsChanged = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.audioCacheService.setItemDownloaded(fromUri, true);
                        }
                        else {
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                        }
                        itemsChanged = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         return new Boolean(itemsChanged);
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean itemsChanged = (Boolean) result;
         if (isCancelled()) {
            return;
         }

         // Any change triggers one full notifyDataSetChanged rather than per-row updates.
         if (itemsChanged) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         cachingEnabled();
      }
   }

   /**
    * Turns AudioService's local broadcasts into control changes. Every broadcast is ignored unless
    * the service is playing this screen's playlist, so another playlist's progress does not reach
    * these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action)) {

            String playerState = intent.getStringExtra("com.PelriTix.extra.STATE");
            int playerType     = intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);

            // valueOf throws for a null or unknown name, so the STATE extra must hold a
            // PlaybackState constant name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
            switch (state) {
               // Preparing shows pause before audio starts and zeroes the progress while the track
               // loads.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Stopped: {
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // The title is blanked unless it already reads no_track; a null statusText
                  // leaves it as it is.
                  if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                     setTrackTitle("");
                  }
                  break;
               }
               // Playing restarts the progress loop through refreshPlaybackUi and ends any pause
               // blinking.
               case Playing: {
                  seekingEnabled();
                  showsElapsedTime();
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               case Paused: {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               default: {
                  // do nothing
                  break;
               }
            }
            // The list is redrawn after every state change, whatever the state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action)) {
            // Position broadcasts update the bar and label directly, apart from the once-a-second
            // updater.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(formatTime(seekPosition));
            }
            else {
               showsElapsedTime();
               int seekPosition = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
               setCurrentTimeText(formatTime(seekPosition));
            }
         }
         else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            showsNowPlayingText();
            String nowPlaying = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; non-empty text is replaced by an empty title while the
            // service is stopped, unless the current title is null or already no_track.
            if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
               nowPlaying = getString(R.string.no_track);
            }
            else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
               if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                  nowPlaying = "";
               }
            }
            setTrackTitle(nowPlaying);
         }
         else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.PelriTix.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title; a broadcast without one changes nothing.
            String errorMessage = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

    public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.PelriTix.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.PelriTix.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }



   /**
    * Reacts to the playlist manager: a loaded or expanded playlist becomes the current one with
    * repeat and shuffle applied, is synced with the service and shown; a failed load starts
    * expansion from resources; an expansion error hides the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // autoPlay is decided before the playlist field is replaced: the service gets the new
            // playlist when it has none or already holds this screen's playlist.
            boolean autoPlay = ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // The manager passes the playlist through its static getter, not through the intent.
            Playlist audioListPlaylist = Radio249355_PlaylistManager.getCurrentPlaylist();
            if (audioListPlaylist != null) {
               playlist = audioListPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               // savePlaylist then has the manager write this playlist, with the modes just
               // applied, to the same JSON file.
               savePlaylist();

               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               seekingEnabled();
               showsElapsedTime();
               refreshPlaybackUi();

               if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  startBlinking();
               }
               cachingEnabled();
            }
         }
         else if ("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is rebuilt from the resource arrays by
            // expandPlaylist.
            expandPlaylist();
         }
         else if ("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as loading, except that no save is requested here, since expandPlaylist
            // already asked the manager to save after expanding, and the refresh progress is
            // hidden even when no playlist came back.
            boolean autoPlay = ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist audioListPlaylist = Radio249355_PlaylistManager.getCurrentPlaylist();
            if (audioListPlaylist != null) {
               playlist = audioListPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();

               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               cachingEnabled();
            }
            hideRefreshProgress();
         }
         else if ("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.PelriTix.Radio249355.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
               // effect, ending the refresh progress.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_EXPANDING: {
                     hideRefreshProgress();
                     break;
                  }
                  default: {
                     // do nothing
                  }
               }
            }
         }
      }
   }


    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio249355_activity_title);
   }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

	  /**
	   * A swatch of -1 keeps the control bar's colour; any other swatch paints it, and the text
	   * colour is applied in both cases.
	   */
	  @Override
	  protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(toolbarTextColor);
   }

	 /**
	  * Negative indexes are ignored; any other row starts playing at that index.
	  */
	 @Override
	 public final void onItemClick(int selectedIndex) {
 if (selectedIndex < 0) {
      return;
   }


   playTrack(selectedIndex);

   String eventName    = Radio249355.getEventName();
   String eventLabel = getActivityTitleForAnalytics();
}

	   /**
	    * Each item's id is the row index, which onContextItemSelected reads back as selectedIndex,
	    * and its group selects the action. An invalid index adds nothing, and a null item gets the
	    * generic header and no track info entry.
	    */
	   @Override
	   public final void onCreateTrackMenu(ContextMenu menu, int selectedIndex) {
      if ((playlist != null) && playlist.isValidIndex(selectedIndex)) {
         AudioItem item = playlist.getItem(selectedIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtones can't be set on a device with no phone hardware (e.g. a Wifi-only device)
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(GROUP_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   // переопределение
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
   // вывод кнопки вверх
    @Override
    public String[] getParentClassNamesArray() {
   return getResources().getStringArray(R.array.activity_000_classes);
   }


    @Override
    protected boolean isParentReachable() {
     	  return sharedHelper.isReachable(this, "material");
   }

       /**
        * Dispatches on the item's group with its id as the track index; an id of -1 or an unknown
        * group goes to the base class. The other branches return true even when a guard skipped
        * the action.
        */
       @Override
       public boolean onContextItemSelected(MenuItem item) {
      int selectedIndex = item.getItemId();
      if (selectedIndex == -1) {
         return super.onContextItemSelected(item);
      }

      Intent intent = null;
      int groupId = item.getGroupId();
      String text = "";

      switch (groupId) {
         // Track info only records the item and shows the progress dialog; onPrepareDialog for
         // that dialog starts the real fetch.
         case GROUP_TRACK_INFO: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  gettingTrackInfoItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         }
         case GROUP_PLAY_TRACK:
         case GROUP_PLAY_TRACK_MODELESS: {
            playTrack(selectedIndex);

            String eventName    = Radio249355.getEventName();
            String eventLabel = getActivityTitleForAnalytics();
            break;
         }
         case GROUP_PAUSE: {
            // Pause and stop act only when the chosen row is the service's current track in this
            // playlist; otherwise nothing is sent.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);

               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case GROUP_STOP: {
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);

               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case GROUP_START_OVER: {
            if ((audioService != null) && (playlist != null)) {
               boolean handled = false;
               // For the current track start-over rewinds the player and zeroes the cached
               // progress; for any other row only the cached progress is zeroed, which needs a
               // bound cache service. The list redraws only if one of these ran.
               boolean canStartOver = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex));
               if (canStartOver) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  audioService.resetPosition();
                  if (audioCacheService != null) {
                     audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
                  }

                  handled = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
                  handled = true;
               }
               if (handled) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Sound actions first make sure of the write-settings grant, then of storage permission,
         // carrying the selected index as the second argument.
         case GROUP_RINGTONE: {
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestRingtonePermission(GROUP_RINGTONE, selectedIndex);
               }
               else {
                  requestWriteSettingsPermission(GROUP_RINGTONE, selectedIndex);
               }
            }
            break;
         }
         case GROUP_NOTIFICATION_SOUND: {
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestRingtonePermission(GROUP_NOTIFICATION_SOUND, selectedIndex);
               }
               else {
                  requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, selectedIndex);
               }
            }
            break;
         }
         case GROUP_ALARM_SOUND: {
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestRingtonePermission(GROUP_ALARM_SOUND, selectedIndex);
               }
               else {
                  requestWriteSettingsPermission(GROUP_ALARM_SOUND, selectedIndex);
               }
            }
            break;
         }
         // Share text comes from getNowPlayingText, with the app name as fallback; a missing
         // playlist or item shows an error toast and shares nothing.
         case GROUP_SHARE: {
            if (shareEnabled) {
               AudioItem audioItem = null;
               if (playlist != null) {
                  audioItem = playlist.getItem(selectedIndex);
                  if (audioItem != null) {
                     text = getNowPlayingText(audioItem);
                     if (text.length() == 0) {
                        String currentTitle = AppUtils.getAppName(this, appNameResId);
                        text = getString(R.string.listening_to, currentTitle);
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (audioItem != null) {
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                  startActivity(intent);
               }
            }
            break;
         }
         // Builds a PLAY intent for this track and playlist, wraps it and a playlist load intent
         // in PendingIntents, and hands them to the cache service so playback can start once the
         // download finishes.
         case GROUP_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // PendingIntents that differ only in extras are matched as one, so each is
                     // created with a request code from IdGenerator.next().
                     int requestId = IdGenerator.next();

                     Playlist targetPlaylist = playlist;
                     String targetTitle = audioItem.title;

                     Intent serviceIntent = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
                     serviceIntent.putExtra("com.PelriTix.extra.TRACK_INDEX", selectedIndex);
                     serviceIntent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
                     if (targetPlaylist != null) {
                        serviceIntent.putExtra("com.PelriTix.extra.PLAYLIST_ID", targetPlaylist.id);
                     }
                     serviceIntent.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249355_PlaylistManager.getActionPrefix());
                     if ((targetTitle != null) && !targetTitle.isEmpty()) {
                        serviceIntent.putExtra("com.PelriTix.extra.TITLE", targetTitle);
                     }

                     Intent loadIntent = Radio249355_PlaylistManager.createLoadIntent(this, "Radio249355_playlist.json");

                     PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                     serviceIntent.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                     PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                     if (pendingIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and the
                        // play PendingIntent.
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                           intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.PelriTix.extra.AUTOPLAY", true);
                           intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }

                        String eventName = Radio249355.getEventName();
                        String eventLabel = getActivityTitleForAnalytics();
                     }
                     else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
               }
            }
            break;
         }
         // Plain download queues the item without autoplay; live streams and items that are not
         // downloadable fall through to break and still return true.
         case GROUP_DOWNLOAD: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                     }
                     else {
                        intent = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.PelriTix.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     return true;
                  }
               }
            }
            break;
         }
         // Cancelling needs a bound cache service; unlike download and delete there is no intent
         // route here.
         case GROUP_CANCEL_DOWNLOAD: {
            if ((playlist != null) && (audioCacheService != null)) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;
         }
         case GROUP_DELETE_CACHE: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(selectedIndex);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.delete(audioItem.uri);
                     return true;
                  }
                  else {
                     intent = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.PelriTix.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                     return true;
                  }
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

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, restores the
     * track info and refresh state after rotation, reads the auto-play extras, and then gets a
     * playlist one of three ways: load the saved file when the resources are expandable, build it
     * directly from resources when not, or wait for the manager's broadcasts when a load is
     * already running.
     */
    @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio249355_activity_title);

      ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);

      if (playerControls != null) {
         playerControls.setLayoutResource(R.layout.radio_controls);
         // NO_ID leaves the inflated root with the id from its layout file instead of overriding
         // it.
         playerControls.setInflatedId(View.NO_ID);
         View controls = playerControls.inflate();
         if (controls == null) {
            playerControls.setVisibility(View.GONE);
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

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1) {
         appNameResId = AppUtils.getAppNameResId(this);
      }

      boolean playNow = false;

      // A visible details dialog or an interrupted fetch sets playNow, which switches the load
      // below from a one-day maximum age to 0.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml      = savedInstanceState.getString("LastBad7Html");
         playNow = showingTrackInfo;

		 gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfoItem != null) {
            playNow = true;
         }
		 trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY      = savedInstanceState.getInt("TrackInfoScrollY", 0);
		 statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

		 startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean startedFromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         startedFromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Auto-play is armed only on a fresh start not from the notification; a rotation or a
      // notification tap leaves playback alone.
      autoPlayPending = ((savedInstanceState == null) && !startedFromNotification);

      // While the manager is already loading no new request is made; the PLAYLIST_LOADED or
      // PLAYLIST_EXPANDED broadcast delivers the playlist, and the refresh progress shows if it is
      // expanding.
      if (!Radio249355_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                                         R.array.Radio249355_track_types,
                                         R.array.Radio249355_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            boolean checkDate = !showingTrackInfo &&
                                !playNow;
            // 86400000 ms is one day, passed as the maximum age of the saved file.
            loadPlaylist(checkDate ? 86400000L : 0L);
         }
         else {
            // A playlist that is not expandable is built at once from the resource arrays and
            // shown, with the saved shuffle mode and repeat off.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio249355/radio_playlist_596408_412595_249355";
            expander = expander.fromResources(this,
                                  R.array.Radio249355_track_files,
                                  R.array.Radio249355_track_titles,
                                  R.array.Radio249355_track_descriptions,
                                  R.array.Radio249355_track_types);
            expander.expandMode   = Playlist.ExpandMode.AUTOMATIC;

            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      }
      else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Radio249355_track_types,
                                            R.array.Radio249355_track_files);
            if (playlistExpandable) {
               needRefreshAction = true;
            }
         }

         if (Radio249355_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
	  AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Remember the current display rotation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

	  // -1 makes applyToolbarTheme take the primary colour from the toolbar theme.
	  applyToolbarTheme(-1);
   }

    @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

    /**
     * Binds to AudioService unless a bind is live or pending, registers the three local receivers,
     * and refreshes the controls from a service that is already connected. The receiver fields
     * double as registration flags, which onStop clears after unregistering.
     */
    @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.PelriTix.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)     // подключение broadcastReceiver
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
         }
      }


      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.PelriTix.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver,intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.PelriTix.Radio249355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.PelriTix.Radio249355.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver,intentFilter);
         }
      }

      refreshPlaybackUi();
   }

    /**
     * The list position is saved on every pause, so refreshList can restore the scroll later.
     */
    @Override
    protected void onPause() {
      super.onPause();
      savePlaylistPosition();
      retainingInstance = false;
   }

    @Override
    protected void onResume() {
      super.onResume();
   }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters every receiver and stops the blink and progress loops.
     * Clearing trackTitleView and seekBar makes the next refresh look the views up again.
     */
    @Override
   protected void onStop() {
      super.onStop();
        if (playlistExpandable &&
          !Radio249355_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding also covers a bind that was requested but has not connected, and both flags
      // reset so the next onStart binds again.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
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

      stopBlinking();
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressUpdater);
      }

      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

    /**
     * Cancels any running info fetch and drops the fetch item and the service reference before the
     * base class tears down.
     */
    @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfoItem = null;
	  audioService = null;
      super.onDestroy();
   }

   /**
    * After returning from the background an expandable playlist follows the manager's status:
    * EXPANDED runs expansion again, SAVED reloads the file with the one-day age limit.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.resume();

         PlaylistStatus playlistStatus = Radio249355_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);
   }
	//сохранение данных о current listeners и др.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Stores the keys onCreate reads back, so names must match on both sides. The scroll offset
      // is read from the live dialog only while it is showing; otherwise the key is left out and
      // onCreate's default of 0 applies.
      if (gettingTrackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
       savedInstanceState.putString("TrackInfoTitle",        trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum",        trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist",       trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear",         trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast",    trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription",  trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

    /**
     * Inflates the radio menu, keeps or removes the share and refresh items, and starts refresh
     * progress now if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

       if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }


	if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

	   return super.onCreateOptionsMenu(inflater, menu, false);
   }

    /**
     * Share and refresh are fully handled here. Shuffle items are applied yet still passed to the
     * base class, and repeat items are passed on only when no playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      int itemId = item.getItemId();
      switch (itemId) {
         case R.id.share: {
            String text = "";
            // Share prefers what the service is playing, then the playlist's current item, then
            // the app name; the playing item's uri is added only when it is shareable.
            if ((audioService != null) && audioService.hasCurrentTrack()) {
               String currentTitle  = audioService.getNowPlayingText();
               if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, currentTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.isShareable()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               text = getNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
               String currentTitle = AppUtils.getAppName(this, appNameResId);
               text = getString(R.string.listening_to, currentTitle);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
         }
         case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.refresh: {
            savePlaylistPosition();

            expandPlaylist();

            String eventName3 = Radio249355.getEventName();
            String eventLabel = getActivityTitleForAnalytics();
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         default: {
            handled = false;
            break;
         }
      }
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         else {
            return false;
         }
      }
      return true;
   }

   /**
    * Looks up and caches the time view on first use; without the view the text is dropped.
    */
   private void setCurrentTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * statusText is updated even when no view is found, so the text is still saved with the
    * instance state.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

    /**
     * Each managed dialog is created once and reused, with onPrepareDialog called before every
     * showing; removeDialog forces a fresh creation next time. trackInfoView keeps the inflated
     * details layout for onPrepareDialog and onSaveInstanceState.
     */
    @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                      .setTitle(R.string.audio_context_menu_track_info)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
								   showingTrackInfo = false;
                           }
                        }
                      )
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialog) {
                             showingTrackInfo = false;
                          }
                       }
                     )
                     .create();
         }
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            String gettingStr = getString(R.string.getting_track_info);
            progressDialog.setMessage(gettingStr);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and clears its state; after the task
            // has finished and been cleared, cancel does nothing more.
            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               }
            );
            return progressDialog;
         }
         default: {
            return super.onCreateDialog(id);
         }
      }
   }

    /**
     * For the details dialog it copies the trackInfo fields into the views, hiding any section
     * whose text is null or empty; for the progress dialog it starts the fetch that fits the
     * item's kind.
     */
    @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO: {
            if (showingTrackInfo && (trackInfoView != null)) {
               TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleTextView != null) {
                  // An empty or missing title shows track_has_no_title rather than a blank
                  // heading.
                  String trackTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                     trackInfoTitle : getString(R.string.track_has_no_title);
                  titleTextView.setText(trackTitle);
               }

               // Show/hide Artist
               View boxView        = trackInfoView.findViewById(R.id.artist_heading);
               View sepView        = trackInfoView.findViewById(R.id.artist_line);
               TextView textView   = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (boxView != null) {
                     boxView.setVisibility(View.VISIBLE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (boxView != null) {
                     boxView.setVisibility(View.GONE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show/hide Album
               boxView   = trackInfoView.findViewById(R.id.album_heading);
               sepView   = trackInfoView.findViewById(R.id.album_line);
               textView  = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (boxView != null) {
                     boxView.setVisibility(View.VISIBLE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (boxView != null) {
                     boxView.setVisibility(View.GONE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show/hide Year
               boxView      = trackInfoView.findViewById(R.id.year_heading);
               sepView      = trackInfoView.findViewById(R.id.year_line);
               textView     = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (boxView != null) {
                     boxView.setVisibility(View.VISIBLE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (boxView != null) {
                     boxView.setVisibility(View.GONE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show/hide Shoutcast
               boxView          = trackInfoView.findViewById(R.id.shoutcast_heading);
               sepView          = trackInfoView.findViewById(R.id.shoutcast_line);
               textView         = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (boxView != null) {
                     boxView.setVisibility(View.VISIBLE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (boxView != null) {
                     boxView.setVisibility(View.GONE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show/hide Description
               boxView          = trackInfoView.findViewById(R.id.description_heading);
               sepView          = trackInfoView.findViewById(R.id.description_line);
               textView         = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (boxView != null) {
                     boxView.setVisibility(View.VISIBLE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // The saved offset is applied in a post, after the description has been laid
                     // out; the scroll is restored only when a description is shown.
                     final ScrollView scrollView = (ScrollView ) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(
                               new Runnable() {
                                  public void run() {
                                     scrollView.scrollTo(0, trackInfoScrollY);
                                  }
                               }
                            );
                     }
                  }
               }
               else {
                  if (boxView != null) {
                     boxView.setVisibility(View.GONE);
                  }
                  if (sepView != null) {
                     sepView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem currentItem = gettingTrackInfoItem;
            if (currentItem != null) {
               // Live streams use StreamInfoTask2 with a Radio249355TrackListener for this item,
               // unless the uri equals lastBadHtml, in which case the details dialog opens at once
               // with empty stream info.
               if (currentItem.type.isLiveStream()) {
                  if (isNewBadHtml(currentItem.uri)) {
                     gettingTrackInfoItem = currentItem;
                     StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio249355TrackListener(this, currentItem));
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] {currentItem.uri});
                  }
                  else {
                     showTrackInfo(currentItem, StreamInfo.empty());
                  }
               }
               else {
                  gettingTrackInfoItem = currentItem;
                  TrackInfoCallback listener =
                     new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo info) {
                           // Null means no tags could be read. A tag the file lacks is null,
                           // and a missing title reads as "".
                           if (info == null) {
                              onCouldNotGetMetadata();
                              return;
                           }
                           onMetadataFetched(info.title != null ? info.title : "", info.artist, info.album, info.year);
                        }

                        // Puts the tag title under the item title after a blank line when it is
                        // non-empty, stores the tags for onPrepareDialog, and posts the swap from
                        // progress dialog to details dialog to the handler.
                        void onMetadataFetched(String title, String artist, String album, String year) {
                           clearTrackInfo(Radio249355.this);
                           String separator = System.getProperty("line.separator");
                           if (separator != null) {
                              String trackTitle =
                                 (title.length() > 0) ? (currentItem.title + separator + separator + title) : currentItem.title;

                              trackInfoTitle = trackTitle;
                              trackInfoShoutcast = "";
                              trackInfoArtist = artist;
                              trackInfoAlbum = album;
                              trackInfoYear = year;
                              trackInfoDescription = currentItem.description;
                              refreshTrackInfoViews(Radio249355.this);
                              showingTrackInfo = true;
                              if (handler != null) {
                                 handler.post(new Runnable() {
                                    public void run() {
                                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                                       showDialog(DIALOG_TRACK_INFO);
                                    }
                                 });
                              }
                           }
                        }

                        // On failure the progress dialog is removed and a long toast names the
                        // item.
                        void onCouldNotGetMetadata() {
                           clearTrackInfo(Radio249355.this);
                           if (handler != null) {
                              handler.post(new Runnable() {
                                 public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (currentItem != null) {
                                       String message = getString(R.string.could_not_get_track_info, currentItem.title);
                                       Toast.makeText(Radio249355.this, message, Toast.LENGTH_LONG).show();
                                    }
                                 }
                              });
                           }
                        }
                     };
                  // Asset items are opened through an AssetFileDescriptor, prefixed by the
                  // playlist folder when one is set; folder radio and uri a.mp3 give radio/a.mp3.
                  if (currentItem.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                     trackInfoTask = assetInfoTask;
                     try {
                        String fullPath = currentItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                           fullPath = folder + "/" + fullPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                     }
                     catch (IOException ioe) {
                        // An asset that cannot be opened is treated like a failed read: fetch
                        // state cleared, progress dialog removed, toast shown.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 if (currentItem != null) {
                                    String message = getString(R.string.could_not_get_track_info, currentItem.title);
                                    Toast.makeText(Radio249355.this, message, Toast.LENGTH_LONG).show();
                                 }
                              }
                           });
                        }
                     }
                  }
                  else {
                     // Any other item is fetched by uri with StreamInfoTask, reporting to the same
                     // listener.
                     StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[] {currentItem.uri});
                  }
               }
            }
            else {
               // With no item there is nothing to fetch; the progress dialog closes with the
               // no_current_track toast.
               if (handler != null) {
                  handler.post(new Runnable() {
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String message = getString(R.string.no_current_track);
                        Toast.makeText(Radio249355.this, message, Toast.LENGTH_LONG).show();
                     }
                  });
               }
            }
            break;
         }
      }
   }

	  /**
	   * Asks the manager to load the saved JSON playlist with the given maximum age; the receiver
	   * handles the resulting PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	   */
	  private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.PelriTix.Radio249355.PlaylistManager.action.LOAD", null, this, Radio249355_PlaylistManager.class);
      intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249355_playlist.json");
      intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

	  /**
	   * The playlist reaches the manager through its static setter before the SAVE intent starts,
	   * not as an extra.
	   */
	  private void savePlaylist() {
      Intent intent = new Intent("com.PelriTix.Radio249355.PlaylistManager.action.SAVE", null, this, Radio249355_PlaylistManager.class);
      intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249355_playlist.json");
      Radio249355_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

    /**
     * Stages a playlist built from an expander with this screen's path and modes, then sends the
     * four resource array ids with SAVE_AFTER_EXPANDING set, so the result is saved to the same
     * JSON file.
     */
    private void expandPlaylist() {
      Intent intent = new Intent("com.PelriTix.Radio249355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249355_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio249355/radio_playlist_596408_412595_249355";
      expander.expandMode   = Playlist.ExpandMode.AUTOMATIC;

      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio249355_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249355_track_files);
      intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249355_track_titles);
      intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249355_track_descriptions);
      intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249355_track_types);
      intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249355_playlist.json");
      intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Progress shows now, or once onCreateOptionsMenu runs if the menu does not exist yet.
      showRefreshProgress();
   }

   /**
    * Acts only when the service plays this playlist: sets the title if no title view is cached,
    * shows the position or 0:00, restarts the updater while playing, and matches the play and
    * pause buttons.
    */
   private void refreshPlaybackUi() {
      if ((audioService != null) && isPlayingThisPlaylist()) {
         if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

            if (audioService.isPlaying()) {
               if (currentTimeView != null) {
                  // Removing before posting keeps a single updater loop when this is called
                  // repeatedly.
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
         else {
            setCurrentTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * With -1 the colour is the toolbar theme's primary colour, and stays at its earlier value if
    * the theme attribute is unset; any other value is used directly. Play, pause, stop and both
    * text views are tinted with it, and controlsTextColor is derived from the theme as well.
    */
   private void applyToolbarTheme(int defaultToolbarColor) {

      if (defaultToolbarColor == -1) {
         int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (style != 0) {
            defaultToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
            toolbarTextColor = defaultToolbarColor;
         }
      }
      else {
         toolbarTextColor = defaultToolbarColor;
      }

      controlsTextColor = toolbarTextColor;
      int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (style != 0) {
         controlsTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style), toolbarTextColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(toolbarTextColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(toolbarTextColor);
      }

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
   }

    /**
     * With the menu item present its action view expands at once; otherwise startProgressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
      boolean startFirst = true;
      if (refreshMenuItem != null) {
         startFirst = false;
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      }

      startProgressWhenReady = startFirst;
   }

    private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }


       @Override
   protected void onUserLeaveHint() {
   }
    /**
     * Back from the write-settings screen: with the grant, a pending request continues to the
     * storage permission step; without it the request is dropped. Every request code is also
     * passed to the base class.
     */
    @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: {
            if (canWriteSettings()) {
               if ((pendingPermissionRequest != -1) &&
                   (pendingRingtoneType != -1)) {
                  requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
               }
            }
            else {
               pendingPermissionRequest = -1;
               pendingRingtoneType = -1;
            }
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

    /**
     * For the three sound groups a granted first result calls setAsRingtone with the pending index
     * and the group's type; a denial does nothing more. The pending fields are cleared after every
     * result, including those for other request codes.
     */
    @SuppressWarnings({"MissingPermission"})
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case GROUP_RINGTONE: {

            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case GROUP_NOTIFICATION_SOUND: {

            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case GROUP_ALARM_SOUND: {

            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
   }

    /**
     * Handles the control bar: play sends the current index to the service, pause and stop send
     * their actions, prev and next go to the service when it plays this playlist, and the two
     * indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
      if (v == null) {
         return;
      }
      int id = v.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist index 0 is sent; a current index of -1 is sent as it is.
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", index);
            intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
            startService(intent);

            String eventName = Radio249355.getEventName();
            String eventLabel = getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         // When this playlist is not playing, prev and next only move its index and redraw the
         // list, without starting playback.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         Playlist.ShuffleMode playlistMode = getPlaylistMode();
         // Toggles between SEQUENTIAL and SHUFFLE starting from the saved or current mode, and
         // toasts the new state.
         if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
         // from OFF.
         Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeatMode) {
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
            default: {
               // Do nothing
               break;
            }
         }
      }
   }
}
