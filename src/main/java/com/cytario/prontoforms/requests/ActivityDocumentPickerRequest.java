/*
 * Opens the system document picker for any file type and copies each chosen document into the
 * attachment store. The results are then added to the question's AttachmentAnswerProvider in one
 * batch. No permissions are handed to the superclass, because access comes from the URIs the
 * picker returns.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.Intents;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to Intent ACTION_OPEN_DOCUMENT intent
 * Can open an attachment of any type.
 */
public class ActivityDocumentPickerRequest extends AbstractRequest
{
	public static RequestFactory createFactory()
	{
		return new RequestFactory()
		{
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form)
			{
				return new ActivityDocumentPickerRequest(activity, form);
			}
		};
	}

	public static void launch(AbstractFormActivity activity, QuestionWrapper question)
	{
		activity.launchRequest(question.getPath(), REQUEST_ACTIVITY_DOCUMENT_PICKER, null);
	}

	private ActivityDocumentPickerRequest(AbstractFormActivity activity, Form form)
	{
		super(activity, form, null);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle extras)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.setType("*/*");

		// Multiple selection is offered only when the question allows more than one attachment;
		// with a limit of 1 or less the picker returns a single document.
		if (question.getMaxAttachmentLimit() > 1)
		{
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		// If the check fails, the same intent is still started, wrapped in a chooser, with the
		// same request code.
		if (FeatureUtils.checkIntentSupported(getActivity(), intent, false))
		{
			// If the check fails, the same intent is started inside a chooser with the same
			// request code.
			getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_DOCUMENT_PICKER);
		}
		else
		{
			getActivity().startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.MainActivityDataRecordDownloadTitle)),
					REQUEST_ACTIVITY_DOCUMENT_PICKER);
		}
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// extractUris gathers the URIs from the result, whether one document or several was
			// chosen.
			Uri[] uris = Intents.extractUris(data);
			List<Attachment> attachments = new ArrayList<Attachment>(uris.length);
			for (Uri uri : uris)
			{
				String name = FileUtils.getFileNameFromUri(getActivity(), uri);
				AttachmentStore finder = AttachmentStore.getInstance();

				String extension = FileUtils.getExtension(name);
				// The stored file gets a generated name with an empty prefix and the original
				// extension, while the picked display name is still passed on as name.
				String filename = finder.generateFilename("", extension);
				Attachment attachment = finder.createFileAttachment(getForm().getDataRecordMetadata(), question, getActivity().getContentResolver(), uri, name, filename);

				// Documents the store could not turn into attachments are skipped; the rest are
				// still added, and an empty list is added when none succeed.
				if (attachment != null)
				{
					attachments.add(attachment);
				}
			}

			((AttachmentAnswerProvider) question.getAnswerProvider()).addAttachments(attachments);
		}
	}
}
