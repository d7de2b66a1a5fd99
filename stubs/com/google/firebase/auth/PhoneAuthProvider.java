/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served): no SMS is
 * sent; each verification gets a random six-digit code, written to the log with the number.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    /** For each verification id: the number and the code sent to it. */
    static final Map<String, String[]> sent = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * Ignores timeout, unit and activity, sends no SMS and never calls onVerificationCompleted,
     * unlike Firebase, which texts the code and may verify on its own; the only number check is a
     * + followed by 8 to 15 digits.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit,
                                  Activity activity, final OnVerificationStateChangedCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!phoneNumber.matches("\\+[0-9]{8,15}")) {
                    callbacks.onVerificationFailed(
                            new FirebaseAuthInvalidCredentialsException("Invalid phone number: " + phoneNumber));
                    return;
                }
                String verificationId = UUID.randomUUID().toString();
                String code = String.format("%06d", random.nextInt(1000000));
                synchronized (sent) {
                    sent.put(verificationId, new String[]{phoneNumber, code});
                }
                Log.i("PhoneAuthProvider", "Verification code for " + phoneNumber + ": " + code);
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    /** A resend: a new verification, with a new code, for the same number. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        // Ignores the token that Firebase uses to force a resend.
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
