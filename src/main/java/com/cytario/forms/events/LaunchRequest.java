/*
 * Immutable holder that pairs a form path with an integer request code and an argument bundle. All
 * three are set once in the constructor and read back through getters.
 */
package com.cytario.forms.events;

import android.os.Bundle;

import com.cytario.prontoforms.ui.form.FormPath;

public class LaunchRequest {

    private final int mRequest;
    private final FormPath mQuestionPath;
    private final Bundle mArguments;

    public LaunchRequest(FormPath formPath, int request, Bundle arguments) {
        mRequest = request;
        mQuestionPath = formPath;
        mArguments = arguments;
    }

    public FormPath getQuestionPath() {
        return mQuestionPath;
    }

    public int getRequest() {
        return mRequest;
    }

    public Bundle getArguments() {
        return mArguments;
    }
}
