/*
 * Removes dialog 3 from the radio activity, then shows a long toast that track info is
 * unavailable.
 */
package com.PelriTix;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio249331 radio;
	
	ShowTrackInfoErrorRunnable(Radio249331 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);					
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
