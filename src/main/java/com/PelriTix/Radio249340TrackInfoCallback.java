/*
 * Handles the TrackInfo result for one AudioItem: it drops dialog 3 and the progress dialog, then
 * copies the item's title and description and the TrackInfo's artist, album and year, which are
 * blank when the result is null. It clears the shoutcast text, updates the display and shows
 * dialog 2 with showingTrackInfo set.
 */
package com.PelriTix;

final class Radio249340TrackInfoCallback implements TrackInfoCallback {

	final Radio249340 	outer;
	final AudioItem   	item;
	
	Radio249340TrackInfoCallback(Radio249340 outerInst, AudioItem audioItem)
	{
		outer = outerInst;
		item  = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);
		outer.dismissProgressDialog();
		
		outer.trackInfoTitle = item.title;
	
		if (track != null)
		{
			outer.trackInfoArtist   	= track.artist;
			outer.trackInfoAlbum    	= track.album;
			outer.trackInfoYear     	= track.year;
		}
		else
		{
			outer.trackInfoArtist   	= "";
			outer.trackInfoAlbum    	= "";
			outer.trackInfoYear     	= "";
		}
		outer.trackInfoShoutcast 		= "";
		outer.trackInfoDescription		= item.description;
		outer.updateTrackInfoDisplay();
		
		outer.showingTrackInfo = true;
		
		// Here resetTrackInfoState runs after the display update, while Radio249340NoInfoRunnable calls it
		// before setting the fields.
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}

}; // end of class Radio249340.16
