/*
 * Passes stream info for one AudioItem to Radio249335.showTrackInfo, and on error codes -3 and -1
 * stores the text in lastBadHtml.
 */
package com.PelriTix;

	final class Radio249335TrackListener implements StreamInfoTask2.TrackListener {
		final Radio249335 this$0;
		final AudioItem val$item;
		
		Radio249335TrackListener(Radio249335 this$0, AudioItem audioItem) {
			this.this$0 = this$0;
			val$item = audioItem;
		}
		
		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			this$0.showTrackInfo(val$item, streamInfo);
		}
		
		@Override
		public final void onError(String error, int errorCode) {
			switch (errorCode) {
				case -3:
				case -1:
					this$0.lastBadHtml = error;
				// The fall-through from -1 lands here and does nothing more.
				default:
			}
		}
		
	}
