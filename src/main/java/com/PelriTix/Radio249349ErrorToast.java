package com.PelriTix;

import android.widget.Toast;

/**
 * Closes the fetching dialog and shows a long toast saying track info could not be fetched.
 */
final class Radio249349ErrorToast implements Runnable {
	final Radio249349 owner;
	
	Radio249349ErrorToast(Radio249349 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is shown while fetching the track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}
	
}
