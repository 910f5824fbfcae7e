/*
 * Displays a question's attachments in a horizontal RecyclerView strip and offers a single capture
 * button. The button launches signature, camera or sketch-pad capture according to a code that
 * subclasses set, but an already answered signature asks for overwrite confirmation first. Tapping
 * a thumbnail opens a preview, passing either the attachment's bytes or its file path. Long
 * pressing asks to remove the attachment, and when scrolling comes to rest the first visible
 * position is stored as the provider's selection. onAnswerChanged reloads the adapter from the
 * answer provider and scrolls back to that stored selection, while onAttributesChanged and
 * onLocked toggle the button and the thumbnail listeners.
 */
package com.cytario.prontoforms.ui.form.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.cytario.forms.Attachment;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.AttachmentImageAdapter;
import com.cytario.prontoforms.ImageAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.requests.AbstractRequest;
import com.cytario.prontoforms.requests.ActivityImagePreviewRequest;
import com.cytario.prontoforms.requests.ActivitySignatureRequest;
import com.cytario.prontoforms.requests.DialogLaunchCameraRequest;
import com.cytario.prontoforms.requests.DialogLaunchSketchPadRequest;
import com.cytario.prontoforms.requests.DialogOverwriteRequest;
import com.cytario.prontoforms.requests.DialogRemoveRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public abstract class AttachmentGalleryView extends QuestionView implements View.OnClickListener, ImageAdapter.OnItemClickListener, ImageAdapter.OnItemLongClickListener
{
	/**
	 * Button label used when the question supplies none; subclasses can replace it through
	 * setDefaultText.
	 */
	private String defaultText;
	/**
	 * Chooses the launch in onClick: signature, camera or sketch pad. Any other value launches
	 * nothing.
	 */
	private int requestCode;

	private RecyclerView mAttachmentsRecyclerView;
	private Button button;

	protected AttachmentGalleryView(ViewGroup parent)
	{
		super(parent);
		initializePhotoCaptureView();
	}

	private void initializePhotoCaptureView()
	{
		addContentView(R.layout.question_attachment_gallery);
		mAttachmentsRecyclerView = (RecyclerView) findViewById(R.id.list);
		// Thumbnails scroll horizontally, in their normal order.
		mAttachmentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		AttachmentImageAdapter attachmentImageAdapter = new AttachmentImageAdapter();
		mAttachmentsRecyclerView.setAdapter(attachmentImageAdapter);

		mAttachmentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				// remember the first visible attachment once scrolling stops
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					// When no item is visible, this can be RecyclerView.NO_POSITION, which is
					// passed on unchanged.
					int position = layoutManager.findFirstVisibleItemPosition();
					onItemSelected(position);
				}
			}
		});

		// Only the click listener is attached here; the long-click listener is attached or removed
		// in onAttributesChanged, depending on whether the question is read-only.
		attachmentImageAdapter.setOnItemClickListener(this);
		button = (Button)findViewById(R.id.question_button);
		button.setOnClickListener(this);

		defaultText = getContext().getString(R.string.DefaultCaptureButtonText);
		// Defaults to camera capture until a subclass calls setLaunchRequestCode.
		requestCode = AbstractRequest.REQUEST_DIALOG_LAUNCH_CAMERA;
	}

    @Override
    protected void onQuestionChanged(@Nullable QuestionWrapper question)
    {
        super.onQuestionChanged(question);

        //use the question's button label, falling back to the default text
        String buttonText = getQuestion().getAttachmentButtonLabel();
        if (TextUtils.isEmpty(buttonText))
            buttonText = defaultText;

        button.setText(buttonText);
        button.setEnabled(!question.isReadonly());
    }

    @android.support.annotation.CallSuper
	@Override
	protected void onAnswerChanged()
	{
		super.onAnswerChanged();
		// The adapter is refilled before scrolling, so the stored selection refers to the current
		// attachment list.
		getAdapter().setAttachments(getProvider().getAttachments());
        mAttachmentsRecyclerView.scrollToPosition(getProvider().getSelection());
	}

	@Override
	protected void onLocked()
	{
		// Once the view is locked, the button is disabled and both thumbnail listeners are
		// removed, so taps and long presses on attachments do nothing.
		button.setEnabled(false);
		((ImageAdapter) (mAttachmentsRecyclerView.getAdapter())).setOnItemClickListener(null);
		((ImageAdapter) (mAttachmentsRecyclerView.getAdapter())).setOnItemLongClickListener(null);
	}

	protected final void setDefaultText(String text)
	{
		defaultText = text;
	}

	/**
	 * Only the signature, camera and sketch-pad codes are handled in onClick; any other code makes
	 * the button launch nothing, except for the signature overwrite case.
	 */
	protected final void setLaunchRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}

	/**
	 * Casts without checking, so the question's answer provider must be an
	 * AttachmentAnswerProvider.
	 */
	protected final AttachmentAnswerProvider getProvider()
	{
		return (AttachmentAnswerProvider) question.getAnswerProvider();
	}

	protected final AttachmentImageAdapter getAdapter()
	{
		return (AttachmentImageAdapter) mAttachmentsRecyclerView.getAdapter();
	}

	@Override
	public final void onClick(View view)
	{
		// Focus moves to this question before any dialog or activity is launched.
		requestQuestionFocus();

		// A signature that is already answered needs overwrite confirmation first. The dialog
		// carries the same code that selects signature capture below.
		if (QuestionType.SIGNATURE.isType(getQuestion().getType()) && getProvider().isAnswered())
		{
			String message = getContext().getString(R.string.SignatureOverwriteMessage);
			DialogOverwriteRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, message, AbstractRequest.REQUEST_ACTIVITY_SIGNATURE);
		}
		else
			switch (requestCode)
			{
				case AbstractRequest.REQUEST_ACTIVITY_SIGNATURE:
					ActivitySignatureRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
					break;
				case AbstractRequest.REQUEST_DIALOG_LAUNCH_CAMERA:
					DialogLaunchCameraRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
					break;
				case AbstractRequest.REQUEST_DIALOG_LAUNCH_SKETCHPAD:
					DialogLaunchSketchPadRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
					break;
			}

	}

	@Override
	public void onItemClick(int position)
	{
		requestQuestionFocus();

		// A position at or beyond the provider's list size is logged and ignored rather than
		// opening a preview.
		if (position >= getProvider().getAttachments().size())
		{
			LogUtils.log(AttachmentGalleryView.class, Level.ERROR, "Clicked attachment position is greater than list size");
			return;
		}

		Attachment attachment = getProvider().getAttachments().get(position);

		Bundle args = new Bundle();
		// In-memory attachments are sent to the preview as raw bytes, and all others as a file
		// path, each under its own extras key.
		if (attachment.isInMemory())
		{
			byte[] bytes = attachment.getData();
			args.putByteArray("prontoforms.intent.extra.BYTES", bytes);
		}
		else
		{
			String path = attachment.getPath();
			args.putString("prontoforms.intent.extra.FILEPATH", path);
		}

		ActivityImagePreviewRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, args);
	}

	@Override
	public boolean onItemLongClick(int position)
	{
		requestQuestionFocus();
		final Attachment att = getProvider().getAttachments().get(position);
		// The attachment to remove is identified to the dialog by its path.
		DialogRemoveRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, att.getPath());
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	public final void onNothingSelected(AdapterView<?> parent)
	{
	}

	public final void onItemSelected(int position)
	{
		// Scroll events can arrive before a question is bound, so the selection is stored only
		// once a question exists.
		if (question != null)
			getProvider().setSelection(position);
	}

	@Override
	protected void onAttributesChanged()
	{
		super.onAttributesChanged();
		// The button and long-press removal follow the read-only flag, while thumbnail clicks for
		// preview stay enabled.
		button.setEnabled(!question.isReadonly());
		((ImageAdapter) (mAttachmentsRecyclerView.getAdapter())).setOnItemLongClickListener(question.isReadonly() ? null : this);
	}
}
