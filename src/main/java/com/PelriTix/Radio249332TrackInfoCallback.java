/*
 * Fills Radio249332's track-info fields for one AudioItem from a TrackInfo result, removes dialog
 * 3 and shows dialog 2.
 */
package com.PelriTix;

/** Anonymous inner-class callback that shows the retrieved track info. */
final class Radio249332TrackInfoCallback implements TrackInfoCallback {
  Radio249332TrackInfoCallback(Radio249332 radio, AudioItem audioItem) { this.radio = radio; this.item = audioItem; }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	radio.removeDialog(3);

	radio.clearTrackInfo();
	radio.trackInfoTitle = item.title;

	// Without track info, artist, album and year stay empty
	if (trackInfo != null) {
	  radio.trackInfoArtist = trackInfo.artist;
	  radio.trackInfoAlbum = trackInfo.album;
	  radio.trackInfoYear = trackInfo.year;
	} else {
	  radio.trackInfoArtist = "";
	  radio.trackInfoAlbum = "";
	  radio.trackInfoYear = "";
	}
	// Shoutcast is blanked on both branches, and title and description come from the item, never
	// from the TrackInfo.
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.updateTrackInfoViews();

	radio.showingTrackInfo = true;
	// resetProgress runs after showingTrackInfo is true and before dialog 2 is shown.
	radio.resetProgress();
	radio.showDialog(2);
  }

  private final Radio249332 radio;
  private final AudioItem item;
}
