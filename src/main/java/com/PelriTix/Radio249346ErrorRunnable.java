/*
 * Runnable that closes dialog 3 on the radio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249346ErrorRunnable implements Runnable {

	final Radio249346 radio;
	
	Radio249346ErrorRunnable(Radio249346 radio) {
		
		this.radio = radio;
	}
	
	@Override
	public final void run() {

		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
