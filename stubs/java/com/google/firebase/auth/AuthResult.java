/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, not served): the result type of
 * a sign-in Task. The app reads the user through FirebaseAuth.getCurrentUser, not from here.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
