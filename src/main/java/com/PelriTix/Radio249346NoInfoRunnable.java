/*
 * Runnable for an item with no fetched tags. It closes dialog 3, calls access$5200 and
 * access$5400, takes the title and description from the item, and empties artist, album, year and
 * shoutcast. It then calls access$5000, sets showingTrackInfo and shows dialog 2.
 */
package com.PelriTix;

final class Radio249346NoInfoRunnable implements Runnable {

	final Radio249346 radio;
	final AudioItem item;
	
	Radio249346NoInfoRunnable(Radio249346 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		radio.removeDialog(3);
		Radio249346.access$5200(radio);
		
		Radio249346.access$5400(radio);
		
		radio.trackInfoTitle = item.title;
		
		// These are empty strings, not null, which matches the null-info branch of
		// Radio249346TrackInfoCallback.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio249346.access$5000(radio);
		
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
