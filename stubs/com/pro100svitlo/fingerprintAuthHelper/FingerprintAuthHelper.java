/*
 * The Builder makes a helper around FingerprintManagerCompat. startListening first checks for
 * hardware and an enrolled finger, and reports a failed check through the listener. It then
 * authenticates without a crypto object and passes each outcome to onFingerprintStatus.
 * stopListening cancels only a session that is running.
 */
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Stand-in for the fingerprintAuthHelper library, which no registry serves. The sensor is a
 * device: every call hands on to androidx FingerprintManagerCompat.
 */
public class FingerprintAuthHelper {
    private static final int NO_FINGERPRINT = 1;
    private static final int AUTH_FAILED = 2;

    private final Context context;
    private final FahListener listener;
    private final FingerprintManagerCompat manager;
    private CancellationSignal cancellationSignal;

    private FingerprintAuthHelper(Context context, FahListener listener) {
        this.context = context;
        this.listener = listener;
        this.manager = FingerprintManagerCompat.from(context);
    }

    public boolean isHardwareEnable() {
        return manager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        return manager.hasEnrolledFingerprints();
    }

    /**
     * True when the user has set the sensor up: hardware present and a finger enrolled.
     */
    public boolean canListenByUser() {
        return isHardwareEnable() && isFingerprintEnrolled();
    }

    /**
     * Like canListenByUser; when it can't and showError is set, the listener is told why.
     */
    public boolean canListen(boolean showError) {
        boolean can = canListenByUser();
        if (!can && showError) {
            listener.onFingerprintStatus(false, NO_FINGERPRINT, "Sidik jari belum terdaftar");
        }
        return can;
    }

    public void openSecuritySettings() {
        context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    public boolean startListening() {
        if (!canListen(true)) {
            return false;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                listener.onFingerprintStatus(true, 0, null);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFingerprintStatus(false, AUTH_FAILED, "Sidik jari tidak dikenali");
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                listener.onFingerprintStatus(false, errMsgId, errString);
            }
        }, null);
        listener.onFingerprintListening(true, 0);
        return true;
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the signal makes a second stopListening do nothing, so the listener is told
            // about the stop once per start.
            cancellationSignal = null;
            listener.onFingerprintListening(false, 0);
        }
    }

    public static class Builder {
        private final Context context;
        private final FahListener listener;

        public Builder(Context context, FahListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(context, listener);
        }
    }
}
