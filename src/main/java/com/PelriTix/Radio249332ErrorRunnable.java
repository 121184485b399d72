package com.PelriTix;

import android.widget.Toast;

/** Anonymous inner-class runnable that reports that track info could not be retrieved. */
final class Radio249332ErrorRunnable implements Runnable {
  Radio249332ErrorRunnable(Radio249332 radio) { this.radio = radio; }

  @Override
  public final void run() {
	radio.removeDialog(3);
	// This removes the same dialog as the other callbacks and only shows a toast; the track info
	// fields stay unchanged.
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio249332 radio;
}
