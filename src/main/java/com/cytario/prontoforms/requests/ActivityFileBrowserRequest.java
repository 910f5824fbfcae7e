/*
 * Uses the app's own FileBrowserActivity to pick a file, starting in the directory browsed last,
 * and stores the chosen file as an attachment. onResult branches on the question type. A sketch
 * pad file becomes a sketchpad_-named image that is opened in the sketch pad, a camera question's
 * file becomes an image attachment, and any other type becomes a plain file attachment. Each
 * branch saves the file's parent directory in UserSettings, with the image flag set to true for
 * sketch pad and camera and false otherwise. onLaunch reads that directory back using
 * QuestionType.isImageBased as the flag.
 */
package com.cytario.prontoforms.requests;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Attachment;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.FileBrowserActivity;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.ImageUtil;

import java.io.File;

/**
 * Use FB to pick a file or photo from the file system. Need to be saved to the attachment store.
 */
public class ActivityFileBrowserRequest extends AbstractRequest
{
	/**
	 * Only external-storage write permission is handed to the superclass.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static RequestFactory createFactory()
	{
		return new RequestFactory()
		{
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form)
			{
				return new ActivityFileBrowserRequest(activity, form);
			}
		};
	}

	public static void launch(AbstractFormActivity activity, QuestionWrapper question)
	{
		activity.launchRequest(question.getPath(), REQUEST_ACTIVITY_FILEBROWSER, null);
	}

	private ActivityFileBrowserRequest(AbstractFormActivity activity, Form form)
	{
		super(activity, form, PERMISSIONS);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle extras)
	{
		// The same flag selects both the remembered directory and the browser mode passed to
		// makeIntent.
		boolean photoGraphBased = QuestionType.isImageBased(question.getType());

		String lastDir = getSettings().getLastBrowsedDirectory(photoGraphBased);
		Intent intent = FileBrowserActivity.makeIntent(getActivity(), lastDir, photoGraphBased);
		getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_FILEBROWSER);
	}

	@SuppressWarnings({ "WeakerAccess" })
	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent data)
	{
		// A cancelled browse changes nothing, not even the remembered directory.
		if (resultCode == Activity.RESULT_OK)
		{
			if (QuestionType.SKETCHPAD.isType(question.getType()))
			{
				onSketchPadResult(question, data);
			}
			else if (QuestionType.CAMERA.isType(question.getType()))
			{
				onCameraResult(question, data);
			}
			else
			{
				onAttachmentResult(question, data);
			}
		}
	}

	private void onSketchPadResult(QuestionWrapper question, Intent data)
	{
		String path = FileUtils.toLowercaseExtension(FileBrowserActivity.getResultFilepath(data));
		// The directory is everything before the last separator, e.g. "/sdcard/DCIM/a.jpg" gives
		// "/sdcard/DCIM"; a path without a separator makes lastIndexOf return -1, and substring
		// then throws.
		String lastDir = path.substring(0, path.lastIndexOf(File.separatorChar));
		getSettings().setLastBrowsedDirectory(lastDir, true);

		// Store the file
		AttachmentStore finder = AttachmentStore.getInstance();
		DataRecordMetadata metadata = getForm().getDataRecordMetadata();

		// The browsed file's extension goes through ensureExtension with the JPEG extension, and
		// the result becomes the extension of a new sketchpad_ name.
		String filename = ImageUtil.ensureExtension(FileUtils.getExtension(path), Constants.JPEG_EXT);
		filename = finder.generateFilename("sketchpad_", filename);

		// The browsed file is the source of the attachment and is not deleted afterwards.
		Attachment attachment = finder.createImageAttachment(metadata, question.getQuestion(), filename, path, false);
		if (attachment != null)
		{
			AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
			provider.addAttachment(attachment);

			// Always edit through the sketch pad
			ActivitySketchPadRequest.launch(getActivity(), question, attachment.getPath(), false);
		}
	}

	private void onCameraResult(QuestionWrapper question, Intent data)
	{
		String path = FileUtils.toLowercaseExtension(FileBrowserActivity.getResultFilepath(data));
		String lastDir = path.substring(0, path.lastIndexOf(File.separatorChar));
		getSettings().setLastBrowsedDirectory(lastDir, true);

		// Store the file
		AttachmentStore finder = AttachmentStore.getInstance();
		// A camera question keeps the file's original extension under a generated name with an
		// empty prefix.
		String filename = finder.generateFilename("", FileUtils.getExtension(path));
		Attachment attachment = finder.createImageAttachment(getForm().getDataRecordMetadata(), question.getQuestion(), filename, path, false);

		if (attachment != null)
		{
			AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
			provider.addAttachment(attachment);
		}
	}

	private void onAttachmentResult(QuestionWrapper question, Intent data)
	{
		String path = FileUtils.toLowercaseExtension(FileBrowserActivity.getResultFilepath(data));
		String lastDir = path.substring(0, path.lastIndexOf(File.separatorChar));
		// Saved under the non-image flag, so plain attachments and images remember separate
		// directories.
		getSettings().setLastBrowsedDirectory(lastDir, false);

		// Store the file
		AttachmentStore finder = AttachmentStore.getInstance();
		String filename = finder.generateFilename("", FileUtils.getExtension(path));
		// Unlike the camera and sketch pad branches, this uses the file attachment overload, which
		// takes the whole question and the source path.
		Attachment attachment = finder.createFileAttachment(getForm().getDataRecordMetadata(), question, path, filename);

		if (attachment != null)
		{
			AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
			provider.addAttachment(attachment);
		}
	}

	/**
	 * Shorthand for the UserSettings singleton, which holds the remembered directories between
	 * launches.
	 */
	private UserSettings getSettings()
	{
		return UserSettings.getInstance();
	}

}
