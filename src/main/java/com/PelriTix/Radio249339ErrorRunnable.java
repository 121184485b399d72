/*
 * Runs on the owner activity to drop dialog 3 and show the unable_to_get_track_info message in a
 * long toast.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249339ErrorRunnable implements Runnable {
    Radio249339ErrorRunnable(Radio249339 owner) {
        this.owner=owner;
    }
    final Radio249339 owner;
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
