/*
 * Drops dialog 3 and shows unable_to_get_track_info in a toast; the literal 1 equals
 * Toast.LENGTH_LONG.
 */
package com.PelriTix;

import android.widget.Toast;

final class Radio249344ErrorRunnable
  implements Runnable
{
  private final Radio249344 radio;
  
  Radio249344ErrorRunnable(Radio249344 radio){
    this.radio = radio;
  }
  
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
