// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services):
// what a sign-in asks for. GoogleSignInApi puts it into the sign-in Intent for the host.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    /** Asks for the account's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(
            new LinkedHashSet<>(Arrays.asList(new Scope("openid"), new Scope("profile"))), null, null);

    public static final class Builder {

        private final Set<Scope> mScopes;
        private String mAccountName;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mScopes = new LinkedHashSet<>(options.mScopes);
            mAccountName = options.mAccountName;
            mServerClientId = options.mServerClientId;
        }

        public Builder requestEmail() {
            mScopes.add(new Scope("email"));
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            Collections.addAll(mScopes, scopes);
            return this;
        }

        /**
         * The forceCodeForRefreshToken flag is ignored in this stub. Play services uses it to ask
         * for a code that also gives a refresh token. Here only the server client id is kept, and
         * GoogleSignInApi puts it into the sign-in Intent.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            mServerClientId = serverClientId;
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes, mAccountName, mServerClientId);
        }
    }

    private final Set<Scope> mScopes;
    private final String mAccountName;
    private final String mServerClientId;

    private GoogleSignInOptions(Set<Scope> scopes, String accountName, String serverClientId) {
        mScopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        mAccountName = accountName;
        mServerClientId = serverClientId;
    }

    String getAccountName() {
        return mAccountName;
    }

    String getServerClientId() {
        return mServerClientId;
    }

    String[] getScopeUris() {
        String[] uris = new String[mScopes.size()];
        int i = 0;
        for (Scope scope : mScopes) {
            uris[i++] = scope.getScopeUri();
        }
        return uris;
    }
}
