package com.PelriTix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's SDK, which this build does not have: it lets the screens run
 * and shows no ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
