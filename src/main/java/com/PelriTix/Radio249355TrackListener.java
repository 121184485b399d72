/*
 * Forwards a stream status result with its item to showTrackInfo, and on error remembers the
 * failing stream URL.
 */
package com.PelriTix;

final class Radio249355TrackListener implements StreamInfoTask2.TrackListener {
	final Radio249355 radio;
	final AudioItem item;
	Radio249355TrackListener(final Radio249355 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
	    // -3 (parse) and -1 (connection) are StreamInfoTask2's failure codes. Both store html,
	    // which holds the stream URL that task passes.
	    switch (errorCode) {
	    case -3:
	    case -1:
	        this.radio.lastBadHtml = html;
	        break;
	    }
	}
}
