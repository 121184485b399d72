/*
 * Removes dialog 3 from Radio249335 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.PelriTix;

import android.widget.Toast;

	final class Radio249335ErrorRunnable
	implements Runnable {

		final Radio249335 this$0;

		Radio249335ErrorRunnable(Radio249335 radio249335) {
			this$0 = radio249335;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
