/*
 * Starts a call or a text message to a phone number taken from a validated answer. For a
 * multi-select choice question, onLaunch reads the selected answers; for other questions, it reads
 * the plain answer. A single number goes to launchPhoneClient, which uses the question's SMS and
 * dial flags to open the SMS client, the dialer or a chooser between them. Two or more selected
 * numbers open a choice dialog set up by getAction. An empty number shows the invalid-answer
 * dialog.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.QuestionActionLauncher;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.MultipleChoiceAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DialogUtils;

import java.util.List;

public class PhoneRequest extends AbstractRequest {
	
	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new PhoneRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(), REQUEST_PHONE_LAUNCH, null);
	}

	private PhoneRequest(AbstractFormActivity activity, Form form) {
		super(activity, form);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		if (question.validate()) {
			String phoneNumber;
			if (QuestionType.isMultiSelectChoice(question.getType())) {
				MultipleChoiceAnswerProvider ap = (MultipleChoiceAnswerProvider) question.getAnswerProvider();
				List<String> values = ap.getAnswers();
				// No selections pass null, which lands on the invalid-answer dialog in
				// launchPhoneClient.
				if (values.isEmpty()) {
					launchPhoneClient(question, null);
				} else if (values.size() == 1) {
					launchPhoneClient(question, values.get(0));
				} else {
					// With two or more selections, the dialog gets the action code from getAction
					// and the provider's first answer.
					QuestionActionLauncher.MultiChoiceDialog dialog = QuestionActionLauncher.MultiChoiceDialog.newInstance(
							getAction(question), ap.getFirstAnswer());
					DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), dialog, "multichoiceaction");
				}
			} else {
				phoneNumber = question.getAnswer();
				launchPhoneClient(question, phoneNumber);
			}
		}
	}

	private void launchPhoneClient(QuestionWrapper question, String phoneNumber) {
		// Null and empty numbers both fail this check and show the invalid-answer dialog.
		if (!TextUtils.isEmpty(phoneNumber)) {
			// With both links the user chooses between calling and texting. With SMS alone the SMS
			// client opens. Otherwise, including when neither flag is set, the dialer opens.
			if (question.providesSmsLink() && question.providesDialLink()) {
				QuestionActionLauncher.PhoneOrSMSDialog.newInstance(
						phoneNumber).show(getActivity().getSupportFragmentManager(),
								"phoneorsms");
			} else if (question.providesSmsLink()) {
				QuestionActionLauncher.launchSMSClient(getActivity(), phoneNumber);
			} else {
				QuestionActionLauncher.launchPhoneClient(getActivity(), phoneNumber);
			}
		} else {
			BasicDialog.newInstance(R.string.ErrorMessageInvalidAnswer).show(
					getActivity().getSupportFragmentManager(),
					"invalidanswer");
		}
	}

	/**
	 * Maps the link flags to a launcher action code for the multi-choice dialog, following the
	 * same branch order as launchPhoneClient.
	 */
	private int getAction(QuestionWrapper question) {
		// SMS takes priority over dial-only. A question with neither link still gets LAUNCH_PHONE.
		if (question.providesSmsLink() && question.providesDialLink())
			return QuestionActionLauncher.LAUNCH_PHONE_SMS;
		else if (question.providesSmsLink())
			return QuestionActionLauncher.LAUNCH_SMS;
		return QuestionActionLauncher.LAUNCH_PHONE;
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent payload) {
		// no such functionality for this kind of request
	}
}
