package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored "player_type", STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
