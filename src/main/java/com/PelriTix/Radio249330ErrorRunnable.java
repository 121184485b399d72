package com.PelriTix;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded
 */
final class Radio249330ErrorRunnable implements Runnable {
	
	final Radio249330 radio;

	Radio249330ErrorRunnable(Radio249330 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dialog 3: loading track info
		radio.removeDialog(3);
		// The loading dialog is removed first so the toast is not shown behind it.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
