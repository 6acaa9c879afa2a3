// Stand-in for the fingerprintAuthHelper library's callback interface (FahListener).
package com.pro100svitlo.fingerprintAuthHelper;

public interface FahListener {

    void onFingerprintListening(boolean listening, long milliseconds);

    void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMess);
}
