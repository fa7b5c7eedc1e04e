// Stand-in for Firebase Authentication (service, not rebuilt): the signed-in phone user.
package com.google.firebase.auth;

public final class FirebaseUser {

    final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
