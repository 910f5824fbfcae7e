/*
 * Starts the device camera app so that it writes its picture straight into a file created in
 * advance in the attachment store, then turns that file into an attachment for a camera or sketch
 * pad question. onLaunch stores the expected file path on the question's AttachmentAnswerProvider
 * as the pending attachment path before the camera starts. onResult reads that path back and
 * clears it, so the two calls share state through the provider and not through the returned
 * intent. The factory and launch method let the form activity build this request and send the
 * camera result back to it by request code.
 */
package com.cytario.prontoforms.requests;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytario.forms.Attachment;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Photographs a new picture with the camera application for camera and sketch pad questions.
 */
public class ActivityCameraRequest extends AbstractRequest
{
	/**
	 * Prefix for generated camera file names; onLaunch passes it to generateFilename together with
	 * the JPEG extension.
	 */
	public static final String CAMERA_FILE_PREFIX = "photo_";

	/**
	 * Handed to the superclass, which is given the camera and external-storage write permissions
	 * this request needs.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static RequestFactory createFactory()
	{
		return new RequestFactory()
		{
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form)
			{
				return new ActivityCameraRequest(activity, form);
			}
		};
	}

	/**
	 * The question is identified by its path and the request by REQUEST_ACTIVITY_CAMERA; no extras
	 * are passed.
	 */
	public static void launch(AbstractFormActivity activity, QuestionWrapper question)
	{
		activity.launchRequest(question.getPath(), REQUEST_ACTIVITY_CAMERA, null);
	}

	private ActivityCameraRequest(AbstractFormActivity activity, Form form)
	{
		super(activity, form, PERMISSIONS);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle extras)
	{
		AttachmentStore store = AttachmentStore.getInstance();

		// When the store cannot write to the SD card, nothing happens at all: no camera and no
		// dialog.
		if (store.canWriteSDFile())
		{
			Intent checkIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Checks that some app can handle the capture intent; if none can, the missing-feature
			// dialog below is shown instead.
			boolean result = FeatureUtils.ensureApplication(getActivity(), checkIntent);

			if (result)
			{
				// The file must exist before the camera runs, because its location is what the
				// camera is told to write into through EXTRA_OUTPUT.
				File imageFile = store.createNewSDFile(store.generateFilename(CAMERA_FILE_PREFIX, Constants.JPEG_EXT));

				// Store the name ready to post processing - although we don't have the data, we can guess what it will be.
				AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
				provider.setPendingAttachmentPath(imageFile.getPath());

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Wraps the file in a FileProvider content URI; the authority string has to match
				// a provider declared by the app, or this call fails.
				Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.prontoforms.mobileforms.data.fileprovider", imageFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

				// In addition to the flag on the intent, each package that can resolve the capture
				// intent is given read and write access to the URI.
				List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				LogUtils.log(ActivityCameraRequest.class, Level.INFO,
						String.format("Leaving PF starting Camera Activity %s isRequireNewPicture: %s", getActivity(), question.isRequireNewPicture()));

				// The result comes back through the form activity to onResult under the same
				// request code.
				getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_CAMERA);

			}
			else
			{
				BasicDialog dialog = BasicDialog.newInstance(R.string.MissingFeatureTitle, R.string.MissingFeatureCameraMessage);
				// Allows the dialog to be shown even after the activity's state has been saved.
				DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), dialog, "missingFeature");
			}
		}
	}

	@SuppressWarnings({ "WeakerAccess" })
	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent data)
	{
		LogUtils.log(ActivityCameraRequest.class, Level.INFO, "Leaving Camera Activity returned to PF " + getActivity());

		AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
		// The size is decoded before the result code is checked, so a cancelled capture only
		// reaches the delete below.
		String imagePath = FileUtils.toLowercaseExtension(provider.getPendingAttachmentPath());
		ImageUtil.Size size = ImageUtil.decodeImageSize(imagePath, false);

		LogUtils.log(ActivityCameraRequest.class, Level.INFO, String.format("Photographed file path: %s, size: %s", imagePath, size));

		// Clear no matter what
		provider.setPendingAttachmentPath(null);

		// A cancelled capture leaves only the empty pre-created file, which is removed quietly.
		if (resultCode != Activity.RESULT_OK)
		{
			if (!TextUtils.isEmpty(imagePath))
			{
				FileUtils.deleteFile(imagePath);
			}
			return;
		}

		// Any file that does not decode to a positive width and height shows the corrupted-image toast.
		if (size.height > 0 && size.width > 0)
		{
			if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(imagePath))
			{
				// Only camera and sketch pad questions get an attachment; for any other type the
				// captured file is left where it is.
				if (QuestionType.CAMERA.isType(question.getType()))
				{
					onPhotoCaptureResult(question, imagePath);
				}
				else if (QuestionType.SKETCHPAD.isType(question.getType()))
				{
					onSketchPadResult(question, imagePath);
				}
			}
		}
		else
		{
			// The pending path was already cleared above, so the user has to take the picture
			// again.
			Toast.makeText(getActivity(), R.string.ErrorMessageCorruptedCameraImage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A camera photo keeps the generated name of the captured file; a null attachment from the
	 * store adds nothing.
	 */
	private void onPhotoCaptureResult(QuestionWrapper question, String imagePath)
	{
		AttachmentStore finder = AttachmentStore.getInstance();
		DataRecordMetadata metadata = getForm().getDataRecordMetadata();
		String filename = FileUtils.getFilename(imagePath);
		Attachment attachment = finder.createImageAttachment(metadata, question.getQuestion(), filename, imagePath, false);
		if (attachment != null)
		{
			addAttachment(question, imagePath, attachment);
		}
	}

	private void onSketchPadResult(QuestionWrapper question, String imagePath)
	{
		AttachmentStore finder = AttachmentStore.getInstance();
		DataRecordMetadata metadata = getForm().getDataRecordMetadata();

		// The captured file's extension goes through ensureExtension with the JPEG extension, and
		// the result becomes the extension of a new name with the sketchpad_ prefix.
		String filename = ImageUtil.ensureExtension(FileUtils.getExtension(imagePath), Constants.JPEG_EXT);
		filename = finder.generateFilename("sketchpad_", filename);

		Attachment attachment = finder.createImageAttachment(metadata, question.getQuestion(), filename, imagePath, false);
		if (attachment != null)
		{
			addAttachment(question, imagePath, attachment);

			// Open the new attachment in the sketch pad for editing
			ActivitySketchPadRequest.launch(getActivity(), question, attachment.getPath(), false);
		}
	}

	/**
	 * Adds the attachment, then either deletes the captured source file when the form deletes
	 * attachments, or asks the media scanner to index it.
	 */
	private void addAttachment(QuestionWrapper question, String imagePath, Attachment attachment)
	{
		AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
		provider.addAttachment(attachment);
		if (getForm().deleteAttachments())
		{
			FileUtils.deleteFile(imagePath);
		}
		else
		{
			// Scan the new photo so it is immediately present in Gallery / Photos
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File imageFile = new File(imagePath);
			// The scan broadcast uses a plain file URI, not the FileProvider URI that was given to
			// the camera.
			Uri contentUri = Uri.fromFile(imageFile);
			scanIntent.setData(contentUri);

			getActivity().sendBroadcast(scanIntent);
		}
	}
}
