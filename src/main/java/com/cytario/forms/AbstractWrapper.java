/*
 * Builds a tree of form wrappers in which each node keeps its parent and, by default, passes
 * lookups, listener registration, event notification, validation bookkeeping and state queries up
 * to it. Subclasses supply only what is local to them through getQuestion, getQuestionByLabel,
 * isQuestionPreceding and getPath, and override the passing methods where a node owns the data. A
 * call made on any node therefore climbs the chain until it reaches a node that answers it.
 */
package com.cytario.forms;

import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;

/**
 * The type parameter fixes the parent's wrapper type, so getParent returns it without a cast.
 */
public abstract class AbstractWrapper<P extends AbstractWrapper>
{
    /**
     * Set once in the constructor. Every passing method dereferences it, so a node that keeps
     * these defaults needs a non-null parent.
     */
    final P mParent;

    AbstractWrapper(P mParent) {
        this.mParent = mParent;
    }

    /**
     * By default the search starts at the parent. A node that holds questions itself has to
     * override this to look locally.
     */
    public QuestionWrapper findQuestion(String id) throws QuestionNotFoundException
    {
        return this.mParent.findQuestion(id);
    }

    public QuestionWrapper findQuestionByLabel(String label) throws QuestionNotFoundException
    {
        return this.mParent.findQuestionByLabel(label);
    }

    public final P getParent() {
        return this.mParent;
    }

    public PageContainer<?> getPageContainer()
    {
        return this.mParent.getPageContainer();
    }

    abstract public QuestionWrapper getQuestion(String id);

    abstract public QuestionWrapper getQuestionByLabel(String label);

    public DataRecordWrapper getDataRecordWrapper()
    {
        return this.mParent.getDataRecordWrapper();
    }

    public boolean isDataRecordLoading()
    {
        return this.mParent.isDataRecordLoading();
    }

    public void registerEventListener(FormEventListener listener)
    {
        this.mParent.registerEventListener(listener);
    }

    public void unregisterEventListener(FormEventListener listener)
    {
        this.mParent.unregisterEventListener(listener);
    }

    public void notifyListeners(QuestionEvent event)
    {
        this.mParent.notifyListeners(event);
    }

    public void notifyListeners(SectionEvent event)
    {
        this.mParent.notifyListeners(event);
    }

    public void notifyListeners(PageEvent event)
    {
        this.mParent.notifyListeners(event);
    }

    /**
     * Returns null unless a subclass overrides it, so at this level no following question is
     * known.
     */
    public QuestionWrapper getNextQuestion(QuestionWrapper precedingQuestion)
    {
        return null;
    }

    abstract public boolean isQuestionPreceding(QuestionWrapper targetQuestion, AbstractWrapper after);

    /**
     * Null by default, so a node reports no validation error of its own unless it is overridden.
     */
    public ValidationExceptionWrapper getValidationExceptionWrapper()
    {
        return null;
    }

    public void addValidationExceptionWrapper(ValidationExceptionWrapper validationExceptionWrapper)
    {
        this.mParent.addValidationExceptionWrapper(validationExceptionWrapper);
    }

    public boolean removeValidationExceptionWrapper(ValidationExceptionWrapper validationExceptionWrapper)
    {
        return this.mParent.removeValidationExceptionWrapper(validationExceptionWrapper);
    }

    public boolean isIgnored()
    {
        return this.mParent.isIgnored();
    }

    public boolean isViewed()
    {
        return this.mParent.isViewed();
    }

    abstract public FormPath getPath();

    public void addOpenFormItemId(String id)
    {
        this.mParent.addOpenFormItemId(id);
    }

    public boolean isInMemory()
    {
        return this.mParent.isInMemory();
    }
}
