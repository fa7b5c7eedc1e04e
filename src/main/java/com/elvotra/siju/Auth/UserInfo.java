/*
 * An immutable holder built by Auth from the stored preferences. Names missing from the sign-in
 * reply arrive as empty strings, not null.
 */
package com.elvotra.siju.Auth;

/**
 * The signed-in Google user's address and name.
 */
public class UserInfo {

    private final String email;
    private final String givenName;
    private final String familyName;

    public UserInfo(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
