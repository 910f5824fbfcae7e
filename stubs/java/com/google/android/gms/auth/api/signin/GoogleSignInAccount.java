// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services):
// the account the host signed in with.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mEmail;
    private final String mServerAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        mEmail = email;
        mServerAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}
