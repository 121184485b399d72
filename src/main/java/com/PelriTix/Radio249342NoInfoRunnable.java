/*
 * Shows dialog 2 for an AudioItem when no track info was obtained. After prepareTrackInfo and
 * onPlay, only the title and description come from the item, and every other trackInfo field is
 * blank.
 */
package com.PelriTix;

final class Radio249342NoInfoRunnable implements Runnable {
	final Radio249342 radio;
	final AudioItem item;

	Radio249342NoInfoRunnable(Radio249342 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		radio.prepareTrackInfo();

        radio.onPlay();
		radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoView();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
