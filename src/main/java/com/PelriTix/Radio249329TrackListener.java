/*
 * Forwards stream-info results for one AudioItem to Radio249329: success shows the track info, and
 * error codes -3 or -1 store the html in lastBad7Html.
 */
package com.PelriTix;

final class Radio249329TrackListener implements StreamInfoTask2.TrackListener {
	final Radio249329 activity;

	Radio249329TrackListener(Radio249329 radio, AudioItem audioItem) {
		activity = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo stream) {
		activity.showTrackInfo(item, stream);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastBad7Html = html;
			break;
		}
	}
	
	final AudioItem item;
}
