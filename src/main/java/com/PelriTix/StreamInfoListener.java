/*
 * Passes stream info for one item on to the activity's handleStreamInfo and records failing
 * request URLs.
 */
package com.PelriTix;

final class StreamInfoListener implements StreamInfoTask2.TrackListener {
    final Radio249326 activity;
    final AudioItem item;

    StreamInfoListener(Radio249326 radio249326, AudioItem audioitem) {
        this.activity = radio249326;
        this.item = audioitem;
    }

    @Override
    public void onStreamInfo(StreamInfo streaminfo) {
        Radio249326.handleStreamInfo(this.activity, this.item, streaminfo);
    }

	@Override
	public void onError(String requestUrl, int result) {
        // Only error codes -3 and -1 store the URL in lastBadHtml; any other code leaves it
        // unchanged.
        if (result == -3 || result == -1)
            this.activity.lastBadHtml = requestUrl;
	}

}
