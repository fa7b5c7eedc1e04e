// Stand-in for Firebase Authentication (service, not rebuilt): a verification id with the code typed for it.
package com.google.firebase.auth;

public final class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
