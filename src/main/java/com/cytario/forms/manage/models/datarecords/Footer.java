/*
 * Holds the footer answers in a list that starts empty; the getter returns that same list, so
 * changes made through it change the footer.
 */
package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers of a repeat section's footer questions.
 */
public class Footer {
    private List<QuestionAnswer> answers = new ArrayList<>();

    public List<QuestionAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<QuestionAnswer> answers) {
        this.answers = answers;
    }
}
