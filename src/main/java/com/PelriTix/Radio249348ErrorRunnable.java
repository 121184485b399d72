/*
 * Closes dialog 3 on Radio249348 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249348ErrorRunnable implements Runnable {

    /**
     * The activity that owns the dialog and serves as the toast's context.
     */
    final Radio249348 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio249348ErrorRunnable(Radio249348 radio249348)
    {
        this$0 = radio249348;
    }
}
