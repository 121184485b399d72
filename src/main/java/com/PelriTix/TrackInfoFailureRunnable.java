/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track field as it was.
 */
package com.PelriTix;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio249326 activity;

    TrackInfoFailureRunnable(Radio249326 radio249326) {
        this.activity = radio249326;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
