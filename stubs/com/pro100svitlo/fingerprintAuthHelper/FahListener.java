package com.pro100svitlo.fingerprintAuthHelper;

import androidx.annotation.Nullable;

/**
 * Stand-in for the fingerprintAuthHelper library's listener, which no registry serves.
 */
public interface FahListener {
    void onFingerprintStatus(boolean authSuccessful, int errorType, @Nullable CharSequence errorMess);

    void onFingerprintListening(boolean listening, long milliseconds);
}
