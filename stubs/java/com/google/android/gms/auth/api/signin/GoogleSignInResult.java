// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Play services).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public boolean isSuccess() {
        return mAccount != null;
    }

    /** The account, or null when sign-in failed. */
    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
