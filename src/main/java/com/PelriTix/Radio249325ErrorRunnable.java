/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249325ErrorRunnable implements Runnable {
	final Radio249325 owner;
	
	Radio249325ErrorRunnable(final Radio249325 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
