/*
 * Forwards a stream status result, with its item, to access$3100 and remembers the URL of a failed
 * lookup.
 */
package com.PelriTix;

final class Radio249346TrackListener implements StreamInfoTask2.TrackListener {

	final Radio249346 radio;
	final AudioItem item;
	
	Radio249346TrackListener(Radio249346 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {

		Radio249346.access$3100(radio, item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		
		// -1 and -3 are StreamInfoTask2's connection and parse error codes. After onError, that
		// task calls onStreamInfo with StreamInfo.empty().
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			
			radio.lastBadHtml = url;
		}
	}
}
