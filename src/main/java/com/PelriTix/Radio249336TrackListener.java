/*
 * Relays stream-info outcomes for one AudioItem to Radio249336: success shows the track info, and
 * errors -3 or -1 store the text in lastBadHtml.
 */
package com.PelriTix;

final class Radio249336TrackListener
	implements StreamInfoTask2.TrackListener
{
	final Radio249336 radio;
	final AudioItem item;

	Radio249336TrackListener(Radio249336 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String lastBadHtml, int what)
	{
		// Keep the returned data only for error codes -3 and -1
		if(what != -3 && what != -1)
			return;
		// Other codes return early, leaving the previous value.
		radio.lastBadHtml = lastBadHtml;
	}
}
