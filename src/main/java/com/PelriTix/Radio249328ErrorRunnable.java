/*
 * Removes dialog 3 from the given Radio249328 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249328ErrorRunnable implements Runnable
{
    final Radio249328 radio;
    
    Radio249328ErrorRunnable (Radio249328 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run ()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
