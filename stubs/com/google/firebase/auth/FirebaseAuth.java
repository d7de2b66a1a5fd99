/*
 * Stand-in for Firebase phone sign-in (com.google.firebase:firebase-auth, not served): a
 * credential signs in only with the code that was sent for its verification.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    /**
     * Held in memory only; Firebase keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The task is settled before this returns, unlike Firebase's, which completes after a server
     * round trip.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String[] numberAndCode;
        synchronized (PhoneAuthProvider.sent) {
            numberAndCode = PhoneAuthProvider.sent.get(credential.verificationId);
        }
        if (numberAndCode == null || !numberAndCode[1].equals(credential.getSmsCode())) {
            source.setException(new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
        } else {
            final FirebaseUser user = new FirebaseUser(numberAndCode[0]);
            currentUser = user;
            source.setResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        }
        return source.getTask();
    }
}
