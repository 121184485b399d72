/*
 * Passes stream info for the item to the radio; on error codes -3 or -1 it keeps the returned
 * HTML.
 */
package com.PelriTix;

final class StreamInfoLoadCallback implements StreamInfoTask2.TrackListener {
	final Radio249331 radio;
	final AudioItem item;	
	
	StreamInfoLoadCallback(Radio249331 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int result) {
		// Any other error code is ignored.
		if 	(result == -3
				|| result == -1) {
			radio.lastBadHtml = html;
		}		
	}
}
