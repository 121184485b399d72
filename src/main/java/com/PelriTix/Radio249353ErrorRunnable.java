/*
 * Dismisses Radio249353's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249353ErrorRunnable implements Runnable {
	final Radio249353 this$0;

	Radio249353ErrorRunnable(final Radio249353 this$0) {
        super();
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
