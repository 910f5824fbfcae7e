/*
 * A LinearLayout that inflates a text-question layout with a currency label, an editable value
 * field, a contacts button and a lock icon, and offers setters that style and control the value
 * field. Edits to the value field go through a private text watcher. The watcher passes each
 * change straight to an OnTextChangedListener, then reports the final value once typing has paused
 * for the set delay, by reposting one shared Runnable on this view. The contacts button forwards
 * clicks to an optional OnContactPickerClickListener, and the read-only and enabled setters switch
 * the field's focusability together with the button.
 */
package com.cytario.prontoforms.ui.form.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextWatcherAdapter;
import com.cytario.prontoforms.utils.ViewUtils;

public class BaseTextBox extends LinearLayout {

	/**
	 * Default debounce delay in milliseconds handed to postDelayed, used until setTextChangedDelay
	 * changes it.
	 */
	private static final int DEFAULT_DELAY = 300;
	private BaseTextBoxTextWatcher textWatcher;

	private OnContactPickerClickListener contactsListener;

	private EditText currencyText;

	private EditText valueText;

	private ImageButton contactsButton;
	private View mLockIconView;

	public BaseTextBox(Context context) {
		super(context);

		initializeTextBoxView();
	}

	private void initializeTextBoxView() {

		// Inflating attaches the layout's children to this view, so the findViewById calls below
		// can resolve them.
		inflate(getContext(), R.layout.question_text, this);

		textWatcher = new BaseTextBoxTextWatcher(this);
		currencyText = (EditText) findViewById(R.id.question_currency);
		valueText = (EditText) findViewById(R.id.question_value);
		mLockIconView = findViewById(R.id.text_box_question_lock);
		// Only the value field is watched; changes to the currency label raise no notifications.
		valueText.addTextChangedListener(textWatcher);

		contactsButton = (ImageButton) findViewById(R.id.question_contacts);
		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until a listener has been set.
				if(contactsListener != null)
					contactsListener.onContactPickerClicked();
			}
		});
	}

	public void setValueTextMinEms(int minEms) {
		valueText.setMinEms(minEms);
	}

	public void setValueTextAppearance(int attributeId) {
		valueText.setTextAppearance(getContext(), attributeId);
	}

	public void setValueTextBackground(int attributeId) {
		valueText.setBackgroundResource(attributeId);
	}

	public void setValueTextGravity(int gravity) {
		valueText.setGravity(gravity);
	}

	public void setValueTextColor(int color) {
		valueText.setTextColor(color);
	}

	public void setValueTextPadding(int left, int top, int right, int bottom) {
		valueText.setPadding(left, top, right, bottom);
	}

	public EditText getEditText() {
		return valueText;
	}

	public void requestKeyboardFocus() {

		// A disabled field, as set by setReadOnly or setEnabled(false), never takes focus or opens
		// the keyboard.
		if(!valueText.isEnabled()) return;

		// Focus and keyboard are requested 200 ms later, a fixed delay separate from the
		// text-change debounce delay.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				valueText.requestFocus();
				ViewUtils.showKeyboard(valueText);
			}
		}, 200);
	}

	public void clearKeyboardFocus() {
		// The keyboard is hidden only when this field holds focus, so calling this on an unfocused
		// box leaves other fields alone.
		if(valueText.isFocused()) {
			valueText.clearFocus();
			ViewUtils.hideKeyboard(valueText);
		}
	}

	/**
	 * The new delay applies from the next edit; a notification already posted keeps the delay it
	 * was posted with.
	 */
	public void setTextChangedDelay(int delay) {
		textWatcher.setTextChangedDelay(delay);
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		textWatcher.setOnTextChangeListener(listener);
	}

	public void setOnContactPickerClickListener(OnContactPickerClickListener listener) {
		contactsListener = listener;
	}

	public void setContactPickerVisible(boolean visible) {
		contactsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		// A visible button gets touchable_item_size pixels of right padding so the text does not
		// run under it.
		setValueTextRightPadding(visible);
	}
	public void setReadOnly(boolean readonly)
	{
		contactsButton.setEnabled(!readonly);
		valueText.setEnabled(!readonly);
		valueText.setFocusable(!readonly);
		valueText.setFocusableInTouchMode(!readonly);
	}

	public View getLockIconView()
	{
		return mLockIconView;
	}
	public void setHint(int resId) {
		// -1 means no hint; any other value must be a string resource ID.
		valueText.setHint(resId == -1 ? null : valueText.getContext().getString(resId));
	}

	public void setCurrencyText(String currencyString) {
		// A null or empty string hides the label instead of showing it blank.
		if (!TextUtils.isEmpty(currencyString)) {
			currencyText.setText(currencyString);
			currencyText.setVisibility(View.VISIBLE);
		} else {
			currencyText.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {

		// Comparing with the current text avoids a setText call, which would fire the text watcher
		// and move the cursor. For example, current "12" and new "12" does nothing, new null with
		// current "12" clears the field, and both empty does nothing.
		String editText = valueText.getText().toString();

		if(!TextUtils.isEmpty(text)) {
			if(!text.equals(editText)) {
				valueText.setText(text);
				int textLength = valueText.getText().length();
				// The cursor is moved to the end of the new text, so typing continues after it.
				if (textLength > 0) {
					valueText.setSelection(textLength);
				}
			}
		} else if(!TextUtils.isEmpty(editText)) {
			valueText.setText("");
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		valueText.setEnabled(enabled);
		valueText.setFocusable(enabled);
		valueText.setFocusableInTouchMode(enabled);
		contactsButton.setEnabled(enabled);
	}

	protected void setValueTextRightPadding(boolean isContactsIconVisible) {
		// When the button is hidden, the field's current right padding is kept as it is.
		int padding = isContactsIconVisible ? getResources().getDimensionPixelSize(R.dimen.touchable_item_size)
				: valueText.getPaddingRight();
		valueText.setPadding(valueText.getPaddingLeft(), valueText.getPaddingTop(), padding, valueText.getPaddingBottom());
	}

	/**
	 * Static, so it holds the box explicitly; posting on the box is how the delayed notification
	 * is scheduled and cancelled.
	 */
	private static class BaseTextBoxTextWatcher extends TextWatcherAdapter {

		private int textChangedDelay = DEFAULT_DELAY;
		private Runnable mNotifyListener;
		private OnTextChangedListener listener;
		private final BaseTextBox textBox;
		/**
		 * Latest text, read by mNotifyListener only when the delayed post finally runs.
		 */
		private String value;

		private BaseTextBoxTextWatcher(final BaseTextBox textBox) {
			this.textBox = textBox;
			this.mNotifyListener = new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onFinalValue(value);
				}
			};
		}

		public void setOnTextChangeListener(OnTextChangedListener listener) {
			this.listener = listener;
		}

		public void setTextChangedDelay(int textChangedDelay) {
			this.textChangedDelay = textChangedDelay;
		}

		@Override
		public final void afterTextChanged(Editable s) {
			// With no listener, nothing is recorded or scheduled.
			if(listener != null) {
				listener.onTextChanged(s);
				setPendingValue(s.toString());
			}
		}

		// Debounces change notifications: only the last value within the delay is reported
		private void setPendingValue(String value) {
			this.value = value;
			// Example with a 300 ms delay: "a" at 0 ms and "ab" at 100 ms; the second call removes
			// the first post, so onFinalValue("ab") runs once at about 400 ms.
			textBox.removeCallbacks(mNotifyListener);
			textBox.postDelayed(mNotifyListener, textChangedDelay);
		}

	}

	/**
	 * onTextChanged runs on every edit; onFinalValue runs once edits pause for the delay, and only
	 * while a listener is set.
	 */
	public interface OnTextChangedListener {
		void onTextChanged(Editable editable);
		void onFinalValue(String value);
	}

	public interface OnContactPickerClickListener {
		void onContactPickerClicked();
	}
}
