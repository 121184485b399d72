/*
 * Passes a stream status result with its item to showTrackInfo. On failure it keeps the failing
 * stream URL in lastBadHtml.
 */
package com.PelriTix;

final class Radio249353TrackListener implements StreamInfoTask2.TrackListener {
	private final AudioItem val$item;
	
	final Radio249353 this$0;

	Radio249353TrackListener(final Radio249353 this$0, AudioItem audioItem) {
        super();
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		this$0.showTrackInfo(val$item, streamInfo);
	}

	@Override
	public void onError(String htmlData, int responseDuration) {
		// The second argument is StreamInfoTask2's error code, -3 for parse and -1 for connection.
		// htmlData holds the stream URL that task passes.
		if ((responseDuration == -3) || (responseDuration == -1)) {
			this$0.lastBadHtml = htmlData;
		}
	}
}
