package com.PelriTix;

/**
 * Shows the track info dialog without extra track details
 */
final class Radio249330NoInfoRunnable implements Runnable {
	
	final Radio249330 radio;
	final AudioItem item;

	Radio249330NoInfoRunnable(Radio249330 radio, AudioItem item2) {
		this.radio = radio;
		this.item = item2;
	}

	@Override
	public final void run() {
		// dialog 3: loading track info
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Unlike the TrackInfo callback, the menu here is refreshed before showingTrackInfo is
		// set.
		radio.refreshTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// dialog 2: track info
		radio.showDialog(2);
	}
}
