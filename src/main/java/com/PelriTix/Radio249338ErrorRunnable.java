/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using radio as context.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249338ErrorRunnable implements Runnable {
    final Radio249338 radio;
    
    Radio249338ErrorRunnable(Radio249338 arg1) {
        super();
        this.radio = arg1;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
