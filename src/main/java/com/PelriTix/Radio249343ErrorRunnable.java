/*
 * Drops dialog 3 and shows the unable_to_get_track_info message in a long toast on the outer
 * activity.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249343ErrorRunnable implements Runnable {
	final Radio249343 outer;
	
	Radio249343ErrorRunnable(Radio249343 radio) {
		this.outer = radio;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
