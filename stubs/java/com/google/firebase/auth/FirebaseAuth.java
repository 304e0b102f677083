/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served): anonymous sign-in
 * that succeeds with a fresh user id, kept as the current user for the rest of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // Signing in again while signed in keeps the same user, as anonymous sign-in does.
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
