/*
 * Reads and writes one long in a private preferences file. getInstance makes a new wrapper on each
 * call, but every wrapper shares the same stored value.
 */
package com.libraries.usersession;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps about its user between launches: when the data was last downloaded.
 */
public class UserAccessSession {
    private static final String PREFS = "user_session";
    private static final String REDOWNLOAD_TIMESTAMP = "redownload_timestamp";
    private final SharedPreferences prefs;

    private UserAccessSession(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static UserAccessSession getInstance(Context context) {
        return new UserAccessSession(context);
    }

    /**
     * In seconds; 0 until set.
     */
    public long getRedownloadTimeStamp() {
        return prefs.getLong(REDOWNLOAD_TIMESTAMP, 0);
    }

    /**
     * apply writes to disk in the background, but a read right after it already sees the new
     * value.
     */
    public void setRedownloadTimeStamp(long timestamp) {
        prefs.edit().putLong(REDOWNLOAD_TIMESTAMP, timestamp).apply();
    }
}
