/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast to empty strings.
 */
package com.PelriTix;

final class Radio249329NoInfoRunnable implements Runnable {
	final Radio249329 activity;
	final AudioItem item;

	Radio249329NoInfoRunnable(Radio249329 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}
		
	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio249329.resetTrackInfo(activity);
		// prepareTrackInfoDialog runs here before the fields are filled and before
		// showingTrackInfo is set, unlike in the TrackInfo callback.
		Radio249329.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio249329.applyTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
