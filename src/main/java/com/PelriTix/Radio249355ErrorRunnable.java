/*
 * Runnable that closes dialog 3 on the radio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249355ErrorRunnable implements Runnable {
	final Radio249355 radio;
	Radio249355ErrorRunnable(final Radio249355 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
