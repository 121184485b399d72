package com.PelriTix;

import android.widget.Toast;

final class Radio249327$18 implements Runnable {
	final Radio249327 radio; 

	Radio249327$18(Radio249327 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
// Dialog 3 is closed before the failure message is shown.
radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
