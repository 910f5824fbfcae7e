/*
 * A horizontal banner that shows an error message, a details link and a close button, inflated
 * from a layout. The details text is not shown inline but lives in an AlertDialog that is created
 * once, on first need, and reused. Tapping the link creates the dialog if needed, passes it to a
 * listener, then shows it. show and hide slide the banner in and out, dismiss hides it and
 * notifies a listener, and setError fills both texts from a PresentableError.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytario.prontoforms.utils.AnimUtils;

public class ErrorView extends LinearLayout {

	private TextView message;
	private TextView details;
	private ImageButton closeButton;
	/**
	 * Created by ensureDetailsDialog and reused after that; setDetails replaces its message each
	 * time.
	 */
	private AlertDialog detailsDialog;

	private OnDetailsClickListener detailsClickListener;
	private OnDismissListener dismissListener;

	public interface OnDismissListener {

		void onDismiss();
	}

	public interface OnDetailsClickListener {

		void onDetailsClicked(AlertDialog detailsDialog);
	}

	/**
	 * Set as soon as an animation starts; while slide-out is still playing the view is still
	 * VISIBLE, so this flag lets show run slide-in again.
	 */
	private boolean visible;

	public ErrorView(Context context) {
		super(context);
		initialize();
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		setOrientation(LinearLayout.HORIZONTAL);

		// With this as the root the layout is attached to the banner, so the lookups below find
		// its children.
		View content = LayoutInflater.from(getContext()).inflate(R.layout.error_status, this);

		closeButton = (ImageButton) content.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		message = (TextView) content.findViewById(R.id.status_text);

		details = (TextView) content.findViewById(R.id.details);
		details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs before the callback so the listener never receives a null dialog.
				ensureDetailsDialog();

				if (detailsClickListener != null) {
					detailsClickListener.onDetailsClicked(detailsDialog);
				}

				detailsDialog.show();
			}
		});
	}

	public void setDismissable(boolean dismissable) {
		closeButton.setVisibility(dismissable ? VISIBLE : GONE);
	}

	public final void show() {
		if (getVisibility() == GONE || !visible) {

			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in);
			anim.setAnimationListener(new AnimUtils.AnimationListenerAdapter() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// Removes the finished animation from the view.
					clearAnimation();
				}
			});

			visible = true;
			setVisibility(VISIBLE);

			startAnimation(anim);
		}
	}

	public final void hide() {
		// Does nothing when the banner is GONE or INVISIBLE.
		if (getVisibility() == VISIBLE) {

			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);
			anim.setAnimationListener(new AnimUtils.AnimationListenerAdapter() {

				@Override
				public void onAnimationEnd(Animation animation) {
					clearAnimation();
					// GONE is set only after slide-out ends, so the banner stays on screen while
					// it animates.
					setVisibility(GONE);
				}
			});

			visible = false;
			startAnimation(anim);
		}
	}

	public final void dismiss() {

		hide();
		// The listener is told even when hide did nothing because the banner was already hidden.
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	public void setMessage(int resId) {
		message.setText(resId);
	}

	public void setMessage(CharSequence value) {
		message.setText(value);
	}

	public String getMessage() {
		return message.getText().toString();
	}

	public void setDetails(int resId) {
		ensureDetailsDialog();

		// getText keeps any styling in the resource text.
		detailsDialog.setMessage(getContext().getText(resId));
	}

	public void setDetails(CharSequence value) {
		ensureDetailsDialog();

		detailsDialog.setMessage(value);
	}

	public void setOnDetailsClickListener(OnDetailsClickListener detailsClickListener) {
		this.detailsClickListener = detailsClickListener;
	}

	public void setOnDismissListener(OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setError(PresentableError error) {
		setMessage(error.message);
		// Called even when details are null; the dialog is still created, but the link is hidden
		// below.
		setDetails(error.details);

		details.setVisibility(TextUtils.isEmpty(error.details) ? GONE : VISIBLE);
	}

	private void ensureDetailsDialog() {
		if (detailsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.MainActivityErrorDetailsTitle);
			builder.setPositiveButton(android.R.string.ok, null);

			detailsDialog = builder.create();
		}
	}
}
