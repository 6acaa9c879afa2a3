package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the time of the last heartbeat of each SDK and of the last global one; a heartbeat is due
// once a (UTC) day.
class HeartBeatInfoStorage {
    private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
    private static final String GLOBAL = "fire-global";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static HeartBeatInfoStorage instance;

    private final SharedPreferences preferences;

    HeartBeatInfoStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    static synchronized HeartBeatInfoStorage getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatInfoStorage(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
        }
        return instance;
    }

    synchronized boolean shouldSendSdkHeartBeat(String sdkName, long millis) {
        return due(sdkName, millis);
    }

    synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        return due(GLOBAL, millis);
    }

    // True, and the time noted, when no heartbeat was noted under the key on the same day.
    private boolean due(String key, long millis) {
        if (preferences.contains(key) && preferences.getLong(key, 0) / DAY_MILLIS == millis / DAY_MILLIS) {
            return false;
        }
        preferences.edit().putLong(key, millis).apply();
        return true;
    }
}
