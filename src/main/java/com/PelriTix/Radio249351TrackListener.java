package com.PelriTix;

/**
 * Callback listener for track information retrieval
 * @see StreamInfoTask2
 */
final class Radio249351TrackListener implements StreamInfoTask2.TrackListener
{
	final Radio249351 owner;
	final AudioItem item;

	/**
	 * Listener implementation constructor
	 * @param owner the Radio249351 object being a Radio249351 implementation reference
	 * @param item AudioItem object
	 */
	Radio249351TrackListener(Radio249351 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The track information callback
	 * @param streamInfo stream info object
	 */
	@Override
     public final void onStreamInfo(final StreamInfo streamInfo) {
         // The display work is left to the owner.
         owner.showTrackInfo(item, streamInfo);
    }

     /**
 	 * The error callback
 	 * @param errorString the error string
      * @param errCode the error code
 	 */
	@Override
    public final void onError(final String errorString, final int errCode){
    	// Only codes -3 and -1 are kept, as the owner's error text; other codes are ignored.
    	// Nothing is shown from here.
    	switch (errCode) {
        case -3:case -1:
        	owner.lastBadHtml = errorString;
        	return;
        }
    }
}
