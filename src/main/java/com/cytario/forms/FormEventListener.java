package com.cytario.forms;

import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SectionEvent;

/**
 * Receives the events a form's wrappers raise; register it on the DataRecordWrapper.
 */
public interface FormEventListener {

    void onQuestionEvent(QuestionEvent event);

    void onSectionEvent(SectionEvent event);

    void onPageEvent(PageEvent event);
}
