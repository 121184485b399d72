package com.PelriTix;

/**
 * Sets the same fields as Radio249339TrackInfoCallback with no track info: only title and description come from
 * item, all others are blank.
 */
final class Radio249339NoInfoRunnable implements Runnable {
	Radio249339NoInfoRunnable( Radio249339 owner,
			 AudioItem item) {
        this.owner=owner;
        this.item=item;
    }
    final Radio249339 owner;
    final AudioItem item;
	@Override
	public final void run() {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            Radio249339.access$5200(owner);
            Radio249339.access$5400(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Radio249339.access$5000(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
}
