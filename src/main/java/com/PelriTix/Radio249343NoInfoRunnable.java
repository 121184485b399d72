/*
 * Used when an AudioItem's track info is unavailable. It resets and prepares the outer's track
 * info state through Radio249343's static helpers, sets only the title and description from the
 * item with the other fields blank, refreshes the views and shows dialog 2.
 */
package com.PelriTix;

final class Radio249343NoInfoRunnable implements Runnable {
	final Radio249343 outer;
	final AudioItem item;
	
	Radio249343NoInfoRunnable(Radio249343 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio249343.resetTrackInfo(this.outer);
		Radio249343.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio249343.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
