/*
 * Access to a form's pages and the current page index, plus validation of the current page and a
 * lock-down flag.
 */
package com.cytario.prontoforms.ui.form;

import com.cytario.forms.PageWrapper;

import java.util.List;

public interface PagesContainer {
    List<PageWrapper> getPages();

    int getCurrentPageIndex();

    void setCurrentPageIndex(int index);

    PageWrapper getCurrentPage();

    boolean validateCurrentPage();

    boolean isLockedDown();
}
