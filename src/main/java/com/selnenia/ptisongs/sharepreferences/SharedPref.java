/*
 * Wraps one private preferences file holding two int settings, repeat and shuffle. Each is read
 * with a default of 0 when it has never been set.
 */
package com.selnenia.ptisongs.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the player's repeat and shuffle modes between visits.
 */
public class SharedPref {
    private static final String PREF_NAME = "Pref_PTI_Songs";
    private static final String KEY_REPEAT = "repeat";
    private static final String KEY_SHUFFLE = "shuffle";
    private SharedPreferences mPreferences;

    public SharedPref(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public int getRepeat() {
        return mPreferences.getInt(KEY_REPEAT, 0);
    }

    public void setRepeat(int repeat) {
        // apply() writes to disk in the background, but a following getRepeat on these preferences
        // already sees the new value.
        mPreferences.edit().putInt(KEY_REPEAT, repeat).apply();
    }

    public int getShuffle() {
        return mPreferences.getInt(KEY_SHUFFLE, 0);
    }

    public void setShuffle(int shuffle) {
        mPreferences.edit().putInt(KEY_SHUFFLE, shuffle).apply();
    }
}
