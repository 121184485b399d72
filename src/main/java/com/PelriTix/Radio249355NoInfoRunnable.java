/*
 * Runnable for an item with no tags. It closes dialog 3, calls clearTrackInfo and then
 * prepareTrackInfo, and sets the title and description from the item with the other fields empty.
 * It then calls refreshTrackInfoViews, marks showingTrackInfo and shows dialog 2.
 */
package com.PelriTix;

final class Radio249355NoInfoRunnable implements Runnable {
	final Radio249355 radio;
	final AudioItem item;
	Radio249355NoInfoRunnable(final Radio249355 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        this.radio.removeDialog(3);
        Radio249355.clearTrackInfo(this.radio);
        Radio249355.prepareTrackInfo(this.radio);
        // This local shadows the field but refers to the same object.
        Radio249355 radio = this.radio;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249355.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
	}
}
