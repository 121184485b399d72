package com.PelriTix;

import android.widget.Toast;

/**
 * Runnable class to hide the track information progress dialog and show an error message
 * @see Runnable
 */
final class Radio249351ErrorRunnable implements Runnable
{
	final Radio249351 owner;

	/**
	 * Runnable implementation constructor
	 * @param owner the Radio249351 object being a Radio249351 implementation reference
	 */
	Radio249351ErrorRunnable(Radio249351 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so both are not shown together.
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
