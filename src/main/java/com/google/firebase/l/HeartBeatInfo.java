package com.google.firebase.l;

// Tells whether a heartbeat is due for an SDK, for the app as a whole, for both, or for neither.
public interface HeartBeatInfo {
    enum HeartBeat {
        NONE,
        SDK,
        GLOBAL,
        COMBINED
    }

    HeartBeat getHeartBeatCode(String sdkName);
}
