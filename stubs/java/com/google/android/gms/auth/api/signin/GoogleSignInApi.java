// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Play services). No
// account is made up here: the sign-in Intent is answered by the host (on a device, the account
// picker; in tests, the test hands a result Intent back to the activity), and
// getSignInResultFromIntent reads the account from that result.
//
// Host's part: the sign-in Intent has action ACTION_SIGN_IN and carries what the app asked for
// (EXTRA_ACCOUNT_NAME, EXTRA_SERVER_CLIENT_ID, EXTRA_SCOPES); the result Intent holds the signed-in
// account's EXTRA_EMAIL and, if a server auth code was asked for, EXTRA_SERVER_AUTH_CODE. A null
// result or one without an email is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null) {
            intent.putExtra(EXTRA_ACCOUNT_NAME, options.getAccountName());
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
            intent.putExtra(EXTRA_SCOPES, options.getScopeUris());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }

    /** The signed-in account lives with the host, so there is nothing to drop here. */
    public void signOut(GoogleApiClient client) {
    }

    /** The host granted the access, so there is nothing to revoke here. */
    public void revokeAccess(GoogleApiClient client) {
    }
}
