/*
 * Passes stream-info results for one AudioItem to the owner's showTrackInfo. On error codes -3 and
 * -1 it stores the returned HTML in the owner's lastBadHtml; any other code is ignored.
 */
package com.PelriTix;

final class Radio249325TrackListener implements StreamInfoTask2.TrackListener {
	final Radio249325 owner;
	final AudioItem item;
	
	Radio249325TrackListener(final Radio249325 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
