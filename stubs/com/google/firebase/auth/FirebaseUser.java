/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served): a user
 * known by the phone number that signed in.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
