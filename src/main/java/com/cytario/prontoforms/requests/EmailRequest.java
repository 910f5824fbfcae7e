/*
 * Opens an email client addressed to a question's answer, but only after the answer passes
 * validation. launch just queues the request with the activity under the email request code.
 * onLaunch does the work, and onResult is left empty because nothing is read back.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.QuestionActionLauncher;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DialogUtils;

public class EmailRequest extends AbstractRequest {

	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new EmailRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(), REQUEST_EMAIL_LAUNCH, null);
	}

	private EmailRequest(AbstractFormActivity activity, Form form) {
		super(activity, form);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		// If validate() fails, this method shows nothing and launches nothing.
		if (question.validate()) {
			String emails = question.getAnswer(",");
			if (!TextUtils.isEmpty(emails)) {
				emails = emails.replaceAll("[\\s,]", ";");
				QuestionActionLauncher.launchEmailClient(getActivity(), emails);
			} else {
				// A valid but empty answer gets the invalid-answer message instead of an email
				// client.
				DialogUtils.showAllowingStateLoss(
						getActivity().getSupportFragmentManager(),
						BasicDialog.newInstance(R.string.ErrorMessageInvalidAnswer),
						"invalidanswer");
			}
		}
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent payload) {
		// no such functionality for this kind of request
	}
}
