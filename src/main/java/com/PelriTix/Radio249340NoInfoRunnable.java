package com.PelriTix;

/**
 * Matches the null-track display in Radio249340TrackInfoCallback, with resetTrackInfoState called before the
 * fields are set.
 */
final class Radio249340NoInfoRunnable implements Runnable {

	final Radio249340 	outer;
	final AudioItem   	item;
	
	Radio249340NoInfoRunnable(Radio249340 outerInst, AudioItem audioItem)
	{
		outer = outerInst;
		item  = audioItem;
	}
	
	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		outer.dismissProgressDialog();
		
		outer.resetTrackInfoState();
		outer.trackInfoTitle 	 		= item.title;
		outer.trackInfoArtist   		= "";
		outer.trackInfoAlbum    		= "";
		outer.trackInfoYear     		= "";
		outer.trackInfoShoutcast		= "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDisplay();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}; // end of class Radio249340.17
