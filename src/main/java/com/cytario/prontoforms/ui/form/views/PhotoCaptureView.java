/*
 * Camera question view that reuses the attachment gallery behaviour of AttachmentGalleryView. It
 * only sets the capture-button text and the request code that launches the camera dialog, and its
 * factory binds it to CAMERA questions.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.AbstractRequest;

public class PhotoCaptureView extends AttachmentGalleryView
{

	protected PhotoCaptureView(ViewGroup parent)
	{
		super(parent);
		initializePhotoCaptureView();
	}
	
	private void initializePhotoCaptureView()
	{
		setDefaultText(getContext().getString(R.string.DefaultCaptureButtonText));
		setLaunchRequestCode(AbstractRequest.REQUEST_DIALOG_LAUNCH_CAMERA);
	}
	
	

	public static class Factory extends QuestionViewFactory.TypeBasedFactory 
	{
		public Factory() 
		{
			super(QuestionType.CAMERA);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent) 
		{
			return new PhotoCaptureView(parent);
		}
	}
}
