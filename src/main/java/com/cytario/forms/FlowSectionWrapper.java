/*
 * Holds the questions of a non-repeating section in definition order, with an id lookup, and
 * passes section-level operations on to each question. These operations are locking, clearing,
 * date updates, validation and answer loading. The constructor wraps the question that follows one
 * containing a collapsible question in a CollapsibleQuestionWrapper. It also records whether any
 * question carries a page skip and whether any visible question is a geostamp. Ordered scans serve
 * next-question, label and preceding-question queries. The preceding-question check passes to the
 * parent page once the section's own questions are exhausted or the container is reached.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.QuestionItem;
import com.cytario.forms.manage.models.formdefinitions.Section;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FlowSectionWrapper extends SectionWrapper {

    public static final String TYPE = "Flow";

    private boolean containsSkip;
    private List<QuestionWrapper> mQuestions = new ArrayList<>();
    private Map<String, QuestionWrapper> mQuestionLookup = new HashMap<>();

    public FlowSectionWrapper(PageWrapper parent, Section section) {
        super(parent, section);
        boolean isLastQuestionCollapsible = false;
        for (QuestionItem item : section.getQuestions()) {
            QuestionWrapper questionWrapper;
            // The flag marks the question right after a collapsible-container question. For Q1
            // (contains collapsible), Q2, Q3: Q1 is a plain wrapper, Q2 becomes collapsible and
            // clears the flag, and Q3 is plain and checked again. A collapsible wrapper never sets
            // the flag, so two collapsible wrappers never follow each other.
            if (isLastQuestionCollapsible) {
                questionWrapper = new CollapsibleQuestionWrapper(this, item.getQuestion());
                isLastQuestionCollapsible = false;
            } else {
                questionWrapper = new QuestionWrapper(this, item.getQuestion());
                isLastQuestionCollapsible = questionWrapper.containsCollapsibleQuestion();
            }
            containsSkip = containsSkip || questionWrapper.containsPageSkip();
            mQuestions.add(questionWrapper);
            // Questions with a duplicate id both stay in mQuestions, but the lookup keeps the
            // later one.
            mQuestionLookup.put(questionWrapper.getId(), questionWrapper);
            // Hidden questions do not count towards the inherited geostamp flag.
            if (!questionWrapper.isHidden())
                containsGeoStamp = containsGeoStamp || QuestionType.GEOSTAMP.isType(questionWrapper.getType());
        }
    }

    public List<QuestionWrapper> getQuestions() {
        return mQuestions;
    }

    public boolean containsSkip() {
        return containsSkip;
    }

    @Override
    protected void setChildrenLocked(boolean locked) {
        for (QuestionWrapper question : mQuestions) {
            question.setLocked(locked);
        }
    }

    @Override
    void notifyContainerIgnored(String controllerQuestionId) {
        for (QuestionWrapper question : getQuestions()) {
            question.notifyContainerIgnored(controllerQuestionId);
        }
    }

    @Override
    public void clearAnswers() {
        for (QuestionWrapper question : mQuestions) {
            // Controlled and read-only questions keep their answers.
            if (!question.isControlled() && !question.isReadonly()) {
                question.resetAnswer();
            }
        }
    }

    @Override
    public void updateDate(Date now) {
        for (QuestionWrapper question : mQuestions) {
            question.updateDate(now);
        }
    }

    @Override
    public boolean hasContents() {
        // Section-level contents from the superclass count first; otherwise any answered question
        // makes the section non-empty.
        boolean hasContents = super.hasContents();

        if (hasContents) {
            return true;
        }

        for (QuestionWrapper question : mQuestions) {
            if (question.isAnswered()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public QuestionWrapper getQuestion(String questionId) {
        return mQuestionLookup.get(questionId);
    }

    @Override
    public boolean isQuestionPreceding(QuestionWrapper target, AbstractWrapper container) {
        // Looks for the target among this section's questions up to the container's own position.
        // If the target is not there, the parent page continues the search, with this section as
        // the container.
        for (QuestionWrapper question : mQuestions) {
            if (Objects.equals(question.getPath(), container.getPath())) {
                break;
            }
            if (Objects.equals(question.getId(), target.getId())) {
                return true;
            }
        }
        return mParent.isQuestionPreceding(target, this);
    }

    /**
     * The first question in order with a page-skip target decides the next page. If no question
     * has one, the result is null.
     */
    public String getNextPageId() {
        for (QuestionWrapper question : getQuestions()) {
            String destPageId = question.getPageSkipPageId();
            if (destPageId != null)
                return destPageId;
        }
        return null;
    }

    @Override
    public QuestionWrapper getNextQuestion(QuestionWrapper question) {
        // The bound stops at the second-to-last question, so the last question and any unknown
        // question both yield null.
        for (int i = 0; i < mQuestions.size() - 1; i++) {
            if (question.getId().equals(mQuestions.get(i).getId())) {
                return mQuestions.get(i + 1);
            }
        }
        return null;
    }

    @Override
    public QuestionWrapper getQuestionByLabel(String questionLabel) {
        for (QuestionWrapper question : mQuestions) {
            if (LangUtils.equals(questionLabel, question.getLabel())) {
                return question;
            }
        }
        return null;
    }

    @Override
    public boolean hasError() {
        if (super.hasError()) {
            return true;
        }
        for (QuestionWrapper question : getQuestions()) {
            if (question.getAnswerProvider().hasError()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean validate(QuestionWrapper initiator) {
        boolean valid = true;
        // The initiator is skipped. Every other question is still validated, because &= does not
        // short-circuit, and hidden questions run validate() but do not affect the result.
        for (QuestionWrapper question : getQuestions()) {
            if (question.equals(initiator)) {
                continue;
            }
            boolean viewIsValid = question.validate();
            if (question.isHidden()) {
                continue;
            }
            valid &= viewIsValid && !question.getAnswerProvider().hasError();
        }
        return valid;
    }

    @Override
    public void loadAnswers(com.cytario.forms.manage.models.datarecords.Section section) throws FormLoadException {
        // Section-level data loads first, then each answer goes to the question with its id. An
        // answer whose id is not in this section gets null from getQuestion, and loadAnswer on it
        // throws NullPointerException.
        super.loadAnswers(section);
        for (QuestionAnswer answer : section.getAnswers()) {
            final QuestionWrapper question = getQuestion(answer.getQuestionId());
            question.loadAnswer(answer);
        }
    }
}
