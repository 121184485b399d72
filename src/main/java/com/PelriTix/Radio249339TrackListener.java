/*
 * Passes stream info for its AudioItem to the owner's showTrackInfo. On error codes -3 or -1 it
 * records the path string in owner.lastBadHtml, and it ignores every other code.
 */
package com.PelriTix;

final class Radio249339TrackListener implements StreamInfoTask2.TrackListener {
     Radio249339TrackListener(Radio249339 owner,final AudioItem item) {
        this.owner=owner;
        this.item=item;
    }
    final Radio249339 owner;
    final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo si) {
		owner.showTrackInfo(item, si);
    }

	@Override
	public final void onError(final String path, final int errorCodeOrPort) {
        if ((errorCodeOrPort == -3) || (errorCodeOrPort == -1)) {
        	owner.lastBadHtml=path;
        }
    }
}
