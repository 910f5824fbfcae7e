/*
 * Looks up a stored answer by question id, and a question definition by its label.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.Question;

public interface AnswerContainer
{
    public abstract QuestionAnswer getQuestionAnswer(String questionId);
    public abstract Question getQuestionByLabel(String label);
}
