/*
 * Holds footer questions; unlike most lists in these models, this one is null until assigned.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.List;

public class Footer {
    private List<QuestionItem> questions;

    public List<QuestionItem> getQuestions() {
        return questions;
    }
}
