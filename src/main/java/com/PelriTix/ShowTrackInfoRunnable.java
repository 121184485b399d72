/*
 * Removes dialog 3, finishes the lookup and shows dialog 2 with track info built only from the
 * item's title and description.
 */
package com.PelriTix;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio249331 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio249331 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {								
		radio.removeDialog(3);					
		radio.onTrackInfoLookupFinished();	
		radio.prepareTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		// Blanked so that an earlier lookup's artist, album or year never shows.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoText();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
