/*
 * Opens the browser on a URL taken from a question's answer when a URL request is launched from a
 * form. The static launch method queues the request through the activity using the question's
 * path. onLaunch later gets the wrapper, validates it, and takes the URL from a plain answer or
 * from a multi-select choice. A multi-select with several answers shows a choice dialog instead of
 * opening anything. An empty URL shows an invalid-answer dialog.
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

public class URLRequest extends AbstractRequest {

    /**
     * Returns a factory, so callers can build instances without the private constructor.
     */
    public static AbstractRequest.RequestFactory createFactory() {
        return new AbstractRequest.RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new URLRequest(activity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity activity, QuestionWrapper wrapper) {
        activity.launchRequest(wrapper.getPath(), REQUEST_URL_LAUNCH, null);
    }

    private URLRequest(AbstractFormActivity activity, Form form) {
        super(activity, form);
    }

    /**
     * Nothing is launched when the answer fails validation. This method shows no dialog for that
     * case.
     */
    @Override
    public void onLaunch(QuestionWrapper wrapper, Bundle data) {
        if (!wrapper.validate()) {
            return;
        }

        String url;
        if (QuestionType.isMultiSelectChoice(wrapper.getType())) {
            MultipleChoiceAnswerProvider answerProvider = (MultipleChoiceAnswerProvider) wrapper.getAnswerProvider();
            List<String> answers = answerProvider.getAnswers();
            // With two or more selections the user has to pick one, so a dialog is shown and this
            // call ends. The dialog's action is the external browser launch when the question
            // links externally.
            if (answers.size() > 1) {
                boolean fromQuickForm = wrapper.linkExternal();
                DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                        QuestionActionLauncher.MultiChoiceDialog.newInstance(fromQuickForm ? QuestionActionLauncher.LAUNCH_BROWSER_EXTERNAL : QuestionActionLauncher.LAUNCH_BROWSER, answerProvider.getFirstAnswer()),
                                      "multichoiceaction");
                return;
            } else {
                // Zero answers give a null URL, which falls through to the invalid-answer dialog.
                // A single answer is used directly.
                url = answers.isEmpty() ? null : answers.get(0);
            }

        } else {
            url = wrapper.getAnswer();
        }

        if (!TextUtils.isEmpty(url)) {
            QuestionActionLauncher.launchBrowser(getActivity(),
                    url, wrapper.linkExternal());
        } else {
            DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                    BasicDialog.newInstance(R.string.ErrorMessageInvalidAnswer),
                            "invalidanswer");
        }
    }

    /**
     * This request handles no result.
     */
    @Override
    public void onResult(QuestionWrapper wrapper, int resultCode, Intent data) {

    }

}
