/*
 * Routes StreamInfoTask2 results for one AudioItem: stream info goes to showTrackInfo, and an
 * error may keep its HTML on the activity.
 */
package com.PelriTix;

final class Radio249328TrackListener implements StreamInfoTask2.TrackListener
{
    final Radio249328 radio;
    final AudioItem item;
    
    Radio249328TrackListener (Radio249328 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo (StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError (String html, int iWhat)
    {
        // Only codes -3 and -1 store the HTML on lastBadHtml; other codes are ignored.
        switch (iWhat) 
        {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

};
