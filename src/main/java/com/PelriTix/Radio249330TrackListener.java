package com.PelriTix;

/**
 * Receives the stream info of an {@link AudioItem} for {@link Radio249330}
 */
final class Radio249330TrackListener implements StreamInfoTask2.TrackListener {
	
	final Radio249330 radio;
	final AudioItem item;
	
	Radio249330TrackListener(Radio249330 radio, AudioItem item2) {
		this.radio = radio;
		this.item = item2;
	}
	
	/**
	 * Forwards to the radio on whatever thread invokes the listener; no thread switch is made
	 * here.
	 */
	@Override
	public final void onStreamInfo(StreamInfo info) {

		radio.showTrackInfo(item, info);

	}

	@Override
	public final void onError(String description, int trackId) {
		// only the codes -3 and -1 keep the description
		if (trackId == -3 || trackId == -1) {
			// The latest description overwrites any earlier one; all other codes are ignored.
			radio.lastBadHtml = description;
		}
	}
}
