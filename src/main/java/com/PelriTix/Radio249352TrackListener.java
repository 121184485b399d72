/*
 * Forwards a stream status result with its item to showTrackInfo, and stores the failing stream
 * URL in lastBadHtml on error.
 */
package com.PelriTix;

final class Radio249352TrackListener implements StreamInfoTask2.TrackListener
{
    final Radio249352 radio;

    final AudioItem item;

    Radio249352TrackListener( final Radio249352 radio0, AudioItem audioitem )
    {
        super();
        radio = radio0;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo( StreamInfo streaminfo )
    {
        radio.showTrackInfo( item, streaminfo );
    }

    @Override
    public final void onError( String s, int error )
    {

        // Case -3 falls through to -1, so StreamInfoTask2's parse and connection failures both
        // record the URL. Any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
        }
    }
}
