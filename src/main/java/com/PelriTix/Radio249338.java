/*
 * Shows one fixed radio playlist as a list with play, pause, stop, previous and next controls, and
 * drives playback through a bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks Radio249338_PlaylistManager to load or expand it. The manager answers by
 * local broadcast, and PlaylistManagerReceiver then installs the result and hands it to the
 * service. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so service-driven UI updates arrive only between those two calls. The playlist
 * field, the service reference and the cached view fields are shared by all callbacks and are
 * checked for null before most uses.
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
 * The same instance serves as click listener for the transport buttons and as both adapter
 * listeners, which is why refreshPlaylistView passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Radio249338 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * i is a palette color, with -1 meaning none; when one is present it is kept in toolbarColor
	 * and painted on the controls bar. i2 always goes on to applyToolbarTheme, where -1 likewise
	 * means to fall back to the theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int i, int i2)
	{
		if (i != -1)
		{
			toolbarColor = i;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(i2);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249338_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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

	/**
	 * Registered in onStart for the two SetRingtoneService actions. Both branches are empty, so a
	 * finished or failed ringtone job leaves the screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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

	/**
	 * Applies AudioService broadcasts to the controls. Every action is ignored unless the service
	 * holds this screen's playlist, so playback of some other playlist leaves these controls
	 * untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Radio249338.this.isPlayingThisPlaylist())
			{
				if ("com.PelriTix.broadcast.STATE_CHANGED".equals(action))
				{
					String stateExtra = intent.getStringExtra("com.PelriTix.extra.STATE");
					intent.getIntExtra("com.PelriTix.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is absent or is not a PlaybackState name,
					// so every STATE_CHANGED sender has to include a valid one.
					switch (AudioService.PlaybackState.valueOf(stateExtra))
					{
						// Playing and Preparing stop the pause blink and force the time label
						// visible, because the blinker may have left it hidden halfway through a
						// toggle.
						case Playing:
							{
								Radio249338.this.refreshPlayerUi();
								Radio249338.this.updatePlayPauseButtons(true);
								if (!(Radio249338.this.blinker == null || Radio249338.this.currentTimeView == null))
								{
									Radio249338.this.blinker.stop();
									Radio249338.this.currentTimeView.setVisibility(View.VISIBLE);
								}
								break;
							}
						// Preparing shows the new now-playing text and rewinds the seek bar and
						// the label to 0:00 before any position broadcast arrives.
						case Preparing:
							{
								if (Radio249338.this.audioService != null)
								{
									Radio249338.this.setTrackTitle(Radio249338.this.audioService.getNowPlayingText());
								}
								Radio249338.this.updatePlayPauseButtons(true);
								if (!(Radio249338.this.blinker == null || Radio249338.this.currentTimeView == null))
								{
									Radio249338.this.blinker.stop();
									Radio249338.this.currentTimeView.setVisibility(View.VISIBLE);
								}
								if (Radio249338.this.seekBar != null)
								{
									Radio249338.this.seekBar.setProgress(0);
								}
								Radio249338.this.setCurrentTimeText("0:00");
								break;
							}
						// Paused only swaps the buttons and starts the blinker; the last position
						// stays on screen.
						case Paused:
							Radio249338.this.updatePlayPauseButtons(false);
							if (Radio249338.this.blinker != null)
							{
								Radio249338.this.blinker.start();
								break;
							}
							break;
						// The seek bar is looked up again here because onStop clears that field.
						// The title is blanked only when it shows something other than the
						// no_track string, so a no_track message survives the stop.
						case Stopped:
							if (Radio249338.this.seekBar == null)
							{
								Radio249338.this.seekBar = (SeekBar) Radio249338.this.findViewById(R.id.seekbar);
							}
							if (Radio249338.this.seekBar != null)
							{
								Radio249338.this.seekBar.setProgress(0);
							}
							Radio249338.this.setCurrentTimeText("0:00");
							Radio249338.this.updatePlayPauseButtons(false);
							if (!(Radio249338.this.blinker == null || Radio249338.this.currentTimeView == null))
							{
								Radio249338.this.blinker.stop();
								Radio249338.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Radio249338.this.statusText != null && !Radio249338.this.statusText.equals(Radio249338.this.getString(R.string.no_track)))
							{
								Radio249338.this.setTrackTitle("");
								break;
							}
							else
							{
								break;
							}
						default:
							break;
					}
					// Each state change redraws every row, whatever the state was.
					RecyclerView.Adapter adapter = Radio249338.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.PelriTix.broadcast.POSITION_CHANGED".equals(action))
				{
					// A missing position extra reads as 0, so the label shows
					// TimeFormatter.format(0). Without a seek bar only the label is updated.
					if (Radio249338.this.seekBar != null)
					{
						int intExtra2 = intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0);
						Radio249338.this.seekBar.setProgress(intExtra2);
						Radio249338.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
					}
					else
					{
						Radio249338.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.PelriTix.extra.SEEK_POSITION", 0)));
					}
				}
				else if ("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String stringExtra = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");

					// A missing or empty text becomes no_track. While the service is stopped and
					// the label already holds a real title, the new text is replaced by an empty
					// string, so a stopped player shows no title; if the label shows no_track the
					// text is taken as sent.
					if (stringExtra == null || stringExtra.length() == 0)
					{
						stringExtra = Radio249338.this.getString(R.string.no_track);
					}
					else if (Radio249338.this.audioService != null && Radio249338.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio249338.this.statusText != null && !Radio249338.this.statusText.equals(Radio249338.this.getString(R.string.no_track)))
					{
						stringExtra = "";
					}
					Radio249338.this.setTrackTitle(stringExtra);
				}
				else if ("com.PelriTix.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.PelriTix.broadcast.ERROR".equals(action))
				{
					// A broadcast error message takes the place of the track title; a missing
					// message changes nothing.
					String stringExtra2 = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
					if (stringExtra2 != null)
					{
						Radio249338.this.setTrackTitle(stringExtra2);
					}
				}
			}
		}
	}

	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests. The playlist itself is read from
	 * the manager's static current-playlist slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before this.playlist is replaced: the service is repointed only if it
				// has no playlist yet, or its playlist is the same one the screen showed before
				// this load.
				boolean z2 = Radio249338.this.audioService != null
						&& (Radio249338.this.audioService.getPlaylist() == null || Radio249338.this.audioService.getPlaylist().isSamePlaylist(Radio249338.this.playlist));
				// Each load resets repeat to OFF. Shuffle is read here through getShuffleMode,
				// which at this moment still sees the old playlist's mode, so the user's shuffle
				// choice carries over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio249338.this.getShuffleMode();
				Playlist currentPlaylist = Radio249338_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Radio249338.this.playlist = currentPlaylist;
					Radio249338.this.playlist.repeatMode = repeatMode;
					Radio249338.this.playlist.shuffleMode = shuffleMode;
					// The new list is synced to the service, shown, and then sent back to the
					// manager to be saved under the same file name with the modes just set.
					Radio249338.this.syncServicePlaylist(Radio249338.this.playlist);
					Radio249338.this.refreshPlaylistView();
					Radio249338.this.savePlaylist();
					// In that case the service is given the new instance directly, with playerType
					// 3, the value this screen sets on every hand-off.
					if (z2)
					{
						Radio249338.this.audioService.setPlaylist(Radio249338.this.playlist);
						Radio249338.this.audioService.playerType = 3;
					}
					Radio249338.this.refreshPlayerUi();
					// After refreshPlayerUi, a service paused on this playlist gets the blinking
					// time label back.
					if (Radio249338.this.audioService != null && Radio249338.this.isPlayingThisPlaylist() && Radio249338.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio249338.this.blinker != null)
					{
						Radio249338.this.blinker.start();
					}
				}
			}
			else if ("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the playlist is expanded from the resource
				// arrays instead; expandPlaylist also starts the refresh progress.
				Radio249338.this.expandPlaylist();
			}
			else if ("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-off as PLAYLIST_LOADED, without the save step, since the expand
				// request already asks the manager to save. Progress is stopped even when no
				// playlist came back.
				boolean z3 = Radio249338.this.audioService != null
						&& (Radio249338.this.audioService.getPlaylist() == null || Radio249338.this.audioService.getPlaylist().isSamePlaylist(Radio249338.this.playlist));
				Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode2 = Radio249338.this.getShuffleMode();
				Playlist currentPlaylist2 = Radio249338_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist2 != null)
				{
					Radio249338.this.playlist = currentPlaylist2;
					Radio249338.this.playlist.repeatMode = repeatMode2;
					Radio249338.this.playlist.shuffleMode = shuffleMode2;
					Radio249338.this.syncServicePlaylist(Radio249338.this.playlist);
					Radio249338.this.refreshPlaylistView();
					if (z3)
					{
						Radio249338.this.audioService.setPlaylist(Radio249338.this.playlist);
						Radio249338.this.audioService.playerType = 3;
					}
				}
				Radio249338.this.stopRefreshProgress();
			}
			else if ("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.PelriTix.Radio249338.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringExtra = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.STATUS");
				if (stringExtra != null)
				{
					// Only an expansion error ends the refresh progress; load and save errors
					// change nothing here. valueOf throws for a status string that is not a
					// PlaylistStatus name.
					switch (PlaylistStatus.valueOf(stringExtra))
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							Radio249338.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to a reloaded playlist, then hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens until the service is bound; with a null list the service is left as it
		// is.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist playlistFromService = this.audioService.getPlaylist();
			if (playlistFromService != null)
			{
				Playlist.prepare();
				// When the service's list does not match the screen's current one but is the same
				// playlist as the new one, the service's current track is found in the new list,
				// so the cursor carries over after a reload.
				if (!playlistFromService.matches(this.playlist))
				{
					if (!playlistFromService.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is used only if the item at that index is the item it is
					// actually on. Otherwise the item is searched in the new list, first as an
					// item and then by uri. Example: index 4 in the old list, but the playing item
					// sits at 2 in the new list, gives currentIndex 2.
					int currentIndex = playlistFromService.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(playlistFromService.getItem(currentIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// A result of -1 or one outside the list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Reached when the lists match or after re-indexing; a different playlist returned
				// earlier and is never handed to the service.
				newPlaylist.playbackState = this.audioService.getState();
			}
			// When the service had no playlist, the new one is handed over with no index or state
			// carried across.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	@Override
	protected Dialog onCreateDialog(int i)
	{
		// Dialog 2 is the track info box, inflated from audio_track_info and refilled in
		// onPrepareDialog each time it shows; dialog 3 is the indeterminate wait shown while a
		// track-info task runs.
		switch (i)
		{
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Closing by button or by cancel clears showingTrackInfo, so
						// onSaveInstanceState stops recording the box as open.
						Radio249338.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						Radio249338.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the wait cancels the fetch and drops its item, so the bundle
						// no longer marks a fetch as pending. removeDialog throws away the cached
						// dialog so the next request builds a new one.
						if (Radio249338.this.trackInfoTask != null)
						{
							Radio249338.this.trackInfoTask.cancel(true);
							Radio249338.this.trackInfoTask = null;
							Radio249338.this.trackInfoItem = null;
							Radio249338.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(i);
		}
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		// For dialog 2, each of title, artist, album, year, shoutcast text and description is
		// copied into the view. Every heading, divider and text trio whose value is null or empty
		// is hidden.
		if (i == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or missing title shows the track_has_no_title string instead of a
					// blank line.
					textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
				}
				View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
				View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Visibility 8 is View.GONE, which removes the row from layout so no gap is left;
				// 0 is View.VISIBLE and brings it back.
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)
				{
					if (findViewById != null)
					{
						findViewById.setVisibility(8);
					}
					if (findViewById2 != null)
					{
						findViewById2.setVisibility(8);
					}
					if (textView2 != null)
					{
						textView2.setVisibility(8);
					}
				}
				else
				{
					if (findViewById != null)
					{
						findViewById.setVisibility(0);
					}
					if (findViewById2 != null)
					{
						findViewById2.setVisibility(0);
					}
					if (textView2 != null)
					{
						textView2.setText(this.trackInfoArtist);
						textView2.setVisibility(0);
					}
				}
				View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
				TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)
				{
					if (findViewById3 != null)
					{
						findViewById3.setVisibility(8);
					}
					if (findViewById4 != null)
					{
						findViewById4.setVisibility(8);
					}
					if (textView3 != null)
					{
						textView3.setVisibility(8);
					}
				}
				else
				{
					if (findViewById3 != null)
					{
						findViewById3.setVisibility(0);
					}
					if (findViewById4 != null)
					{
						findViewById4.setVisibility(0);
					}
					if (textView3 != null)
					{
						textView3.setText(this.trackInfoAlbum);
						textView3.setVisibility(0);
					}
				}
				View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
				TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0)
				{
					if (findViewById5 != null)
					{
						findViewById5.setVisibility(8);
					}
					if (findViewById6 != null)
					{
						findViewById6.setVisibility(8);
					}
					if (textView4 != null)
					{
						textView4.setVisibility(8);
					}
				}
				else
				{
					if (findViewById5 != null)
					{
						findViewById5.setVisibility(0);
					}
					if (findViewById6 != null)
					{
						findViewById6.setVisibility(0);
					}
					if (textView4 != null)
					{
						textView4.setText(this.trackInfoYear);
						textView4.setVisibility(0);
					}
				}
				View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)
				{
					if (findViewById7 != null)
					{
						findViewById7.setVisibility(8);
					}
					if (findViewById8 != null)
					{
						findViewById8.setVisibility(8);
					}
					if (textView5 != null)
					{
						textView5.setVisibility(8);
					}
				}
				else
				{
					if (findViewById7 != null)
					{
						findViewById7.setVisibility(0);
					}
					if (findViewById8 != null)
					{
						findViewById8.setVisibility(0);
					}
					if (textView5 != null)
					{
						textView5.setText(this.trackInfoShoutcast);
						textView5.setVisibility(0);
					}
				}
				View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
				TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				// The description comes last because its empty branch returns early and its filled
				// branch also restores the saved scroll offset.
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0)
				{
					if (findViewById9 != null)
					{
						findViewById9.setVisibility(8);
					}
					if (findViewById10 != null)
					{
						findViewById10.setVisibility(8);
					}
					if (textView6 != null)
					{
						textView6.setVisibility(8);
						return;
					}
					return;
				}
				if (findViewById9 != null)
				{
					findViewById9.setVisibility(0);
				}
				if (findViewById10 != null)
				{
					findViewById10.setVisibility(0);
				}
				if (textView6 != null)
				{
					textView6.setText(this.trackInfoDescription);
					textView6.setVisibility(0);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out;
						// called at once, the scroll view would not yet have content tall enough
						// to reach trackInfoScrollY.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, Radio249338.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (i == 3)
		{
			// Dialog 3 starts the fetch for trackInfoItem. Live streams use StreamInfoTask2 unless
			// their uri equals lastBadHtml, in which case the box opens at once with empty stream
			// info. Other items use AssetInfoTask for bundled assets or StreamInfoTask for uris.
			if (this.trackInfoItem != null)
			{
				AudioItem audioItem = this.trackInfoItem;
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						this.trackInfoItem = audioItem;
						StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new Radio249338TrackListener(this, audioItem));
						// Keeping the running task in trackInfoTask lets the cancel listener and
						// onDestroy stop it.
						this.trackInfoTask = streamInfoTask2;
						streamInfoTask2.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else
				{
					this.trackInfoItem = audioItem;
					TrackInfoCallback assetInfoCallback = new Radio249338TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
						this.trackInfoTask = assetInfoTask;
						try
						{
							String uri = audioItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Assets live under the playlist's folder when one is set.
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3", and
							// an empty folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetInfoTask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the fetch state is cleared and a
							// no-info runnable is posted to the UI handler instead of showing the
							// box.
							e.printStackTrace();
							clearTrackInfoDialog(this);
							if (this.uiHandler != null)
							{
								this.uiHandler.post(new Radio249338NoInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoCallback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				}
			}
			else if (this.uiHandler != null)
			{
				// A show request with no item posts an error runnable instead of starting a task.
				this.uiHandler.post(new Radio249338ErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Back from the stopped state: an expanded status triggers a new expand, a saved status
		// reloads the file with a max age of 86400000 ms, 24 hours; any other status does nothing.
		if (this.playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus readStatus = Radio249338_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (readStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bindService while the first is still pending; onStop
		// clears both flags.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			// The START action and player type 3 go in the binding intent; BIND_AUTO_CREATE
			// creates the service if it is not yet running.
			Intent intent = new Intent("com.PelriTix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created only when its field is null, so a start after onStop registers
		// again, while the fields prevent a second registration of a live receiver.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.PelriTix.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.PelriTix.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter2 = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.PelriTix.SetRingtoneService.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter3 = new IntentFilter("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.PelriTix.Radio249338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.PelriTix.Radio249338.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving is skipped while the manager is still saving or expanding.
		if (this.playlistExpandable && !Radio249338_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding clears both flags, so the next onStart binds again.
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped so that setTrackTitle, refreshPlayerUi
		// and the Stopped case look them up again. The blinker stops with the time label left
		// visible.
		this.trackTitleView = null;
		this.seekBar = null;
		if (!(this.blinker == null || this.currentTimeView == null))
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshProgress();
	}

	/**
	 * Walks the playlist off the UI thread, aligning each item's entry in AudioCacheService with
	 * the files on disk and the player's state. It returns true only if some entry changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio249338 activity;

		@Override
		protected final Boolean doInBackground(Void... voidArr)
		{
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if (playlist != null && this.activity.audioCacheService != null)
			{
				boolean isKeepCached = CachePreferences.isCacheEnabled();
				boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					boolean isSameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with an empty
					// item, so no row is treated as the one playing.
					AudioItem currentItem = isSameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String str2 = item.uri;
							boolean isSameAs2 = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasEntry(str2))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(str2);
								// A downloaded entry keeps its flag only while caching is on and
								// its file still exists; otherwise the flag is cleared.
								if (cacheItem.downloaded)
								{
									if (!(isKeepCached && Radio249338.isFileCached(this.activity, cacheItem.fileName)))
									{
										this.activity.audioCacheService.setItemDownloaded(str2, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isKeepCached && Radio249338.isFileCached(this.activity, cacheItem.fileName))
									{
										this.activity.audioCacheService.setItemDownloaded(str2, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live are queued with the cache service. Entries marked
								// PLAYING or STREAMING for a row other than the service's current
								// track are set to STOPPED.
								if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSameAs || !isSameAs2))
								{
									this.activity.audioCacheService.setItemStatus(str2, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row the service is on gets STREAMING or PLAYING while it plays
							// and PAUSED while it is paused; a stopped player leaves the entry
							// alone.
							if (isSameAs && isSameAs2)
							{
								if (this.activity.audioService.isPlaying())
								{
									this.activity.audioCacheService.setItemStatus(str2, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.setItemStatus(str2, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound only the disk checks run. The continue statements skip
					// rows that need no update, so changed stays false for them.
					int size2 = this.activity.playlist.size();
					changed = false;
					for (int i3 = 0; i3 < size2 && !isCancelled(); i3++)
					{
						AudioItem item2 = this.activity.playlist.getItem(i3);
						if (item2 != null)
						{
							String str3 = item2.uri;
							if (this.activity.audioCacheService.hasEntry(str3))
							{
								CacheItem item3 = this.activity.audioCacheService.getItem(str3);
								if (item3.downloaded)
								{
									if (isKeepCached && Radio249338.isFileCached(this.activity, item3.fileName))
									{
										continue;
									}
									this.activity.audioCacheService.setItemDownloaded(str3, false);
								}
								else
								{
									if (item3.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isKeepCached && Radio249338.isFileCached(this.activity, item3.fileName))
									{
										this.activity.audioCacheService.setItemDownloaded(str3, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(str3, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean bool)
		{
			// The list is redrawn only if the task was not cancelled, something changed and the
			// recycler still exists.
			if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// List position, playback state and current index are written on every pause, so they are
		// stored before onStop or a process kill.
		savePlaybackState();
		// Clears the flag set in onRetainCustomNonConfigurationInstance.
		this.retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int i, int i2, Intent intent)
	{
		// Request code 50 is the return from the system write-settings screen that
		// requestWriteSettingsPermission opens.
		if (i != 50)
		{
			super.onActivityResult(i, i2, intent);
			return;
		}
		// With the setting granted, a pending request continues to the storage-permission step;
		// when it was refused, the pending request is dropped.
		if (canWriteSettings())
		{
			if (!(this.pendingRequestCode == -1 || this.pendingRequestArg == -1))
			{
				requestSoundPermissionAndSet(this.pendingRequestCode, this.pendingRequestArg);
			}
		}
		else
		{
			this.pendingRequestCode = -1;
			this.pendingRequestArg = -1;
		}
		super.onActivityResult(i, i2, intent);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Saves the info box contents, any fetch in progress and the refresh flags so onCreate can
		// rebuild them.
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live box only while it is showing; otherwise no
		// TrackInfoScrollY is written and a restore reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (findViewById != null)
			{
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
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.refreshPending);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is shown always as an action with the share icon, or removed when
		// shareVisible is false.
		if (this.shareVisible)
		{
			MenuItem findItem = menu.findItem(R.id.share);
			if (findItem != null)
			{
				findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (findItem != null)
				{
					findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					findItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when refreshPending is set. Its reference is kept in
		// shareMenuItem, which startRefreshProgress and stopRefreshProgress expand and collapse; a
		// refresh that began before the menu existed starts its progress here.
		if (this.refreshPending)
		{
			this.shareMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			this.shareMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// z records whether the item was handled; anything not handled goes to the base class. The
		// two shuffle items set the mode but leave z false, so the base class sees them as well.
		boolean z;
		String string;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				z = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position first, then expands the playlist again from the
				// resources.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				z = true;
				break;
			// Repeat items do nothing without a playlist and fall through to the base class.
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					z = true;
				}
				else
				{
					z = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					z = true;
				}
				else
				{
					z = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					z = true;
				}
				else
				{
					z = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				z = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				z = false;
				break;
			case R.id.share:
				z = true;
				string = "";
				// Share text is listening_to with the service's now-playing text, followed by the
				// uri when the item is shareable. Example: text "News" and uri u give
				// listening_to("News") + " " + u. A no_track text is left out.
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						string = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (string.length() > 0)
						{
							string = string + " ";
						}
						string = string + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					string = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				// With nothing to describe, the text falls back to listening_to with the app name.
				String string2 = string.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : string;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, string2);
				startActivity(intent);
				break;
			case R.id.stop:
				if (this.audioService != null)
				{
					// The stop request uses the action name the service reports, sent as a start
					// command to the service's own class.
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				z = true;
				break;
			default:
				z = false;
				break;
		}
		return z ? true : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Formats a title followed by whichever of artist, album and year are not empty, in
	 * parentheses and separated by commas, then adds the uri for shareable items. Example: title
	 * T, artist A, year Y gives "T (A, Y)"; title T with only album B gives "T (B)"; with no title
	 * only the uri is used. The result always goes through listening_to, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		boolean z;
		boolean z2;
		boolean z3;
		String str2 = "";
		if (audioItem != null)
		{
			String str6 = audioItem.title;
			if (str6 != null && str6.length() > 0)
			{
				String str3 = audioItem.artist;
				String str4 = audioItem.album;
				String str5 = audioItem.year;
				if (str3 == null || str3.length() <= 0)
				{
					z = false;
				}
				else
				{
					z = true;
				}
				if (str4 == null || str4.length() <= 0)
				{
					z2 = false;
				}
				else
				{
					z2 = true;
				}
				if (str5 == null || str5.length() <= 0)
				{
					z3 = false;
				}
				else
				{
					z3 = true;
				}
				if (z || z2 || z3)
				{
					String str = str6 + " (";
					if (z)
					{
						str = str + str3;
						if (z2)
						{
							str = str + ", " + str4;
						}
						if (z3)
						{
							str = str + ", " + str5;
						}
					}
					else if (z2)
					{
						str = str + str4;
						if (z3)
						{
							str = str + ", " + str5;
						}
					}
					else if (z3)
					{
						str = str + str5;
					}
					str6 = str + ")";
				}
				if (audioItem.isShareable())
				{
					// The title is not empty on this path, so a single space always separates it
					// from the uri.
					str2 = (str6.length() > 0 ? str6 + " " : str6) + audioItem.uri;
				}
				else
				{
					str2 = str6;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					str2 = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, str2);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;
		// Item ids carry the playlist index of the row that was long-pressed and group ids pick
		// the action, as set up in onCreateTrackMenu.
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 keeps the item and opens wait dialog 3; onPrepareDialog then starts the info
		// fetch.
		if (groupId == 6)
		{
			if (this.playlist != null)
			{
				AudioItem infoItem = this.playlist.getItem(itemId);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					this.trackInfoItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Groups 1 to 3 make the track the ringtone, notification or alarm sound. Each is
			// ignored while its allow flag is off; otherwise the system write-settings grant comes
			// first, then storage permission, then setItemAsSound. The group number doubles as the
			// pending request code.
			case 1:
				if (!this.ringtoneAllowed)
				{
					return true;
				}
				if (canWriteSettings())
				{
					requestSoundPermissionAndSet(1, itemId);
					return true;
				}
				requestWriteSettingsPermission(1, itemId);
				return true;
			case 2:
				if (!this.notificationAllowed)
				{
					return true;
				}
				if (canWriteSettings())
				{
					requestSoundPermissionAndSet(2, itemId);
					return true;
				}
				requestWriteSettingsPermission(2, itemId);
				return true;
			case 3:
				if (!this.alarmAllowed)
				{
					return true;
				}
				if (canWriteSettings())
				{
					requestSoundPermissionAndSet(3, itemId);
					return true;
				}
				requestWriteSettingsPermission(3, itemId);
				return true;
			// Share for one row uses buildNowPlayingText; with a missing row or playlist a toast
			// explains, and no chooser opens.
			case 4:
				if (!this.shareAllowed)
				{
					return true;
				}
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(itemId);
					if (item2 != null)
					{
						String buildNowPlayingText = buildNowPlayingText(item2);
						if (buildNowPlayingText.length() == 0)
						{
							buildNowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						intent = null;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					intent = null;
				}
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
				return true;
			// Downloads a non-live, downloadable item and plays it once ready. The PLAY intent for
			// this index is wrapped in a PendingIntent with a fresh IdGenerator request code, so
			// an earlier PendingIntent with the same intent is not reused. A second PendingIntent
			// carries a LOAD request for the saved JSON.
			case 11:
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int nextId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String string = item.title;
						Intent intent2 = new Intent("com.PelriTix.audio.action.PLAY", null, this, AudioService.class);
						intent2.putExtra("com.PelriTix.extra.TRACK_INDEX", itemId);
						intent2.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							intent2.putExtra("com.PelriTix.extra.PLAYLIST_ID", playlist.id);
						}
						intent2.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249338_PlaylistManager.getActionPrefix());
						if (string != null && !string.isEmpty())
						{
							intent2.putExtra("com.PelriTix.extra.TITLE", string);
						}
						Intent createLoadIntent = Radio249338_PlaylistManager.createLoadIntent(this, "Radio249338_playlist.json");
						intent2.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, nextId, intent2, 0);
						if (service == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service unbound, the same download goes as a DOWNLOAD
						// intent with the autoplay flag and intent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(item.uri, false, true, service);
						}
						else
						{
							Intent intent5 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent5.putExtra("com.PelriTix.extra.FROM_URI", item.uri);
							intent5.putExtra("com.PelriTix.extra.AUTOPLAY", true);
							intent5.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", service);
							startService(intent5);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Queues the download without autoplay, either directly or through a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
				if (this.playlist != null)
				{
					AudioItem item6 = this.playlist.getItem(itemId);
					if (item6 != null && item6.isDownloadable() && !item6.type.isLiveStream())
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.queueDownload(item6.uri);
							return true;
						}
						Intent intent6 = new Intent("com.PelriTix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent6.putExtra("com.PelriTix.extra.FROM_URI", item6.uri);
						intent6.putExtra("com.PelriTix.extra.AUTOPLAY", false);
						startService(intent6);
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling a download needs the cache service bound; otherwise nothing happens.
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem item7 = this.playlist.getItem(itemId);
					if (item7 != null)
					{
						this.audioCacheService.cancelDownload(item7.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the service's current track in this
			// playlist; autostart is switched off before the command is sent.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				return true;
			// Resets a row's saved position. For the service's current track the player position
			// is reset as well; for any other row only the cache progress goes to 0, which needs
			// the cache service.
			case 18:
				if (this.audioService != null && this.playlist != null)
				{
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.resetPosition();
						if (this.audioCacheService != null)
						{
							this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the row's cached file, directly or through a DELETE intent when the cache
			// service is unbound.
			case 19:
				if (this.playlist != null)
				{
					AudioItem item5 = this.playlist.getItem(itemId);
					if (item5 != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.delete(item5.uri);
							return true;
						}
						Intent intent4 = new Intent("com.PelriTix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent4.putExtra("com.PelriTix.extra.FROM_URI", item5.uri);
						startService(intent4);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int i)
	{
		// The row index i is the item id of every entry, and the group id names the action read
		// back in onContextItemSelected. Invalid indexes get no menu.
		if (this.playlist != null && this.playlist.isValidIndex(i))
		{
			AudioItem item = this.playlist.getItem(i);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (this.ringtoneAllowed && hasTelephony())
			{
				contextMenu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed)
			{
				contextMenu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed)
			{
				contextMenu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed)
			{
				contextMenu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int i)
	{
		// Negative positions are ignored.
		if (i >= 0)
		{
			playTrackAt(i);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play always hands this screen's playlist to the service before sending its
				// current index, so it takes over from whatever the service played before. With no
				// playlist, index 0 is sent.
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.PelriTix.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on this playlist, previous and next go to the service.
				// Otherwise only the list cursor moves and the rows are redrawn, and nothing
				// plays.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and reports the new mode in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
				// is no playlist or no mode.
				Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * True for any non-null uri other than lastBadHtml, the single uri for which stream info is
	 * not fetched.
	 */
	private boolean isNewHtml(String str)
	{
		return str != null && !str.equals(this.lastBadHtml);
	}

	/**
	 * Called back by the fetch tasks, so the dialog work is posted to uiHandler. The fetch state
	 * is cleared first, so a recreation after this point does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		clearTrackInfoDialog(this);
		if (this.uiHandler != null)
		{
			this.uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio249338.this.removeDialog(3);
					String str;
					// Without stream info only the item title and description are shown. With it,
					// the song title goes under the item title after a blank line, and the
					// shoutcast text lists online status, listener counts and bitrate on separate
					// lines.
					if (streamInfo == null || streamInfo == StreamInfo.empty())
					{
						Radio249338.this.trackInfoTitle = audioItem.title;
						str = "";
					}
					else
					{
						String property = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0)
						{
							Radio249338.this.trackInfoTitle = audioItem.title + property + property + streamInfo.getSongTitle();
						}
						else
						{
							Radio249338.this.trackInfoTitle = audioItem.title;
						}
						str = streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						str = str + property + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + property + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					Radio249338.this.trackInfoShoutcast = str;
					// Artist, album and year are emptied so values left from an earlier item stay
					// hidden.
					Radio249338.this.trackInfoArtist = "";
					Radio249338.this.trackInfoAlbum = "";
					Radio249338.this.trackInfoYear = "";
					Radio249338.this.trackInfoDescription = audioItem.description;
					// The scroll offset is reset before showDialog(2) runs onPrepareDialog, so a
					// new box opens at the top.
					updateTrackInfoViews(Radio249338.this);
					Radio249338.this.showingTrackInfo = true;
					Radio249338.this.showDialog(2);
					Radio249338.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Clears the fetch fields, so a finished request is not saved as pending.
	 */
	static void clearTrackInfoDialog(Radio249338 radio)
	{
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	/**
	 * A newly filled track dialog starts scrolled to the top.
	 */
	static void updateTrackInfoViews(Radio249338 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Runs just before the track dialog is filled or shown. The screen's own display path has no
	 * step here: the fetch fields were already cleared by clearTrackInfoDialog.
	 */
	static void prepareTrackInfoDialog(Radio249338 radio)
	{
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running fetch and drops the service reference; the binding itself was
		// already released in onStop.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		if (this.blinker != null)
		{
			this.blinker.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sources in order: the screen's playlist, then the bound service, then the PLAYLIST_MODE
	 * preference, then SEQUENTIAL. Before either the playlist or the service exists, as in
	 * onCreate, only the preference applies.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null)
			{
				return this.audioService.getShuffleMode();
			}
			SharedPreferences audioPrefs = getAudioPrefs();
			String savedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
			// valueOf throws if the stored name is not a ShuffleMode constant.
			shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the screen's playlist and on the service's playlist, which may be separate
	 * objects, then stores it under PLAYLIST_MODE so getShuffleMode finds it on the next launch. A
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str)
	{
		Playlist playlist = null;
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
		}
		if (this.audioService != null)
		{
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (str != null && str.length() > 0)
		{
			showToast(str);
		}
	}

	/**
	 * Sets the mode on the service, the screen's playlist and the REPEAT_MODE preference. Loading
	 * or expanding the playlist later resets repeat to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String str)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (str != null && str.length() > 0)
		{
			showToast(str);
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		// Holds the shuffle and repeat modes, apart from getPreferences, which holds the list
		// position and playback state.
		return getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a playlist shell with path, modes and owner class and puts it in the manager's static
	 * slot, then asks the manager to fill it from the four resource arrays and save it as JSON.
	 * The reply is PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until one of them
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.PelriTix.Radio249338.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249338_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio249338/radio_playlist_596408_412595_249338";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio249338_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249338_track_files);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249338_track_titles);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249338_track_descriptions);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249338_track_types);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249338_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		// The adapter is created on first use; later calls swap in the new playlist. The list then
		// scrolls to the listIndex stored by savePlaybackState.
		if (this.recyclerView != null)
		{
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio249338));
			}
			else if (this.recyclerView.getAdapter() != null)
			{
				((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int firstVisiblePosition = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}
			// Once the service is bound, any pending autoplay runs: an explicit AutoPlayTrack
			// index first, otherwise track 0 for a fresh launch. Either starts only when the
			// service is stopped, or paused on another playlist, so current playback is not cut
			// off; both requests are cleared afterwards.
			if (!(this.playlist == null || this.audioService == null))
			{
				if (this.autoPlayTrack >= 0)
				{
					boolean z2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !z2))
					{
						playTrackAt(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				}
				else if (this.autoPlayPending)
				{
					boolean z = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !z))
					{
						playTrackAt(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	private void setTrackTitle(String str)
	{
		// statusText mirrors the label so it can be saved and compared with no_track even while
		// the view is gone.
		this.statusText = str;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(str);
		}
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
	 * toasts.
	 */
	private void showToast(String str)
	{
		if (str != null && str.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(str);
				this.toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean z)
	{
		// Pause shows only when the caller says playing and the service is on this playlist;
		// otherwise play shows. When both buttons exist, exactly one is visible.
		boolean z2 = z && isPlayingThisPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (z2)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (z2)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String str)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(str);
		}
	}

	/**
	 * Moves the playlist cursor, reads the row through the adapter and sends PLAY with the index.
	 * Clearing trackTitleView makes refreshPlayerUi fill the title again from the service.
	 */
	private void playTrackAt(int i)
	{
		AudioItem audioItem = null;
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(i);
		}
		if (this.recyclerView.getAdapter() != null)
		{
			audioItem = (AudioItem) ((PlaylistAdapter) this.recyclerView.getAdapter()).getItem(i);
		}
		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.PelriTix.extra.TRACK_INDEX", i);
			startService(intent);
			this.trackTitleView = null;
			// If the binding was dropped, the same intent is used to bind again, and
			// onServiceConnected then refreshes the controls; otherwise they refresh at once.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist; it says nothing about whether audio is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
	}

	private static String getEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249338_activity_title);
		// The music_controls stub is replaced by radio_controls. Inflated id -1 is View.NO_ID, so
		// the inflated layout keeps its own id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1)
		{
			this.appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info box was open or a fetch was in progress; the
		// LOAD request below then passes a max age of 0 instead of 86400000.
		if (bundle != null)
		{
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is armed only for a fresh launch that did not come from a
		// notification.
		this.autoPlayPending = bundle == null && !fromNotification;
		// When the manager is already loading or expanding, no new request is sent; progress shows
		// again if it is expanding, and the receiver takes the result when it arrives.
		if (Radio249338_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (bundle == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249338_track_types, R.array.Radio249338_track_files);
				this.refreshPending = this.playlistExpandable;
			}
			if (Radio249338_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		else
		{
			// Expandable playlists are loaded from the saved JSON; any other playlist is built
			// straight from the resource arrays and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249338_track_types, R.array.Radio249338_track_files);
			if (this.playlistExpandable)
			{
				this.refreshPending = true;
				loadPlaylist((!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio249338/radio_playlist_596408_412595_249338";
				Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio249338_track_files, R.array.Radio249338_track_titles, R.array.Radio249338_track_descriptions, R.array.Radio249338_track_types);
				withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.ownerClassName = getClass().getName();
				this.playlist = withResources.build();
				refreshPlaylistView();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.displayRotation = defaultDisplay.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * j is the max age in milliseconds sent with the request; the reply arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long j)
	{
		Intent intent = new Intent("com.PelriTix.Radio249338.PlaylistManager.action.LOAD", null, this, Radio249338_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249338_playlist.json");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
		startService(intent);
	}

	/**
	 * i is a playlist index and i2 a RingtoneManager type. It needs mounted external storage, a
	 * valid non-live item and, for a ringtone, a phone radio; the sound itself is set by
	 * SetRingtoneService. getSoundTypeName throws for any other type.
	 */
	private void setItemAsSound(int i, int i2)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			AudioItem audioItem = null;
			if (this.playlist != null)
			{
				if (this.playlist.isValidIndex(i))
				{
					audioItem = this.playlist.getItem(i);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(i2)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && i2 == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", i2);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(i2)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With the refresh item present, its action view is expanded now. Otherwise progressPending
	 * records the request, and onCreateOptionsMenu starts the progress once the item exists.
	 */
	private void startRefreshProgress()
	{
		boolean z = true;
		if (this.shareMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.shareMenuItem);
			z = false;
		}
		this.progressPending = z;
	}

	private void stopRefreshProgress()
	{
		if (this.shareMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.shareMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * Acts only when the service is on this playlist. The title is filled only when the cached
	 * title view is null, which playTrackAt and onStop arrange. Position -1 shows as 0:00.
	 */
	private void refreshPlayerUi()
	{
		if (this.audioService != null && isPlayingThisPlaylist())
		{
			if (this.audioService.hasCurrentTrack())
			{
				if (this.trackTitleView == null)
				{
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null)
				{
					// While playing, progressRunnable is scheduled 1000 ms out and then keeps
					// rescheduling itself.
					this.currentTimeView.postDelayed(this.progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void requestSoundPermissionAndSet(int i, final int i2)
	{
		// The request is recorded first so that the permission callbacks and onActivityResult can
		// resume it.
		this.pendingRequestCode = i;
		this.pendingRequestArg = i2;
		// 0 is PackageManager.PERMISSION_GRANTED. With storage access granted, the sound is set at
		// once and the pending fields are cleared.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
		{
			switch (i)
			{
				case 1:
					setItemAsSound(i2, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(i2, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(i2, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestArg = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							Radio249338.this.pendingRequestCode = -1;
							Radio249338.this.pendingRequestArg = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio249338.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio249338.this.pendingRequestCode);
							return;
						default:
							Radio249338.this.pendingRequestCode = -1;
							Radio249338.this.pendingRequestArg = -1;
							return;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					Radio249338.this.pendingRequestCode = -1;
					Radio249338.this.pendingRequestArg = -1;
				}
			});
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
		}
	}

	@Override
	public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr)
	{
		// Codes 1 to 3 map back to ringtone, notification and alarm, with the row index from
		// pendingRequestArg. The pending fields are reset whatever the outcome.
		switch (i)
		{
			case 1:
				if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			case 2:
				if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			case 3:
				if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			default:
				super.onRequestPermissionsResult(i, strArr, iArr);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
	}

	private String getSoundTypeName(int i)
	{
		switch (i)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + i);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value it receives.
	 */
	private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void savePlaylist()
	{
		// The playlist travels through the manager's static slot, not the intent, and is set
		// before the service is started.
		Intent intent = new Intent("com.PelriTix.Radio249338.PlaylistManager.action.SAVE", null, this, Radio249338_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", "Radio249338_playlist.json");
		Radio249338_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void savePlaybackState()
	{
		SharedPreferences preferences;
		if (this.layoutManager != null)
		{
			// -1 means no row is fully visible and is stored as 0. Nothing at all is saved while
			// the layout manager is null.
			int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (findFirstCompletelyVisibleItemPosition == -1)
			{
				findFirstCompletelyVisibleItemPosition = 0;
			}
			preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
					if (this.playlist != null)
					{
						// The playback state and current index are stored only when a playlist
						// exists; the list position is stored either way.
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (M) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int i, int i2)
	{
		this.pendingRequestCode = i;
		this.pendingRequestArg = i2;
		// OK opens the system write-settings screen for this package under request code 50, and
		// the answer comes back in onActivityResult. Cancel or dismissal drop the pending request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						Radio249338.this.pendingRequestCode = -1;
						Radio249338.this.pendingRequestArg = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.PelriTix"));
						Radio249338.this.startActivityForResult(intent, 50);
						return;
					default:
						Radio249338.this.pendingRequestCode = -1;
						Radio249338.this.pendingRequestArg = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				Radio249338.this.pendingRequestCode = -1;
				Radio249338.this.pendingRequestArg = -1;
			}
		});
	}

	private void applyToolbarTheme(int i)
	{
		int resolveThemeAttr;
		// i == -1 takes the primary color of the toolbar_theme context; any other value is used
		// directly. If the theme attribute is not found, controlColor keeps its earlier value.
		if (i == -1)
		{
			resolveThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resolveThemeAttr != 0)
			{
				this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveThemeAttr));
			}
		}
		else
		{
			this.controlColor = i;
		}
		// controlTintColor is derived as a text color against controlColor. The play, pause and
		// stop icons and both labels are drawn in controlColor.
		this.controlTintColor = this.controlColor;
		resolveThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resolveThemeAttr != 0)
		{
			this.controlTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeAttr), this.controlColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView2 = (ImageView) findViewById(R.id.pause);
		if (imageView2 != null)
		{
			imageView2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.controlColor);
		}
		TextView textView2 = (TextView) findViewById(R.id.time_current);
		if (textView2 != null)
		{
			textView2.setTextColor(this.controlColor);
		}
		ImageView imageView3 = (ImageView) findViewById(R.id.stop);
		if (imageView3 != null)
		{
			imageView3.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Phone type 0 is PHONE_TYPE_NONE, a device with no phone radio. A missing
		// TelephonyManager counts as having one.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isFileCached(Radio249338 activity, String str)
	{
		// A file counts as cached only with the cache service bound, a non-empty name and an
		// existing file at the path the service gives.
		return activity.audioCacheService != null && str != null && str.length() > 0 && new File(activity.audioCacheService.getFilePath(str)).exists();
	}

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private Radio249338.AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Radio249338.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Radio249338.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is pending; it is saved in the bundle, so onCreate treats
	 * the fetch as still pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The uri for which live stream info is skipped; it is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the refresh menu item, or null when the menu has none; the progress methods check it
	 * before expanding or collapsing.
	 */
	private MenuItem shareMenuItem;
	/**
	 * True when refresh progress was asked for before the menu item existed.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist is expandable, which keeps the refresh item in the menu.
	 */
	private boolean refreshPending;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingCacheOp;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int appNameResId;
	/**
	 * -1 in both fields means no request is pending; otherwise code 1 to 3 and the row index wait
	 * here across permission screens.
	 */
	private int pendingRequestCode;
	private int pendingRequestArg;
	private PlayerType streamMode;
	private Toast toast;
	private int controlColor;
	private int controlTintColor;
	/**
	 * serviceBound is set on connect; serviceBinding covers the gap between bindService and that
	 * callback.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareVisible;
	private boolean blinkState;
	private final Handler uiHandler;
	private int displayRotation;
	/**
	 * -1 means no explicit track to autoplay; onCreate reads it from the AutoPlayTrack extra.
	 */
	private int autoPlayTrack;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	private Runnable progressRunnable;

	/**
	 * Sets the defaults and builds the two service connections, the blinker and the progress
	 * runnable, once per instance.
	 */
	public Radio249338()
	{
		this.appNameResId = -1;
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
		this.streamMode = PlayerType.STREAM;
		this.toast = null;
		this.controlColor = -536870913;
		this.controlTintColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareVisible = true;
		this.blinkState = false;
		this.uiHandler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// On connect, the screen adopts the service's playlist object when it is the same
		// playlist, so both share one instance and its cursor. A service with no playlist or an
		// empty one gets this screen's.
		this.playerConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				Radio249338.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Radio249338.this.serviceBound = true;
				Radio249338.this.refreshPlayerUi();
				if (Radio249338.this.audioService != null && Radio249338.this.isPlayingThisPlaylist() && Radio249338.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio249338.this.blinker != null)
				{
					Radio249338.this.blinker.start();
				}
				if (Radio249338.this.playlist != null && Radio249338.this.audioService != null)
				{
					Playlist servicePlaylist = Radio249338.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (Radio249338.this.playlist.isSamePlaylist(servicePlaylist))
						{
							Radio249338.this.playlist = servicePlaylist;
							Radio249338.this.audioService.playerType = 3;
							Radio249338.this.audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Radio249338.this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						Radio249338.this.audioService.setPlaylist(Radio249338.this.playlist);
						Radio249338.this.audioService.playerType = 3;
						Radio249338.this.audioService.setAutoStart(false);
					}
					// As in refreshPlaylistView, autoplay starts only if the service is stopped, or
					// paused on another playlist. The return keeps track 0 from also playing after
					// an explicit track.
					boolean canAutoPlay = Radio249338.this.audioService.isStopped() || (Radio249338.this.audioService.isPaused() && !Radio249338.this.playlist.isSamePlaylist(Radio249338.this.audioService.getPlaylist()));
					// As in refreshPlaylistView, autoplay starts only when the service is stopped
					// or paused on another playlist. The return keeps track 0 from also playing
					// after an explicit track.
					if (Radio249338.this.autoPlayTrack >= 0)
					{
						if (canAutoPlay)
						{
							Radio249338.this.playTrackAt(Radio249338.this.autoPlayTrack);
						}
						Radio249338.this.autoPlayTrack = -1;
						Radio249338.this.autoPlayPending = false;
						return;
					}
					if (Radio249338.this.autoPlayPending)
					{
						if (canAutoPlay)
						{
							Radio249338.this.playTrackAt(0);
						}
						Radio249338.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// Only serviceBound is cleared; audioService keeps its last reference.
				Radio249338.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				Radio249338.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Radio249338.this.cacheBound = true;
				Radio249338.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Radio249338.this.audioCacheService.preloadFile("Radio249338_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				Radio249338.this.cacheBound = false;
				Radio249338.this.pendingCacheOp = null;
			}
		};
		// Toggles the current time label to make it blink while paused
		this.blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				// Switches between visible (0) and invisible (4) on each tick. INVISIBLE keeps the
				// label's space, so the row does not shift while it blinks.
				if (Radio249338.this.currentTimeView != null)
				{
					int i;
					if (Radio249338.this.blinkState)
					{
						i = 0;
					}
					else
					{
						i = 4;
					}
					Radio249338.this.currentTimeView.setVisibility(i);
					Radio249338.this.blinkState = !Radio249338.this.blinkState;
				}
			}
		});
		// Updates the seek bar and the label from the service position, then reposts itself every
		// 1000 ms while playing; once playback stops the chain ends. Without a seek bar it posts
		// on the time label instead.
		this.progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (Radio249338.this.audioService != null)
				{
					if (Radio249338.this.seekBar != null)
					{
						int position = Radio249338.this.audioService.getPosition();
						if (position != -1)
						{
							Radio249338.this.seekBar.setProgress(position);
							Radio249338.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							Radio249338.this.seekBar.setProgress(position);
							Radio249338.this.setCurrentTimeText("0:00");
						}
						if (Radio249338.this.audioService.isPlaying())
						{
							Radio249338.this.seekBar.postDelayed(Radio249338.this.progressRunnable, 1000);
						}
					}
					else
					{
						int position2 = Radio249338.this.audioService.getPosition();
						if (position2 != -1)
						{
							Radio249338.this.setCurrentTimeText(TimeFormatter.format(position2));
						}
						else
						{
							Radio249338.this.setCurrentTimeText("0:00");
						}
						if (Radio249338.this.audioService.isPlaying())
						{
							Radio249338.this.currentTimeView.postDelayed(Radio249338.this.progressRunnable, 1000);
						}
					}
				}
			}
		};
	}
}
