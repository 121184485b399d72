/*
 * Passes stream-info results for one audio item to the owner's display, and on errors keeps the
 * returned html on the owner for codes -3 and -1 while ignoring other codes.
 */
package com.PelriTix;

final class Radio249349TrackListener implements StreamInfoTask2.TrackListener {
	final Radio249349 owner;
	final AudioItem item;
	
	Radio249349TrackListener(Radio249349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int msgId) {
		// Only messages -3 and -1 keep the returned html.
		if (msgId == -3) {
			owner.lastBadHtml = html;
		} else if (msgId == -1) {
			owner.lastBadHtml = html;
		}
	}

}
