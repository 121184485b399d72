package com.PelriTix;

/** Anonymous inner-class runnable for when track info could not be retrieved. */
final class Radio249332NoInfoRunnable implements Runnable {
  Radio249332NoInfoRunnable(Radio249332 radio, AudioItem audioItem) { this.radio = radio; this.item = audioItem; }

  @Override
  public final void run() {
	// This sets the same field values as the null-trackInfo case in Radio249332TrackInfoCallback, so both paths
	// show the same dialog content.
	radio.removeDialog(3);
	radio.clearTrackInfo();
	radio.resetProgress();

	// Show the track's title and description, leaving the other fields empty.
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.updateTrackInfoViews();

	radio.showingTrackInfo = true;
	radio.showDialog(2);
  }

  private final Radio249332 radio;
  private final AudioItem item;
}
