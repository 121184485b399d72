package com.PelriTix;

/**
 * Passes stream info for one item back to the activity.
 */
final class StreamInfoLoadCallback implements HtmlInfoTask.PlaylistLoadCallback {
	final Radio249331 radio;
	final AudioItem item;	
	
	StreamInfoLoadCallback(Radio249331 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.onStreamInfoLoaded(item, streamInfo);
	}

	@Override
	public final void onHtmlResult(String html, int result) {
		// Only results -3 and -1 keep the HTML in lastBadHtml. Other results are ignored.
		if 	(result == -3
				|| result == -1) {
			radio.lastBadHtml = html;
		}		
	}
}
