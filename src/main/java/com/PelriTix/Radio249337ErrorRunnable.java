/*
 * Removes dialog 3 of Radio249337 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249337ErrorRunnable implements Runnable {

    final Radio249337 radio;

    Radio249337ErrorRunnable(Radio249337 radio) {

        this.radio = radio;
    }


    @Override
    public final void run() {

        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
