package com.PelriTix;

import android.content.Context;

/** The player preferences, kept in the "com.PelriTix.AudioActivity" preferences file. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type preference, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
