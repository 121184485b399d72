/*
 * Relays a stream-info task's outcome for one item to the radio activity: success goes to
 * showTrackInfo with the item, and some errors store the returned text in lastHtml.
 */
package com.PelriTix;

final class Radio249327TrackListener implements StreamInfoTask2.TrackListener {
	final Radio249327 radio;
	final AudioItem item;

	Radio249327TrackListener(Radio249327 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo data)
	{
		this.radio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String result, int errorCode)
	{
		// Only codes -3 and -1 record the result; any other error code has no effect.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.radio.lastHtml = result;
		}
	}
}
