// Stand-in for com.urbanairship.push.NamedUser (Airship push SDK, not served): the name the push
// server addresses this device by, kept in the SDK's shared preferences.
package com.urbanairship.push;

import android.content.SharedPreferences;

public class NamedUser {

    private static final String KEY_NAMED_USER_ID = "named_user_id";

    private final SharedPreferences mPreferences;

    public NamedUser(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /** Null (or blank) clears the named user. */
    public void setId(String id) {
        String trimmed = id == null ? null : id.trim();
        if (trimmed == null || trimmed.isEmpty()) {
            mPreferences.edit().remove(KEY_NAMED_USER_ID).apply();
        } else {
            mPreferences.edit().putString(KEY_NAMED_USER_ID, trimmed).apply();
        }
    }

    public String getId() {
        return mPreferences.getString(KEY_NAMED_USER_ID, null);
    }
}
