/*
 * Removes dialog 3 from the radio activity and shows a long toast that track info is unavailable;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249327ErrorRunnable implements Runnable {
	final Radio249327 radio; 

	Radio249327ErrorRunnable(Radio249327 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
