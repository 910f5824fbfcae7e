/*
 * Base view for every form question. It inflates a shared frame with the label, error text,
 * validation-exception banner, help/email/URL/phone/clear icons, lock icon and comment box, and
 * gives subclasses a content area to fill. setQuestion drives the lifecycle: onQuestionChanged
 * runs only when the bound question id changes, then onAttributesChanged and updateAnswer run
 * every time. updateAnswer calls onAnswerChanged and, for locked questions, onLocked. The question
 * and pageFragment fields are shared with subclasses, and pageFragment must be set before any icon
 * is clicked, since the listeners ask it for the activity.
 */
package com.cytario.prontoforms.ui.form.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.forms.CollapsibleQuestionWrapper;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionCategory;
import com.cytario.prontoforms.PageFragment;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.EmailRequest;
import com.cytario.prontoforms.requests.HelpRequest;
import com.cytario.prontoforms.requests.PhoneRequest;
import com.cytario.prontoforms.requests.URLRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.ViewUtils;

public abstract class QuestionView extends LinearLayout
{
	private static final String ASTERISK = "*";

	public QuestionView(ViewGroup parent)
	{
		// The parent supplies only the Context; this view is not added to it here.
		super(parent.getContext());
		initializeQuestionView();
	}

	private void initializeQuestionView()
	{
		// Passing this as the root attaches the inflated frame as children of this LinearLayout.
		inflate(getContext(), R.layout.question, this);

		mContainer = findViewById(R.id.question_container);
		mHeader = (LinearLayout)findViewById(R.id.question_header);
		mContent = (LinearLayout)findViewById(R.id.question_content);
		labelText = (TextView)findViewById(R.id.question_label);
		// When the label takes focus the soft keyboard is hidden, so moving focus from a text
		// field to the label closes it.
		labelText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					ViewUtils.hideKeyboard(v);
				}
			}
		});
		errorText = (TextView)findViewById(R.id.error_text);

		mValidationExceptionText = (TextView)findViewById(R.id.validation_exception);

		helpIcon = (ImageView)findViewById(R.id.question_help_URL);
		// The icon listeners read question and pageFragment at click time, so they follow whatever
		// question is bound later.
		helpIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HelpRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
			}
		});

		emailIcon = (ImageView)findViewById(R.id.question_launch_email);
		emailIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EmailRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
			}
		});

		urlIcon = (ImageView)findViewById(R.id.question_launch_url);
		urlIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				URLRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
			}
		});

		phoneIcon = (ImageView)findViewById(R.id.question_launch_phone);
		phoneIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhoneRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
			}
		});

		clearIcon = (ImageView)findViewById(R.id.question_clear);
		clearIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearAnswer();
			}
		});

		mLockIconView = findViewById(R.id.question_lock);

		mCommentContainer = (ViewGroup)findViewById(R.id.comment_container);
		mCommentTitle = (TextView) findViewById(R.id.comment_title);
		// The comment text box is created in code and placed into its container from the layout.
		mCommentValue = new BaseTextBox(getContext());
		ViewGroup mCommentValueContainer = (ViewGroup) findViewById(R.id.comment_value_container);
		mCommentValueContainer.addView(mCommentValue);
		mCommentError = (TextView)findViewById(R.id.comment_error);
	}

	public final FragmentActivity getActivity()
	{
		return pageFragment.getActivity();
	}

	public final QuestionWrapper getQuestion()
	{
		return question;
	}

	public final void setQuestion(QuestionWrapper question)
	{
		// Rebinding a question with the same id skips per-question setup and only refreshes
		// attributes and answer. For example, binding Q1 and then Q1 again skips
		// onQuestionChanged, while binding Q2 runs it. The argument must be non-null, since its id
		// is read.
		if (this.question == null || !this.question.getId().equals(question.getId()))
		{
			this.question = question;
			// The plain tag holds the question id and a keyed tag holds the label, so both can be
			// read back from the view.
			setTag(this.question.getId());
			setTag(R.id.tag_question_label, this.question.getLabel());
			onQuestionChanged(this.question);
		}
		// Attributes are refreshed before the answer, and the lock is applied last inside
		// updateAnswer.
		onAttributesChanged();
		updateAnswer();
	}

	public final PageFragment getPageFragment()
	{
		return pageFragment;
	}

	public final void setPageFragment(PageFragment pageFragment)
	{
		this.pageFragment = pageFragment;
	}

	public final void setClearIconVisible(boolean isVisible)
	{
		clearIcon.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public final void updateAnswer()
	{
		onAnswerChanged();
		// onLocked runs after onAnswerChanged so that disabling wins over enabled states set while
		// rebuilding.
		if (question.isLocked())
		{
			onLocked();
		}
	}

	public final void updateErrorMessage()
	{
		updateErrorViews();
	}

	public void updateAttributes()
	{
		onAttributesChanged();
	}

	protected final void addContentView(int resource)
	{
		inflate(getContext(), resource, mContent);
	}

	protected final void addContentView(View child)
	{
        mContent.addView(child);
	}

	/**
	 * Package-private hook called by clearAnswer; subclasses in this package can override it.
	 */
	void onClear()
	{
		question.clearAnswer();
	}

	protected void onQuestionChanged(QuestionWrapper question)
	{
		// Setup help icons
		if (question instanceof CollapsibleQuestionWrapper)
		{
			// Collapsible questions show no header, so their icon visibility is left as it was.
			mHeader.setVisibility(GONE);
		}
		else
		{
			mHeader.setVisibility(VISIBLE);

			helpIcon.setVisibility(question.getHelpType() != null ? VISIBLE : GONE);
			emailIcon.setVisibility(QuestionDataType.EMAIL.isType(question) && question.providesLink() ? VISIBLE : GONE);
			urlIcon.setVisibility(QuestionDataType.URL.isType(question) && question.providesLink() ? VISIBLE : GONE);
			// The phone icon appears for PHONE data when either a dial or an SMS link is provided.
			phoneIcon.setVisibility(QuestionDataType.PHONE.isType(question) && (question.providesDialLink() || question.providesSmsLink()) ? VISIBLE : GONE);
		}

		// Setup Comment Views
		if (question.hasComment()) {
			// Only TEXTBOX and TEXTAREA comments change the input setup: single-line with a Done
			// action, or multi-line. Any other control type keeps the box's existing settings.
			switch (QuestionType.fromValue(question.getComment().getControlType())) {
				case TEXTBOX:
					mCommentValue.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
					mCommentValue.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
					break;

				case TEXTAREA:
					mCommentValue.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					break;

				default:
					break;
			}
		}
	}

	protected void onAnswerChanged()
	{
		updateErrorViews();

		// Update Comment Views
		mCommentValue.setOnTextChangedListener(null);
		// The listener was cleared just before, so loading the stored comment is not written back
		// through setCommentAnswer; a fresh listener is attached afterwards.
		mCommentValue.setText(question.getCommentAnswer());
		mCommentValue.setOnTextChangedListener(new CommentChangeListener());
	}

	protected void onAttributesChanged()
	{
        updateErrorViews();

        if (!(question instanceof CollapsibleQuestionWrapper))
        {
            CharSequence labelTextToShow = question.getQuestionText();
            if (question.isRequired())
            {
                // Required questions get " *" appended, so "Name" shows as "Name *".
                labelTextToShow = labelTextToShow + " " + ASTERISK;
            }
            labelText.setText(labelTextToShow);
        }

        // getLockView can be overridden, so a subclass may return null to have no lock icon.
        if (getLockView() != null)
        {
            getLockView().setVisibility(question.isReadonly() ? VISIBLE : GONE);
        }

        // A collapsed collapsible question hides its whole container.
        mContainer.setVisibility(question instanceof CollapsibleQuestionWrapper && ((CollapsibleQuestionWrapper)question).isCollapsed() ? GONE : VISIBLE);

		// Comment attributes
		if (question.isCommentVisible()) {
			String commentText = question.getComment().getQuestionText();
			mCommentContainer.setVisibility(View.VISIBLE);

			if (question.getComment().getRequired()) {
				commentText = commentText + " " + ASTERISK;
			}
			mCommentTitle.setText(commentText);
		} else {
			mCommentContainer.setVisibility(View.GONE);
			mCommentTitle.setText(null);
		}
	}

	private void updateErrorViews()
	{
		// An answer-provider error takes precedence: its text is shown and the validation banner
		// is reset to white with no text. Otherwise any validation exception is shown instead.
		if (question.getAnswerProvider().hasError())
		{
			errorText.setText(question.getAnswerProvider().getError());
			errorText.setVisibility(VISIBLE);
			updateValidationExceptionView(Color.WHITE, Color.WHITE, null);
		}
		else
		{
			if (errorText.getVisibility() == VISIBLE)
			{
				errorText.setText(null);
				errorText.setVisibility(GONE);
			}

			ValidationExceptionWrapper validationException = question.getValidationExceptionWrapper();

			if (validationException != null)
			{
				// The exception's category index is looked up in the question's data record to get
				// its colors. A blank color falls back to white, while a non-blank value that
				// Color.parseColor cannot read throws IllegalArgumentException.
				int exceptionIndex = validationException.getExceptionCategoryIndex();

				ValidationExceptionCategory category = question.getDataRecordWrapper().getExceptionCategory(exceptionIndex);

				int bgColor = Color.WHITE;

				if (!LangUtils.isEmpty(category.getBackgroundColor()))
				{
					bgColor = Color.parseColor(category.getBackgroundColor());
				}

				int borderColor = Color.WHITE;

				if (!LangUtils.isEmpty(category.getBorderColor()))
				{
					borderColor = Color.parseColor(category.getBorderColor());
				}

				updateValidationExceptionView(bgColor, borderColor, validationException.getException().getExceptionText());
			}
			else
			{
				updateValidationExceptionView(Color.WHITE, Color.WHITE, null);
			}
		}

		// The comment error is shown or hidden on its own, whatever the state of the answer error.
		String commentError = question.getCommentError();
		if (!LangUtils.isEmpty(commentError)) {
			mCommentError.setText(commentError);
			mCommentError.setVisibility(View.VISIBLE);
		} else {
			mCommentError.setText(null);
			mCommentError.setVisibility(View.GONE);
		}
	}

	private void updateValidationExceptionView(int backgroundColor, int borderColor, String exceptionText)
	{
		// The container background must be a LayerDrawable with two ColorDrawable layers for
		// border and main color. mutate() keeps these color changes from spreading to other views
		// sharing the same drawable state.
		LayerDrawable containerBackground = (LayerDrawable)mContainer.getBackground();

		containerBackground.mutate();

		ColorDrawable containerBackgroundColor = (ColorDrawable)containerBackground.findDrawableByLayerId(R.id.question_background_border);

		if (borderColor != containerBackgroundColor.getColor())
		{
			containerBackgroundColor.setColor(borderColor);
		}

		containerBackgroundColor = (ColorDrawable)containerBackground.findDrawableByLayerId(R.id.question_background_main);

		if (backgroundColor != containerBackgroundColor.getColor())
		{
			containerBackgroundColor.setColor(backgroundColor);
		}

		mValidationExceptionText.setText(exceptionText);
		// The banner is hidden when the text is null or empty.
		mValidationExceptionText.setVisibility(LangUtils.isEmpty(exceptionText) ? GONE : VISIBLE);
	}

	protected View getLockView()
	{
		return mLockIconView;
	}

	/**
	 * Called by the clear icon: shows a confirmation toast, clears through onClear, then hides the
	 * keyboard.
	 */
	public void clearAnswer()
	{
		Toast.makeText(getContext(), R.string.AnswerClearedMessage, Toast.LENGTH_SHORT).show();
		onClear();
		ViewUtils.hideKeyboard(this);
	}

	/**
	 * Subclasses disable their own inputs here; updateAnswer calls it only for locked questions.
	 */
	protected abstract void onLocked();

	public final void requestQuestionFocus()
	{
		
	}

	/**
	 * Protected so subclasses can reach the clear icon; setClearIconVisible toggles it between
	 * VISIBLE and GONE.
	 */
	protected ImageView clearIcon;

	private TextView labelText;
	private TextView errorText;
	private TextView mValidationExceptionText;
	private ImageView helpIcon;
	private ImageView emailIcon;
	private ImageView urlIcon;
	private ImageView phoneIcon;
	private View mLockIconView;
	protected QuestionWrapper question;
	protected PageFragment pageFragment;
	private ViewGroup mCommentContainer;
	private TextView mCommentTitle;
	private BaseTextBox mCommentValue;
	private TextView mCommentError;

	private LinearLayout mHeader;
	private View mContainer;
	private LinearLayout mContent;


	/**
	 * Only the final comment value is stored in the question; per-keystroke changes are ignored.
	 */
	private class CommentChangeListener implements BaseTextBox.OnTextChangedListener {
		@Override
		public void onTextChanged(Editable s) {

		}

		@Override
		public void onFinalValue(String value) {
			question.setCommentAnswer(value);
		}

	}
}
