/*
 * Removes dialog 3 from Radio249336 and shows a long toast saying track info is unavailable.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249336ErrorRunnable
	implements Runnable
{
	Radio249336ErrorRunnable(Radio249336 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Radio249336 radio;
}
