/*
 * Adds a collapsed flag to a question wrapper and, when the flag really changes, notifies the
 * parent's listeners with an event marked as an attribute and collapse change.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.prontoforms.form.QuestionEvent;

public class CollapsibleQuestionWrapper extends QuestionWrapper {
	private boolean mCollapsed;

	public CollapsibleQuestionWrapper(AbstractWrapper parent, Question question) {
		super(parent, question);
	}
	
	public boolean isCollapsed() {
		return mCollapsed;
	}
	
	public void setCollapsed(boolean collapsed) {
		if (mCollapsed != collapsed) {
			mCollapsed = collapsed;
			// An ignored question still stores the new state but sends no event.
			if (isIgnored()) {
				return;
			}

			QuestionEvent event = new QuestionEvent.Builder(this,
					mParent.isDataRecordLoading())
					.setAttributeChanged(true).setCollapsedChanged(true)
					.build();

			mParent.notifyListeners(event);
		}
	}
}
