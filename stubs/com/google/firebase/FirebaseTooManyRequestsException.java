/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served). Nothing
 * here limits requests, so nothing throws it.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
