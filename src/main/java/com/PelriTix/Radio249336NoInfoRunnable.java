/*
 * Shows dialog 2 for one AudioItem when no track info exists: only title and description are
 * filled, and the other fields are empty strings.
 */
package com.PelriTix;

final class Radio249336NoInfoRunnable
	implements Runnable
{
	Radio249336NoInfoRunnable(Radio249336 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio249336.resetTrackInfo(radio);
		// updateTrackInfoMenu runs before the fields are set, unlike in
		// Radio249336TrackInfoCallback.
		Radio249336.updateTrackInfoMenu(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249336.refreshTrackInfoView(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	final Radio249336 radio;
	final AudioItem item;
}
