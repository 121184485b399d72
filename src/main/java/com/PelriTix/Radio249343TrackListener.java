/*
 * Relays stream info for one AudioItem to the outer's showTrackInfo. Error codes -1 and -3 store
 * the given string in lastBadHtml, and any other code is ignored.
 */
package com.PelriTix;

final class Radio249343TrackListener implements StreamInfoTask2.TrackListener {
	final Radio249343 outer;
	final AudioItem item;
	
	Radio249343TrackListener(Radio249343 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String streamUrl, int error) {
		switch (error) {
			case -1:
			case -3:
				this.outer.lastBadHtml = streamUrl;
				return;
			default:
				break;
		}
	}
}
