/*
 * Runnable that removes dialog 3 from the given Radio249329 and shows a long toast saying track
 * info could not be fetched.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249329ErrorRunnable implements Runnable {
	final Radio249329 activity;

	Radio249329ErrorRunnable(Radio249329 radio) {
		activity = radio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
