package com.cytario.prontoforms.form;

import com.cytario.forms.PageWrapper;

/**
 * Raised when a page's ignored flag changes.
 */
public class PageEvent {

    private final PageWrapper mPage;

    public PageEvent(PageWrapper page) {
        mPage = page;
    }

    public PageWrapper getPage() {
        return mPage;
    }
}
