/*
 * Wraps a form definition as the root of a tree of page, section and question wrappers, and
 * answers form-wide queries against that tree. The constructor uses only the model's first view.
 * It builds one PageWrapper per page, in order, and adds each to the inherited page list and id
 * lookup. Lookups by question id or label walk the pages in that order and return the first match.
 * Path lookups first descend through the repeat-section rows named by the path's parent entries,
 * then pick the page, section and question. Form event listeners live in a set and are notified
 * from a snapshot of it.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.FormModel;
import com.cytario.forms.manage.models.formdefinitions.PagesItem;
import com.cytario.forms.manage.models.formdefinitions.Trigger;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionCategory;
import com.cytario.forms.manage.models.formdefinitions.View;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DataRecordWrapper extends PageContainer<AbstractWrapper> {
    public static final int KILOBYTE_SIZE = 1024;
    /**
     * In bytes, like sizeLimit: 2 * 1024 * 1024 = 2,097,152. The constructor replaces it with the
     * model's own limit.
     */
    public static final int DEFAULT_ATTACHMENT_LIMIT = 2 * 1024 * KILOBYTE_SIZE;

    private FormModel mFormModel;
    private boolean _skipEnabled;
    private String viewId;
    private String lastModifiedBy;
    /**
     * Stored in bytes; setSizeLimit takes kilobytes and converts them.
     */
    private int sizeLimit = DEFAULT_ATTACHMENT_LIMIT;
    /**
     * A set, so registering the same listener twice still delivers each event to it once.
     */
    private Set<FormEventListener> mFormEventListeners = new HashSet<>();
    private Set<String> mOpenFormItemIds = new HashSet<>();
    private boolean mDataRecordLoading;

    public DataRecordWrapper(FormModel form) {
        // The record is the root of the wrapper tree, so it has no parent.
        super(null);
        mFormModel = form;
        // The model gives the limit as a kilobyte string, e.g. "500" becomes 500 * 1024 = 512,000
        // bytes. A null or non-numeric value makes parseInt throw NumberFormatException.
        setSizeLimit(Integer.parseInt(form.getMaxDrSizeInKb()));
        setSkipEnabled(true);
        
        // Only the first view is wrapped. A model with no views makes get(0) throw.
        final View view = mFormModel.getViews().get(0);
        setViewId(view.getIdentifier());
        for (PagesItem pagesItem : view.getPages()) {
            PageWrapper page = new PageWrapper(this, pagesItem.getPage());
            mPages.add(page);
            // Pages with the same id both stay in mPages, but the lookup keeps only the later one.
            mPageLookup.put(page.getId(), page);
        }
    }

    public FormModel getFormModel() {
        return mFormModel;
    }

    @Override
    public List<Trigger> getTriggers() {
        return mFormModel.getTriggers();
    }

    @Override
    public void addValidationExceptionWrapper(ValidationExceptionWrapper validationExceptionWrapper) {
        // ignore for now
    }

    @Override
    public boolean removeValidationExceptionWrapper(ValidationExceptionWrapper validationExceptionWrapper) {
        // ignore for now
        return true;
    }

    @Override
    public DataRecordWrapper getDataRecordWrapper() {
        return this;
    }

    public String getName() {
        return mFormModel.getName();
    }

    public String getVersion() {
        return mFormModel.getIdentifier();
    }

    public String getFormIdentifier() {
        return mFormModel.getFormIdentifier();
    }

    public String getIteration() {
        return mFormModel.getIteration();
    }

    @Override
    public FormPath getPath() {
        // The root has no path of its own. findPageContainer starts from this object when a path
        // has no parent.
        return null;
    }

    /**
     * Linear scan over the model's exception categories. The returned index is a position in
     * getExceptions(), so it can be passed straight to getExceptionCategory. An unknown id throws
     * IllegalArgumentException, and a null id throws NullPointerException on equals.
     */
    public int getExceptionCategoryIndex(String categoryId) {
        for (int i=0; i<mFormModel.getExceptions().size(); i++) {
            if (categoryId.equals(mFormModel.getExceptions().get(i).getIdentifier())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Form exception is not found");
    }

    public ValidationExceptionCategory getExceptionCategory(int categoryIndex) {
        return mFormModel.getExceptions().get(categoryIndex);
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewId() {
        return viewId;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public boolean skipEnabled() {
        return _skipEnabled;
    }

    public void setSkipEnabled(boolean skipEnabled) {
        this._skipEnabled = skipEnabled;
    }

    public boolean clearForward() {
        return mFormModel.getClearSkippedPageValues();
    }

    public boolean hasIndexPage() {
        return mFormModel.getIndexPageEnabled();
    }

    public boolean useGeoStamp() {
        return mFormModel.getGeoStampEnabled();
    }

    public boolean deleteAttachments() {
        return mFormModel.getDeleteAttachmentsAfterSubmit();
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Converts kilobytes to bytes, e.g. 100 becomes 102,400. The product is an int, so inputs
     * above 2,097,151 wrap around.
     */
    public void setSizeLimit(int sizeLimitKB) {
        this.sizeLimit = sizeLimitKB * KILOBYTE_SIZE;
    }

    public String getProjectName() {
        return mFormModel.getFormSpace() == null ? null : mFormModel.getFormSpace().getName();
    }

    public String getFormSpaceId() {
        return mFormModel.getFormSpace() == null ? null : mFormModel.getFormSpace().getIdentifier();
    }

    public String getRecordNameFormat() {
        return mFormModel.getDataRecordNameFormat();
    }

    @Override
    public boolean isViewed() {
        return true;
    }

    public boolean getSummaryPageEnabled() {
        // An unset flag counts as enabled.
        return mFormModel.getSummaryPageEnabled() == null ||
                mFormModel.getSummaryPageEnabled();
    }

    @Override
    public boolean isInMemory() {
        // An unset flag counts as false, so storage stays on unless the model explicitly disables
        // it.
        return mFormModel.getDisableDataRecordStorage() != null &&
                mFormModel.getDisableDataRecordStorage();
    }

    @Override
    public boolean isQuestionPreceding(QuestionWrapper targetQuestion, AbstractWrapper container) {
        // Scans pages in order and stops at the page whose path equals the container's. The result
        // is true only if the target's id is found, searched recursively, in an earlier page. With
        // pages A, B, C and container C, a target on B gives true, and a target on C gives false.
        for (PageWrapper page : mPages) {
            if (Objects.equals(page.getPath(), container.getPath())) {
                break;
            }
            QuestionWrapper sourceQuestion = page.getQuestionRecursively(targetQuestion.getId());
            if (null != sourceQuestion) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isIgnored() {
        return false;
    }

    public int getInMemoryFormTimeout() {
        // A missing timeout maps to 0.
        return mFormModel.getDisableDataRecordStorageIdleTimeout() == null ? 0 : mFormModel.getDisableDataRecordStorageIdleTimeout();
    }

    public Set<String> getOpenFormItemIds() {
        // Returns the live set, so callers' changes affect this record.
        return mOpenFormItemIds;
    }

    @Override
    public QuestionWrapper findQuestion(String questionId) throws QuestionNotFoundException {
        QuestionWrapper question = getQuestion(questionId);
        if (null == question) {
            throw QuestionNotFoundException.createFromId(questionId);
        }
        return question;
    }

    @Override
    public QuestionWrapper findQuestionByLabel(String questionLabel) throws QuestionNotFoundException {
        QuestionWrapper question = getQuestionByLabel(questionLabel);
        if (null == question) {
            throw QuestionNotFoundException.createFromLabel(questionLabel);
        }
        return question;
    }

    @Override
    public boolean isDataRecordLoading() {
        return mDataRecordLoading;
    }

    public void setDataRecordLoading(boolean dataRecordLoading) {
        this.mDataRecordLoading = dataRecordLoading;
    }

    @Override
    public void registerEventListener(FormEventListener l) {
        mFormEventListeners.add(l);
    }

    @Override
    public void unregisterEventListener(FormEventListener l) {
        mFormEventListeners.remove(l);
    }

    @Override
    public void notifyListeners(QuestionEvent event) {
        // Iterates over a copy, so listeners can register or unregister during a callback without
        // breaking the loop. The isRegistered check skips any listener removed earlier in the same
        // dispatch.
        for (FormEventListener l : new ArrayList<>(mFormEventListeners)) {
            if (isRegistered(l)) {
                l.onQuestionEvent(event);
            }
        }
    }

    @Override
    public void notifyListeners(SectionEvent event) {
        for (FormEventListener l : new ArrayList<>(mFormEventListeners)) {
            if (isRegistered(l)) {
                l.onSectionEvent(event);
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void addOpenFormItemId(String itemId) {
        mOpenFormItemIds.add(itemId);
    }

    @Override
    public void notifyListeners(PageEvent event) {
        for (FormEventListener l : new ArrayList<>(mFormEventListeners)) {
            if (isRegistered(l)) {
                l.onPageEvent(event);
            }
        }
    }

    private boolean isRegistered(FormEventListener l) {
        return mFormEventListeners.contains(l);
    }

    @Override
    public QuestionWrapper getQuestion(String questionId) {
        // Returns the first match in page order, or null, which findQuestion turns into
        // QuestionNotFoundException.
        for (PageWrapper page : mPages) {
            QuestionWrapper question = page.getQuestion(questionId);
            if (question != null) {
                return question;
            }
        }
        return null;
    }

    @Override
    public QuestionWrapper getQuestionByLabel(String questionLabel) {
        for (PageWrapper page : mPages) {
            QuestionWrapper question = page.getQuestionByLabel(questionLabel);
            if (question != null) {
                return question;
            }
        }
        return null;
    }

    public PageWrapper findPage(FormPath path) {
        // The path's parent entries lead to the container holding the page: either this record or
        // a repeat-section row. The last entry then names the page within it.
        PageContainer pageContainer = findPageContainer(path.getParent());
        return pageContainer.getPage(path.getLastEntry().getPageId());
    }
    
    public SectionWrapper findSectionWrapper(FormPath formPath) {
        SectionWrapper sectionWrapper = findPage(formPath).getSection(
                formPath.getLastEntry().getSectionId());
        return sectionWrapper;
    }

    public QuestionWrapper findQuestion(FormPath path) {
        QuestionWrapper question = findSectionWrapper(path).getQuestion(
                path.getLastEntry().getQuestionId());
        return question;
    }

    /**
     * Each entry names a page, a section on it and a row index, e.g. entries [p1/s2/row 0] resolve
     * to getPage(p1).getSection(s2).getRow(0). That row becomes the container for the next entry.
     * The cast throws ClassCastException if an entry's section is not a repeat section. A null
     * path returns this record.
     */
    private PageContainer findPageContainer(FormPath path) {
        PageContainer current = this;
        if (null != path) {
            Iterator<FormPath.Entry> iterator = path.getEntries().iterator();
            while (iterator.hasNext()) {
                FormPath.Entry entry = iterator.next();
                PageWrapper pageWrapper = current.getPage(entry.getPageId());
                RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) pageWrapper.getSection(
                        entry.getSectionId());
                RowWrapper pageContainer = repeatSection.getRow(entry.getRowIndex());
                current = pageContainer;
            }
        }
        return current;
    }
}
