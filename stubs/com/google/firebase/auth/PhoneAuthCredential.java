/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served): a typed
 * code for one verification.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
