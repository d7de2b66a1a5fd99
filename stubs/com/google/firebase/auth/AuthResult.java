/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served).
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
