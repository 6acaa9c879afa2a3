// Stand-in for the fingerprintAuthHelper library's helper (FingerprintAuthHelper and its Builder).
// A plain sensor: hardware and enrolment come from the package manager and FingerprintManager; it
// listens but reports nothing by itself. The listener is kept for the caller's callbacks.
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

public class FingerprintAuthHelper {

    public static class Builder {

        private final Context context;
        private final FahListener listener;

        public Builder(Context context, FahListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTryTimeOut(long milliseconds) {
            return this;
        }

        public Builder setKeyName(String keyName) {
            return this;
        }

        public Builder setLoggingEnable(boolean enable) {
            return this;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(context, listener);
        }
    }

    private final Context context;
    private final FahListener listener;

    private FingerprintAuthHelper(Context context, FahListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isHardwareEnable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    @SuppressWarnings("deprecation")
    public boolean canListenByUser() {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return isHardwareEnable() && manager != null && manager.hasEnrolledFingerprints();
    }

    public void startListening() {
    }

    public void stopListening() {
    }

    public void onDestroy() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
