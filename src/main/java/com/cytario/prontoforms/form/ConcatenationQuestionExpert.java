/*
 * Builds a question's answer by joining fixed text elements and the answers of referenced
 * questions, in definition order. The constructor marks the question as controlled, registers each
 * referenced question once as a dependency and builds the element list. Every answer change then
 * rebuilds the whole string.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ConcatenationElement;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConcatenationQuestionExpert extends BaseQuestionExpert {

	private static final String QUESTION_ELEMENT_TYPE = "Question"; //$NON-NLS-1$

	private final ArrayList<ConcatenationElementWrapper> mConcatenationElements = new ArrayList<ConcatenationElementWrapper>();
	
	public ConcatenationQuestionExpert(Form form, QuestionWrapper question, boolean isDefaultEval) throws QuestionNotFoundException {
		super(form, question);
		
		question.setIsControlled(true);
		
		addQuestionElementDependencies(question, question.getControlConfiguration().getConcatenationElements());
		
		if (isDefaultEval)
			fireInitialEvent(question);
	}
	
	private void addQuestionElementDependencies(QuestionWrapper question, List<ConcatenationElement> elements) throws QuestionNotFoundException {
		// dedup the dependents so each one is added only once
		HashMap<QuestionWrapper, Object> dependents = new HashMap<QuestionWrapper, Object>();
		for (ConcatenationElement element : elements) {
			if (StringUtil.equalsIgnoreCase(QUESTION_ELEMENT_TYPE, element.getElementType())) {
	    		QuestionWrapper dependentQuestion = question.findQuestion(element.getQuestionId());
	    		if (!dependents.containsKey(dependentQuestion)) {

	    			dependents.put(dependentQuestion, null);
	    			
	    			// hack to make sure dependent is initialized
	    			dependentQuestion.getAnswer();
	    			addQuestionDependency(dependentQuestion);
	    		}
	    		// An element is added for every occurrence, unlike the deduplicated dependencies,
	    		// so a question referenced twice appears twice in the result.
	    		mConcatenationElements.add(new ConcatenationElementWrapper(dependentQuestion, element.getDefaultText()));
			}
			else
				mConcatenationElements.add(new ConcatenationElementWrapper(element.getText()));
		}
	}
	
	@Override
	public void onQuestionEvent(QuestionEvent event) {
		if (event.isAnswerChanged() == false)
			return;

		if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), getQuestion()))
			return;

		StringBuilder sb = new StringBuilder();
		for (ConcatenationElementWrapper elementWrapper : mConcatenationElements) {
			// An element whose question is ignored contributes nothing, not even its default text.
			// For example, "Name: ", an ignored question and " done" give "Name:  done".
			if (elementWrapper.getQuestion() != null && elementWrapper.getQuestion().isIgnored())
				continue;
			sb.append(elementWrapper.getText());
		}
		getQuestion().setAnswer(sb.toString());
	}	
}
