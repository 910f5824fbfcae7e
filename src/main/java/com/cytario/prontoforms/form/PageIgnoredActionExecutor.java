/*
 * Sets a page's ignored flag to the value fixed at construction whenever the action runs, whatever
 * question or container id triggered it. toString describes the action, for example "Set page [P1]
 * NOT ignored".
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.PageWrapper;
import com.cytario.forms.QuestionWrapper;

/**
 * Marks the page as ignored or not ignored
 */

public class PageIgnoredActionExecutor extends ActionExecutor {

    private PageWrapper mPage;
    private boolean mPageIgnored;

    public PageIgnoredActionExecutor(PageWrapper page, boolean ignored) {
        mPage = page;
        mPageIgnored = ignored;
    }


    @Override
    public void execute(QuestionWrapper question, String ignoredContainerId) {
        mPage.setIgnored(mPageIgnored);
    }

    @Override
    public String toString() {
        return String.format("Set page [%s] %signored", mPage.getName(), mPageIgnored ? "" : "NOT ");
    }
}
