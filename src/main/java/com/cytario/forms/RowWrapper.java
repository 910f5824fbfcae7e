/*
 * Represents one entry of a repeat section, holding its own copy of every page defined by the
 * section. Lookups search this row's pages first and then go up to the parent section through the
 * find methods, and the row's path is taken from its current position in the parent's row list.
 * Events from inside the row are passed on to the parent only while the row is still in that list,
 * so a removed row goes silent.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.PagesItem;
import com.cytario.forms.manage.models.formdefinitions.Trigger;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;

import java.util.List;
import java.util.Objects;

public class RowWrapper extends PageContainer<RepeatSectionWrapper> {

    /**
     * A per-row edit flag, set apart from the section's own canEdit setting; a new row starts as
     * editable.
     */
    private boolean mCanEdit = true;

    public RowWrapper(RepeatSectionWrapper parent) {
        super(parent);
        // Each row gets new PageWrapper instances for the section's pages, so answers are kept
        // apart between rows, and they are also indexed by page id for lookup.
        for (PagesItem pageRef : parent.getSection().getPages()) {
            PageWrapper pageWrapper = new PageWrapper(this, pageRef.getPage());
            mPages.add(pageWrapper);
            mPageLookup.put(pageWrapper.getId(), pageWrapper);
        }
    }

    @Override
    public FormPath getPath() {
        // A row that has been removed from its parent gets index -1 in its path.
        int adapterIndex = mParent.getRows().indexOf(this);
        return mParent.getPath().builder()
                .row(adapterIndex)
                .build();
    }

    @Override
    public List<Trigger> getTriggers() {
        return mParent.getSection().getTriggers();
    }

    @Override
    public QuestionWrapper findQuestion(String questionId) throws QuestionNotFoundException {
        // This row's pages are searched first, so a question in the row wins over one with the
        // same id elsewhere; then the search goes up to the parent.
        QuestionWrapper question = getQuestion(questionId);
        if (question != null)
            return question;

        return mParent.findQuestion(questionId);
    }

    @Override
    public QuestionWrapper getQuestion(String questionId) {
        for (PageWrapper page : mPages) {
            // Only the direct questions of each page are searched here; getQuestionRecursively
            // also searches nested sections.
            QuestionWrapper question = page.getQuestion(questionId);
            if (question != null)
                return question;
        }
        return null;
    }

    public QuestionWrapper getQuestionRecursively(String questionId) {
        for (PageWrapper page : mPages) {
            QuestionWrapper question = page.getQuestionRecursively(questionId);
            if (question != null)
                return question;
        }
        return null;
    }

    @Override
    public QuestionWrapper findQuestionByLabel(String questionLabel) throws QuestionNotFoundException {
        // As with findQuestion, this row's pages come first, then the search goes up to the
        // parent.
        QuestionWrapper question = getQuestionByLabel(questionLabel);
        if (question != null)
            return question;

        return mParent.findQuestionByLabel(questionLabel);
    }

    @Override
    public QuestionWrapper getQuestionByLabel(String questionLabel) {
        for (PageWrapper page : mPages) {
            QuestionWrapper question = page.getQuestionByLabel(questionLabel);
            if (question != null)
                return question;
        }
        return null;
    }

    @Override
    public void notifyListeners(QuestionEvent event) {
        // rows no longer in the parent don't relay events
        if (mParent.getRows().indexOf(this) == -1) {
            return;
        }

        mParent.notifyListeners(event);
    }

    @Override
    public void notifyListeners(SectionEvent event) {
        // rows no longer in the parent don't relay events
        if (mParent.getRows().indexOf(this) == -1) {
            return;
        }

        mParent.notifyListeners(event);
    }

    @Override
    public void notifyListeners(PageEvent event) {
        // rows no longer in the parent don't relay events
        if (mParent.getRows().indexOf(this) == -1) {
            return;
        }

        mParent.notifyListeners(event);
    }

    @Override
    public ValidationExceptionWrapper getValidationExceptionWrapper() {
        ValidationExceptionWrapper result = null;
        for (PageWrapper page : mPages) {
            ValidationExceptionWrapper validationExceptionWrapper = page.getValidationExceptionWrapper();
            // Keeps the exception that sorts lowest by compareTo across all pages; null when no
            // page has one.
            if (validationExceptionWrapper != null && (result == null || validationExceptionWrapper.compareTo(result) < 0)) {
                result = validationExceptionWrapper;
            }
        }
        return result;
    }

    @Override
    public boolean isQuestionPreceding(QuestionWrapper question, AbstractWrapper context) {
        // Pages before the context page count as preceding. This returns false without asking the
        // parent, because the parent section's own walk handles earlier rows.
        for (PageWrapper page : mPages) {
            if (Objects.equals(page.getPath(), context.getPath()))
                break;

            if (page.getQuestionRecursively(question.getId()) != null)
                return true;
        }

        return false;
    }

    public void setLocked(boolean locked) {
        for (PageWrapper page : mPages) {
            page.setLocked(locked);
        }
    }

    public boolean hasError() {
        for (PageWrapper page : mPages) {
            if (page.hasError())
                return true;
        }
        return false;
    }

    public boolean validate() {
        return validate(null);
    }

    public boolean validate(QuestionWrapper question) {
        boolean isValid = true;
        for (PageWrapper page : mPages) {
            // The &= does not stop early, so every page is validated even after one fails. A null
            // question validates without a trigger.
            isValid &= page.validate(question);
        }
        return isValid;
    }

    public boolean hasContents() {
        for (PageWrapper page : mPages) {
            if (page.hasContents()) {
                return true;
            }
        }
        return false;
    }

    public void setCanEdit(boolean canEdit) {
        mCanEdit = canEdit;
    }

    public boolean canEdit() {
        return mCanEdit;
    }

}
