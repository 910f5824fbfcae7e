// Stand-in for com.urbanairship.push.PushMessage (Airship push SDK, not served): the payload of a
// received push.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return mPushBundle;
    }
}
