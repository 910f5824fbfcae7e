package com.cytario.prontoforms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.ui.BrandingActivity;
import com.cytario.prontoforms.ui.ReconcileRequestReceiver;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.Patterns;
import com.cytario.prontoforms.utils.ViewUtils;

/**
 * Sends a forgot-password request for the entered email and closes once that request succeeds. It
 * also hosts the reconcile and portal reminder dialogs.
 */
public class ForgotPasswordActivity extends BrandingActivity implements PortalReminderDialog.onPortalReminderListener, ReconcileVerifiedDialog.ReconcileListener {
	private static final String PORTAL_REMINDER_DIALOG_TAG = "PORTAL_REMINDER_DIALOG_TAG";
	private static final String PORTAL_REMINDER_PROMPT_DIALOG_TAG = "PORTAL_REMINDER_PROMPT_DIALOG_TAG";
	private RequestAdapter mFormsManagerRequestAdapter;
	private BroadcastReceiver mReconcileReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		final String EMAIL = getString(R.string.support_email);
		final String PHONE_NUMBER = getString(R.string.support_phone_number);
		final TextView helpText = (TextView)findViewById(R.id.help_text);
		helpText.setText(getString(R.string.ForgotPasswordActivityInfoText, EMAIL, PHONE_NUMBER));

		final RestrictionSettings restrictions = RestrictionSettings.getInstance(this);
		// When copying is restricted, the support email and phone cannot be selected.
		if (!restrictions.canCopy())
			helpText.setTextIsSelectable(false);

		mFormsManagerRequestAdapter = new RequestAdapter(this) {

			@Override
			public void onRequestComplete(Request request) {
				// Other request types are ignored here. A failed request leaves the screen open.
				if(request instanceof Request.ForgotPassword){
					final Exception ex = request.getException();
					if(ex == null && request.isSuccessful())
					{
						// A result is set only when started for a result.
						if(getCallingActivity() != null)
							setResult(Activity.RESULT_OK);
						finish();
					}
				}
			}
		};

		mReconcileReceiver = new ReconcileRequestReceiver(this, mFormsManagerRequestAdapter) {
			@Override
			public void showPortalReminderDialog() {
				// Allowing state loss lets the dialog appear even if a broadcast arrives after
				// state was saved.
				DialogUtils.showAllowingStateLoss(getSupportFragmentManager(), PortalReminderDialog.newInstance(), PORTAL_REMINDER_DIALOG_TAG);
			}

			@Override
			public void onRequestSuccessful(ReconcileRequest request) {

			}
		};

		final Button sendButton = (Button)findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				forgotPassword();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener and receiver are active only between onResume and onPause, so results are
		// handled only while this screen is in front.
		ApplicationManager.getInstance().registerRequestListener(mFormsManagerRequestAdapter);

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("prontoforms.intent.action.UPDATE_PROGRESS");
		intentFilter.addAction("prontoforms.intent.action.REQUEST_COMPLETED");
		intentFilter.addAction("prontoforms.intent.action.REQUEST_ERROR");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReconcileReceiver, intentFilter);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Runs after onResume has registered the listener, so anything the manager delivers here
		// reaches it.
		ApplicationManager.getInstance().checkPendingResults();
		ApplicationManager.getInstance().checkPendingError();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReconcileReceiver);
		ApplicationManager.getInstance().unregisterRequestListener(mFormsManagerRequestAdapter);
		super.onPause();
	}

	private void forgotPassword()
	{
		final EditText emailView = (EditText)findViewById(R.id.email);
		final String email = emailView.getText().toString();
		
		// An empty or malformed email shows an error on the field and sends nothing.
		if(TextUtils.isEmpty(email) == false && Patterns.isEmail(email)) {
			ViewUtils.hideKeyboard(emailView);

			final Request request = new Request.ForgotPassword();
			request.setAdditionalInfo(email);
			ApplicationManager.getInstance().processRequest(request);
		} else {
			emailView.setError(getString(R.string.ForgotPasswordActivityEmailIncorrect));
			emailView.requestFocus();
		}
	}

	@Override
	public void onStartReconcile(boolean userInitiated) {
		final ReconcileRequest request = new ReconcileRequest.Reconcile();
		request.setUserConfirmed(true);
		request.setUserInitiated(userInitiated);
		ApplicationManager.getInstance().processRequest(request);
	}

	@Override
	public void onPortalReminderDismissed() {
		final UserSettings settings = UserSettings.getInstance();
		// The prompt replaces the reminder only once the first upload is confirmed. Otherwise
		// dismissal ends there.
		if (settings.isFirstUploadConfirmed())
		{
			final PortalReminderPromptDialog dialog = PortalReminderPromptDialog.newInstance();
			DialogUtils.replace(getSupportFragmentManager(), dialog, PORTAL_REMINDER_DIALOG_TAG, PORTAL_REMINDER_PROMPT_DIALOG_TAG);
		}
	}
}
