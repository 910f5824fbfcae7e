/*
 * Sets a section's ignored flag, to a value fixed at construction, whenever the action runs; the
 * question and target id passed to execute are not used. toString gives a text such as "Set
 * section [Name] NOT ignored".
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.SectionWrapper;

public class SectionIgnoredActionExecutor extends ActionExecutor {

    private SectionWrapper mSection;
    private boolean mSectionIgnored;

    public SectionIgnoredActionExecutor(SectionWrapper section, boolean sectionIgnored) {
        mSection = section;
        mSectionIgnored = sectionIgnored;
    }

    @Override
    public void execute(QuestionWrapper question, String targetQuestionId) {
        mSection.setIgnored(mSectionIgnored);
    }

    @Override
    public String toString() {
        return String.format("Set section [%s] %signored", mSection.getSection().getName(), mSectionIgnored ? "" : "NOT ");
    }
}
