/*
 * Runnable that removes dialog 3 from the Radio249333 screen and shows a toast saying track info
 * could not be fetched.
 */
package com.PelriTix;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio249333 radio;

    TrackInfoErrorToast(Radio249333 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
