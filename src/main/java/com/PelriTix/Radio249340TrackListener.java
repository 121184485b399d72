package com.PelriTix;

/**
 * Bound to one AudioItem. It passes stream info for that item to outer and keeps some error
 * responses.
 */
final class Radio249340TrackListener implements StreamInfoTask2.TrackListener {

	final Radio249340 	outer;
	final AudioItem   	item;
	
	Radio249340TrackListener(Radio249340 outerInst, AudioItem audioItem)
	{
		outer = outerInst;
		item  = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo track)
	{
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int resCode)
	{
		// Keep the server's response only for result codes -3 and -1
		if ((resCode == -3) 
		||  (resCode == -1))
		{
			outer.lastBadHtml = html;
		}
	}

}; // end of class Radio249340.15
