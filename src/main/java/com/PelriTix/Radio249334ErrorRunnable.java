/*
 * Removes dialog 3 of Radio249334 and shows the unable_to_get_track_info toast, where duration 1
 * is Toast.LENGTH_LONG.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249334ErrorRunnable implements Runnable {
    final Radio249334 val$parent;

    Radio249334ErrorRunnable(final Radio249334 val$parent) {
        this.val$parent = val$parent;
    }

    @Override
    public final void run() {
        this.val$parent.removeDialog(3);
        Toast.makeText(this.val$parent, R.string.unable_to_get_track_info, 1).show();
    }
}
