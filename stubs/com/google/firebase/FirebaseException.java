/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served).
 */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
