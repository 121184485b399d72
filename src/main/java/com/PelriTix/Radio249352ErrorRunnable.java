/*
 * Failure path of a track info lookup on Radio249352, telling the user no track info could be
 * fetched.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249352ErrorRunnable implements Runnable {
    /**
     * Used both to remove the dialog and as the toast's context.
     */
    final Radio249352 radio;

    Radio249352ErrorRunnable( Radio249352 radio0 )
    {
        super();
        radio = radio0;
    }

    /**
     * Closes dialog 3 and shows a long toast; 1 equals Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
    }
}
