/*
 * Stores one flag in a private preferences file. isFirstTimeLaunch stays true until
 * setFirstTimeLaunch(false) is called, and the flag then holds across launches.
 */
package com.projects.platguide;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the app has been launched before.
 */
public class PrefManager {
    private static final String PREFS = "platguide";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install counts as a first launch.
        return prefs.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        prefs.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }
}
