package com.cytario.prontoforms.ui;

import android.content.Intent;

/**
 * An activity result delivered through the EventBus instead of onActivityResult, e.g. when another
 * app answers through ApplicationResultActivity.
 */
public class ActivityResult {

    private final int mRequestCode;
    private final int mResultCode;
    private final Intent mData;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mData = data;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
