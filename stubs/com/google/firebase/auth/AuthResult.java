/*
 * Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth), which
 * can't be had here: the result of a successful sign-in. The app only waits for it, so it holds
 * nothing; the signed-in user is read from FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
