/*
 * Drops dialog 3 on the radio activity and shows the unable_to_get_track_info message in a long
 * toast.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249342ErrorRunnable implements Runnable {
	final Radio249342 radio;

	Radio249342ErrorRunnable(Radio249342 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
