/*
 * Base for a form section inside a page: it keeps the section definition, the locked, ignored and
 * error state, and builds the section's path and data record. Subclasses supply child locking,
 * ignore notices, validation, clearing and date updates. State changes are announced to listeners
 * as section events with row index -1.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.Section;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.FormPath;

import java.util.Date;

public abstract class SectionWrapper extends AbstractWrapper<PageWrapper> {
    protected final Section mSection;

    private boolean mLocked;
    /**
     * Subclasses set this during validation; null means no error, and hasError reads it.
     */
    protected String mError;
    private boolean mIgnored;
    boolean containsGeoStamp;

    public SectionWrapper(PageWrapper parent, Section section) {
        super(parent);
        mSection = section;
    }

    @Override
    public FormPath getPath() {
        // A section's path is its parent page's path with the section identifier added.
        return mParent.getPath().builder().section(getSectionId()).build();
    }

    public Section getSection() {
        return mSection;
    }

    public String getSectionId() {
        return getSection().getIdentifier();
    }

    abstract void clearAnswers();

    public void setLocked(boolean locked) {
        // Children are locked before the flag is set and the change is announced.
        setChildrenLocked(locked);

        mLocked = locked;
        notifyListeners(SectionEvent.Action.SECTION_CHANGED, -1);
    }

    public boolean isLocked() {
        return mLocked;
    }

    @Override
    public boolean isIgnored() {
        // A section is ignored when it is marked itself or when its page is ignored.
        return mIgnored || mParent.isIgnored();
    }

    public void setIgnored(boolean ignored) {
        // Only a real change propagates; the section id is sent down so nested content knows which
        // container changed.
        if (mIgnored != ignored) {
            mIgnored = ignored;
            notifyContainerIgnored(getSectionId());
            notifyListeners(SectionEvent.Action.SECTION_CHANGED, -1);
        }
    }

    abstract void notifyContainerIgnored(String containerId);

    public boolean hasContents() {
        // An ignored section counts as having contents; subclasses add their own checks.
        return mIgnored;
    }

    public boolean containsGeoStamp() {
        return containsGeoStamp;
    }

    public QuestionWrapper getQuestionRecursively(String questionId) {
        // By default this is the same as getQuestion; subclasses with nested content also search
        // that content.
        QuestionWrapper question = getQuestion(questionId);
        if (question != null) {
            return question;
        }
        return null;
    }

    public boolean hasError() {
        return mError != null;
    }

    abstract public boolean validate(QuestionWrapper trigger);

    public String getError() {
        return mError;
    }


    void notifyError() {
        notifyListeners(SectionEvent.Action.SECTION_ERROR, -1);
    }

    void notifyListeners(SectionEvent.Action action, int rowIndex) {
        // Wraps the action in an event that carries the row index; -1 marks an event for the whole
        // section.
        notifyListeners(SectionEvent.withIndex(this, action, rowIndex));
    }

    protected abstract void setChildrenLocked(boolean locked);

    abstract void updateDate(Date date);


    public void loadAnswers(com.cytario.forms.manage.models.datarecords.Section sectionDataRecord) throws FormLoadException {
        // Only the ignored flag is restored here; subclasses load their own answers after calling
        // this.
        mIgnored = sectionDataRecord.isIgnored();
    }

    public com.cytario.forms.manage.models.datarecords.Section createDataRecordSection() {
        // The record holds the section id, the type and the ignored flag.
        com.cytario.forms.manage.models.datarecords.Section sectionDataRecord = new com.cytario.forms.manage.models.datarecords.Section();
        sectionDataRecord.setSectionId(getSectionId());
        sectionDataRecord.setSectionType(mSection.getType());
        sectionDataRecord.setIgnored(mIgnored);
        return sectionDataRecord;
    }

}
