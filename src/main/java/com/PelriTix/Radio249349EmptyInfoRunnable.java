/*
 * Fills the owner's track-info fields from the audio item alone, blanking artist, album, year and
 * shoutcast, then closes the fetch dialog and shows the track-info dialog; as a Runnable it can be
 * posted to the thread that owns the dialogs.
 */
package com.PelriTix;

final class Radio249349EmptyInfoRunnable implements Runnable {
	final Radio249349 owner;
	final AudioItem item;
	
	Radio249349EmptyInfoRunnable(Radio249349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is shown while fetching, dialog 2 shows the track info.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoUrl();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
