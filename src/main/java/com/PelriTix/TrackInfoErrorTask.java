/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the radio
 * as the toast context.
 */
package com.PelriTix;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

        final Radio249354 radio;

        TrackInfoErrorTask(Radio249354 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast toast = Toast.makeText(
              radio, R.string.unable_to_get_track_info,
              Toast.LENGTH_LONG
            );
            toast.show();
        }
    }
