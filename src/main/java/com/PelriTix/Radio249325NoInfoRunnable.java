/*
 * Closes dialog 3, resets and refreshes the owner's track info, and fills it from the item alone,
 * with empty artist, album, year and shoutcast fields, before opening dialog 2.
 */
package com.PelriTix;

final class Radio249325NoInfoRunnable implements Runnable {
	final Radio249325 owner;
	final AudioItem item;

	Radio249325NoInfoRunnable(final Radio249325 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		// Only the title and description come from the item.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
