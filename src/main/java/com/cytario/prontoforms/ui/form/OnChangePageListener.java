package com.cytario.prontoforms.ui.form;

/**
 * Receives the previous/next arrow taps of a page header.
 */
public interface OnChangePageListener {
    void onPreviousPage();

    void onNextPage();
}
