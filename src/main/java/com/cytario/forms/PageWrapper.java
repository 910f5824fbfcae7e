/*
 * Wraps one form-definition page and builds one flow or repeat section wrapper for each of its
 * sections. Most queries go to those sections in definition order and return the first hit, so
 * earlier sections win. The page keeps its own state: viewed, ignored, locked, first and last
 * flags, and the first section error from the latest validation. Validation exceptions are kept in
 * a sorted set and also forwarded to the parent container. Changes to viewed and ignored reach
 * sections and listeners only when the value actually changes.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.Page;
import com.cytario.forms.manage.models.formdefinitions.SectionsItem;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class PageWrapper extends AbstractWrapper<PageContainer> implements Serializable {

    private static final long serialVersionUID = 3352287656224530042L;

    /**
     * Sections in definition order; every scan below walks this list, so a match in an earlier
     * section shadows one in a later section.
     */
    private List<SectionWrapper> mSections;
    /**
     * Keyed by section id for getSection; if two sections share an id, the later one replaces the
     * earlier here, while both stay in mSections.
     */
    private Map<String, SectionWrapper> mSectionLookup;
    private boolean lastPage;
    private boolean firstPage;
    private boolean viewed;
    private Page mPage;
    private boolean containsGeoStamp;
    private boolean containsSkip;
    private boolean mIgnored;
    /**
     * Ordered so first() gives the exception to surface; created only when the form model carries
     * an exceptions list, otherwise it stays null.
     */
    private TreeSet<ValidationExceptionWrapper> mSortedExceptions;
    private boolean mLocked;
    /**
     * Error of the first failing section from the most recent validate call; validate resets it to
     * null first.
     */
    private String mSectionError;

    public PageWrapper(PageContainer parent, Page page) {
        super(parent);
        mSections = new ArrayList<>();
        mSectionLookup = new HashMap<String, SectionWrapper>();
        mPage = page;
        // Type matching is exact and case-sensitive: only "Flow" and "Repeat" are accepted, and
        // any other value, including "flow", aborts construction with IllegalArgumentException.
        for (SectionsItem item : page.getSections()) {
            SectionWrapper wrapper;
            if ("Flow".equals(item.getSection().getType())) {
                wrapper = new FlowSectionWrapper(this, item.getSection());
            } else if ("Repeat".equals(item.getSection().getType())) {
                wrapper = new RepeatSectionWrapper(this, item.getSection());
            } else {
                throw new IllegalArgumentException(
                        String.format("Unknown section type '%s' for section '%s'", item.getSection().getType(), item.getSection().getIdentifier()));
            }
            // The page-level geo-stamp flag is settled here once: true if any section reported a
            // geo stamp when it was built.
            containsGeoStamp = containsGeoStamp || wrapper.containsGeoStamp();
            mSections.add(wrapper);
            mSectionLookup.put(wrapper.getSectionId(), wrapper);
        }
        if (getDataRecordWrapper().getFormModel().getExceptions() != null) {
            mSortedExceptions = new TreeSet<>();
        }
    }

    @Override
    public FormPath getPath() {
        // A null parent path starts a fresh builder, so the page id becomes the first segment of
        // the path.
        FormPath parentPath = mParent.getPath();
        FormPath.Builder builder = parentPath == null ? new FormPath.Builder() : parentPath.builder();
        return builder.page(getId()).build();
    }

    public String getTitle() {
        return getName();
    }

    public List<SectionWrapper> getSections() {
        return mSections;
    }

    public String getName() {
        return mPage.getName();
    }

    public String getId() {
        return mPage.getIdentifier();
    }

    public boolean alwaysSubmit() {
        return mPage.getAlwaysSubmit();
    }

    public boolean validate() {
        return validate(null);
    }

    /**
     * A page not yet viewed always passes and keeps a null section error, and ignored sections are
     * skipped. Every other section is validated even after one fails, but only the first failure's
     * error is kept in mSectionError.
     */
    public boolean validate(QuestionWrapper questionWrapper) {
        boolean periodicState = true;
        mSectionError = null;
        if (isViewed()) {
            for (SectionWrapper sections : mSections) {
                if (sections.isIgnored()) {
                    continue;
                }
                if (!sections.validate(questionWrapper)) {
                    periodicState = false;
                    if (mSectionError == null) {
                        mSectionError = sections.getError();
                    }
                }
            }
        }
        return periodicState;
    }

    public boolean hasError() {
        for (SectionWrapper wrapper : getSections()) {
            if (wrapper.hasError()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addValidationExceptionWrapper(ValidationExceptionWrapper wrapper) {
        mSortedExceptions.add(wrapper);
        mParent.addValidationExceptionWrapper(wrapper);
    }

    @Override
    public boolean removeValidationExceptionWrapper(ValidationExceptionWrapper wrapper) {
        mSortedExceptions.remove(wrapper);
        return mParent.removeValidationExceptionWrapper(wrapper);
    }

    @Override
    public ValidationExceptionWrapper getValidationExceptionWrapper() {
        // Returns the lowest exception in the set's ordering, or null when the set was never
        // created or is empty.
        return mSortedExceptions != null && !mSortedExceptions.isEmpty() ? mSortedExceptions.first() : null;
    }

    @Override
    public boolean isViewed() {
        return viewed;
    }

    @Override
    public boolean isQuestionPreceding(QuestionWrapper questionWrapper, AbstractWrapper previousSibling) {
        // Searches the sections before the one whose path equals previousSibling's path, or every
        // section if none matches. If the question is not found there, it asks the parent, passing
        // this page as the sibling, so earlier pages are checked next.
        boolean shownEarlier = false;
        for (SectionWrapper section : mSections) {
            if (Objects.equals(section.getPath(), previousSibling.getPath())) {
                break;
            }
            QuestionWrapper found = section.getQuestionRecursively(questionWrapper.getId());
            if (found != null) {
                shownEarlier = true;
                break;
            }
        }
        if (!shownEarlier) {
            shownEarlier = mParent.isQuestionPreceding(questionWrapper, this);
        }
        return shownEarlier;
    }

    /**
     * Resets viewed, so a cleared page passes validate until it is shown again.
     */
    public void clearAnswers() {
        viewed = false;
        for (SectionWrapper section : mSections) {
            section.clearAnswers();
        }
    }

    /**
     * Sections are stamped with the date only on the false-to-true change; setting the same value
     * again, or setting false, leaves their dates untouched.
     */
    public void setViewed(boolean viewed, Date date) {
        if (this.viewed != viewed) {
            this.viewed = viewed;
            if (viewed) {
                updateDate(date);
            }
        }
    }

    public void updateDate(Date date) {
        for (SectionWrapper section : mSections) {
            section.updateDate(date);
        }
    }

    public boolean hasContents() {
        // An ignored page counts as having contents whatever its sections hold; only this page's
        // own flag is checked here, not the parent's.
        if (mIgnored) {
            return true;
        }
        boolean hasContents = false;
        for (SectionWrapper section : mSections) {
            if (section.hasContents()) {
                hasContents = true;
                break;
            }
        }
        return hasContents;
    }

    public boolean containsSkip() {
        for (SectionWrapper section : mSections) {
            // The result is cached in the field: once any flow section reports a skip it stays
            // true on later calls, and repeat sections never set it.
            containsSkip = containsSkip || section instanceof FlowSectionWrapper && ((FlowSectionWrapper) section).containsSkip();
        }
        return containsSkip;
    }

    public boolean containsGeoStamp() {
        return containsGeoStamp;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public void setLocked(boolean isLocked) {
        // Lock state is pushed to every section, not only stored on the page.
        mLocked = isLocked;
        for (SectionWrapper sections : mSections) {
            sections.setLocked(isLocked);
        }
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setIgnored(boolean ignored) {
        // Sections and listeners hear about the change only when the flag actually flips, so
        // repeated calls with the same value do nothing.
        if (mIgnored != ignored) {
            mIgnored = ignored;
            notifyContainerIgnored(getId());
            notifyListeners(new PageEvent(this));
        }
    }

    @Override
    public boolean isIgnored() {
        // Effective state: the page counts as ignored when its own flag is set or its parent
        // container is ignored.
        return mIgnored || mParent.isIgnored();
    }

    void notifyContainerIgnored(String ignoringPageId) {
        for (SectionWrapper section : getSections()) {
            section.notifyContainerIgnored(ignoringPageId);
        }
    }

    /**
     * Within each section in order, a flow section reports its first visible question whose answer
     * has an error, and a repeat section its first row that fails validation. A section-level
     * error is checked only after those. Returns null when nothing is found.
     */
    public FormPath getNextInvalidItemPath() {
        for (SectionWrapper section : mSections) {
            if (section instanceof FlowSectionWrapper) {
                for (QuestionWrapper question : ((FlowSectionWrapper) section).getQuestions()) {
                    if (!question.isHidden() && question.getAnswerProvider().hasError()) {
                        return question.getPath();
                    }
                }
            } else if (section instanceof RepeatSectionWrapper) {
                for (RowWrapper row : ((RepeatSectionWrapper) section).getRows()) {
                    if (!row.validate()) {
                        return row.getPath();
                    }
                }
            }
            if (section.getError() != null) {
                return section.getPath();
            }
        }
        return null;
    }

    public String getNextPageId() {
        // Only flow sections are consulted; the first non-null next-page id wins, and null means
        // no section set one.
        for (SectionWrapper section : mSections) {
            if (section instanceof FlowSectionWrapper) {
                String nextPageId = ((FlowSectionWrapper) section).getNextPageId();
                if (nextPageId != null) {
                    return nextPageId;
                }
            }
        }
        return null;
    }

    @Override
    public QuestionWrapper getQuestion(String id) {
        // Returns the first match in section order, or null if no section has the id.
        for (SectionWrapper section : mSections) {
            QuestionWrapper question = section.getQuestion(id);
            if (question != null) {
                return question;
            }
        }
        return null;
    }

    public QuestionWrapper getQuestionRecursively(String id) {
        for (SectionWrapper section : mSections) {
            QuestionWrapper question = section.getQuestionRecursively(id);
            if (question != null) {
                return question;
            }
        }
        return null;
    }

    @Override
    public QuestionWrapper getQuestionByLabel(String label) {
        for (SectionWrapper section : mSections) {
            QuestionWrapper question = section.getQuestionByLabel(label);
            if (question != null) {
                return question;
            }
        }
        return null;
    }

    public SectionWrapper getSection(String id) {
        // Direct map lookup; returns null for an unknown id.
        return mSectionLookup.get(id);
    }

    public com.cytario.forms.manage.models.datarecords.Page createDataRecordPage() {
        com.cytario.forms.manage.models.datarecords.Page dataRecordPage = new com.cytario.forms.manage.models.datarecords.Page();
        dataRecordPage.setPageId(getId());
        // Stores only this page's own ignored flag, not an ignore inherited from the parent.
        dataRecordPage.setIgnored(mIgnored);
        return dataRecordPage;
    }

    public List<QuestionWrapper> getGeoStampQuestions() {
        return getQuestions(QuestionType.GEOSTAMP);
    }

    /**
     * Collects only the questions held directly by flow sections, so questions inside repeat
     * sections are left out. The type match ignores case, so GEOSTAMP matches a type of "Stamp".
     */
    public List<QuestionWrapper> getQuestions(QuestionType type) {
        List<QuestionWrapper> questionWrappers = new ArrayList<>();
        for (SectionWrapper section : mSections) {
            if (section instanceof FlowSectionWrapper) {
                for (QuestionWrapper questionWrapper : ((FlowSectionWrapper) section).getQuestions()) {
                    if (type.isType(questionWrapper.getType())) {
                        questionWrappers.add(questionWrapper);
                    }
                }
            }
        }
        return questionWrappers;
    }

    public String getSectionError() {
        return mSectionError;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PageWrapper) {
            PageWrapper pageWrapper = (PageWrapper) o;
            // Equality is by page identifier; a page with a null id equals only itself, through
            // the identity check above.
            if (getId() == null) {
                return false;
            }
            return getId().equals(pageWrapper.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same identifier as equals, so equal pages share a hash.
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

}
