/*
 * Base class for objects that react to question events and compute answers from other questions.
 * Subclasses register the questions they read, and fireInitialEvent sends them one synthetic
 * answer-and-error-changed event through their own onQuestionEvent.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

import java.util.HashSet;
import java.util.Set;

public abstract class FormExpert {

    /**
     * A set, so registering the same question twice keeps one entry; getDependencies returns this
     * live set.
     */
    private final Set<QuestionWrapper> mDependencies = new HashSet<QuestionWrapper>();

    public abstract void onQuestionEvent(QuestionEvent event);

    public Set<QuestionWrapper> getDependencies(){
        return mDependencies;
    }

    protected void addQuestionDependency(QuestionWrapper dependency) {
        mDependencies.add(dependency);
    }

    protected void fireInitialEvent(QuestionWrapper focusedQuestion){
        QuestionEvent initialEvent = new QuestionEvent.Builder(focusedQuestion, true)
                .setAnswerChanged(true)
                .setErrorMessageChanged(true)
                .build();
        onQuestionEvent(initialEvent);
    }
}
