package com.cytario.forms;

import com.cytario.prontoforms.PresentableError;

/**
 * Interface specification of listeners of
 * events that can occur in the form API.
 */
public interface FormListener {

    /**
     * Called with the page that failed validation.
     */
    void onFormValidationError(final PageWrapper invalidPage);

    void onFormError(PresentableError msg);

    void onPageListChanged();

    void onErrorChanged();

    void onFormLocked();

    void onRouterRepeatMessage(String message);
}
