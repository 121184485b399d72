/*
 * Runs on the outer activity to drop dialog 3 and show the unable_to_get_track_info message in a
 * long toast.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249340ErrorRunnable implements Runnable {

	final Radio249340 	outer;
	
	Radio249340ErrorRunnable(Radio249340 outerInst)
	{
		outer = outerInst;
	}
	
	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}; // end of class Radio249340.18
