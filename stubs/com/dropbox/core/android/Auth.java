// Stands in for the Dropbox SDK's Android sign-in (com.dropbox.core.android.Auth, which opens the Dropbox
// app or a browser): signing in succeeds at once, without leaving the screen; the token is then
// available to the next onResume, as after the real sign-in.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "clockplus-token-" + appKey;
    }

    /** The token of the last sign-in; null before any. */
    public static String getOAuth2Token() {
        return token;
    }
}
