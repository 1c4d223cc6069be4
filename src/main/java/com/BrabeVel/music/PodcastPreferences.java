package com.BrabeVel.music;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default shared preferences that choose how tracks are played.
 */
final class PodcastPreferences {
    private PodcastPreferences() {}

    /**
     * The "player_type" preference names a PlayerType; it is STREAM when unset.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("player_type", PlayerType.STREAM.name()));
    }
}
