// Stand-in for Firebase Authentication (service, not rebuilt): result of a sign-in.
package com.google.firebase.auth;

public final class AuthResult {

    final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
