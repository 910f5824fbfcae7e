package com.cytario.forms.manage;

import com.cytario.prontoforms.PresentableError;

/**
 * Receives what ApplicationManager reports about requests: errors, progress and completion.
 */
public interface RequestListener {

    void onError(PresentableError error);

    void onRequestComplete(Request request);

    void onProgress(Progress progress);

    void onRequestSettings();

    void onAuthenticated();
}
