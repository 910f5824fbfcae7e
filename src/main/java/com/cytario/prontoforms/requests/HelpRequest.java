/*
 * Shows a question's help content in the form the question's help type names. onLaunch branches on
 * that type. A YouTube video opens through the launcher, HTML text is shown in a web-view dialog,
 * and a web link opens either in an external browser or in that same dialog. Any other type gets a
 * short error toast. Nothing comes back from these, so onResult is empty.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.cytario.forms.Form;
import com.cytario.forms.HelpType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.QuestionActionLauncher;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.WebviewDialog;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DialogUtils;

public class HelpRequest extends AbstractRequest {

	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new HelpRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(), REQUEST_HELP_LAUNCH, null);
	}

	private HelpRequest(AbstractFormActivity activity, Form form) {
		super(activity, form);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		HelpType helpType = question.getHelpType();
		// Types are checked against these literal names in order. A type that matches none of them
		// ends in the error toast.
		if (helpType.isType("YouTubeVideo")) {
			QuestionActionLauncher.launchYouTubeVideo(getActivity(), Uri.parse(helpType.getHelpData().getVideoUrl()));
		} else if (helpType.isType("HtmlText")) {
			String content = helpType.getHelpData().getHtmlText();
			// Both web-view branches use the "webview" tag. This one builds the dialog from HTML
			// content, the other from a parsed Uri.
			DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), WebviewDialog.newInstance(content), "webview");
		} else if (helpType.isType("WebLink")) {
			// getLinkExternal gives a Boolean that can be null. Null and false both keep the link
			// inside the web-view dialog, and only true opens an external browser.
			if (helpType.getHelpData().getLinkExternal() != null && helpType.getHelpData().getLinkExternal()) {
				QuestionActionLauncher.launchBrowserExternal(getActivity(), helpType.getHelpData().getUrl());
			} else {
				DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), WebviewDialog.newInstance(Uri.parse(helpType.getHelpData().getUrl())), "webview");
			}
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.ErrorMessageHelpContent), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent payload) {
		// no such functionality for this kind of request
	}
}
