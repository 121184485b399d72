/*
 * Hands a stream status result and its item to showTrackInfo. On a connection (-1) or parse (-3)
 * failure it keeps the failed stream URL, passed as html, in lastHtml.
 */
package com.PelriTix;

final class Radio249348TrackListener implements StreamInfoTask2.TrackListener {

	final AudioItem item;
	final Radio249348 this$0;

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		this$0.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		if (code == -3 || code == -1)
		{
			this$0.lastHtml = html;
		}
	}

	Radio249348TrackListener(Radio249348 radio249348, AudioItem audioitem)
	{
		this$0 = radio249348;
		item = audioitem;
	}
}
