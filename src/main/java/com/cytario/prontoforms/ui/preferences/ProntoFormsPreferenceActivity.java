/*
 * Hosts the settings screen: it shows ProntoFormsPreferenceFragment under a toolbar and listens
 * for background requests while it is in the foreground. It implements the listeners of the
 * preference dialogs and forwards each callback to the fragment, which it finds by the tag it was
 * added with. The RequestAdapter handles login-token results by showing an error dialog or opening
 * the returned address in a browser. The ReconcileRequestReceiver opens the change-password screen
 * when a reconcile reports an expired password, and it shows the portal reminder. Both are
 * registered in onResume and removed in onPause, so they are active only while the screen is
 * resumed.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.RequestAdapter;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.PortalReminderDialog;
import com.cytario.prontoforms.PortalReminderPromptDialog;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ReconcileVerifiedDialog;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.ReconcileRequestReceiver;
import com.cytario.prontoforms.ui.ScreenLockProtectedActivity;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.FeatureUtils;

public class ProntoFormsPreferenceActivity extends ScreenLockProtectedActivity
		implements PortalReminderDialog.onPortalReminderListener,
		ReconcileVerifiedDialog.ReconcileListener,
		CustomPhotoQualityDialog.Listener, FeedbackDialog.Listener, 
		PositiveFeedbackDialog.Listener, ResetDialog.Listener, 
		WebPortalWarningDialog.Listener {
	
	/**
	 * Tag shared by the reminder dialog and the step that replaces it with the prompt, so the
	 * second step can find the first.
	 */
	private static final String PORTAL_REMINDER_DIALOG_TAG = "PORTAL_REMINDER_DIALOG_TAG";
	private static final String PORTAL_REMINDER_PROMPT_DIALOG_TAG = "PORTAL_REMINDER_PROMPT_DIALOG_TAG";
	
	/**
	 * Registered with ApplicationManager only between onResume and onPause.
	 */
	private RequestAdapter mRequestAdapter;
	private BroadcastReceiver mReconcileReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preference);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// After the activity is recreated, the fragment manager restores the fragment by itself,
		// so adding it again would create a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container_fragment,
							new ProntoFormsPreferenceFragment(),
							ProntoFormsPreferenceFragment.class.getSimpleName()).commit();
		}
		
		// Only LoginToken requests are handled here; all other request types, and unsuccessful
		// login tokens, are ignored.
		mRequestAdapter = new RequestAdapter(this) {
			@Override
			public void onRequestComplete(Request request) {
				if(request instanceof Request.LoginToken) {
					// A successful login token with no additional info shows the error dialog.
					// When it succeeds with request code ADMIN_PORTAL_REQUEST, the additional info is
					// opened as a URI.
					if(request.isSuccessful() && request.getAdditionalInfo() == null) {
						LoginTokenErrorDialog.newInstance().show(ProntoFormsPreferenceActivity.this.getFragmentManager(),LoginTokenErrorDialog.class.getSimpleName());
					} else if(request.isSuccessful() && request.getRequestCode() == ProntoFormsPreferenceFragment.ADMIN_PORTAL_REQUEST) {
						Intent webLoginIntent = new Intent(Intent.ACTION_VIEW);
						// The additional info is turned into a string and parsed as the URI to
						// open.
						webLoginIntent.setData(Uri.parse(request.getAdditionalInfo().toString()));
						// The intent is started only if something on the device can handle it;
						// otherwise nothing happens.
						if(FeatureUtils.checkIntentSupported(ProntoFormsPreferenceActivity.this,webLoginIntent)) {
							ProntoFormsPreferenceActivity.this.startActivity(webLoginIntent);
						}
					}
				}
			}
		};
		
		mReconcileReceiver = new ReconcileRequestReceiver(this, mRequestAdapter) {
			@Override
			public void onRequestSuccessful(ReconcileRequest request) {
				// Only a Reconcile request that reports an expired password leads to the
				// change-password screen.
				if(request instanceof ReconcileRequest.Reconcile && request.isPasswordExpired()) {
					ProntoFormsPreferenceActivity.this.startActivity(ChangePasswordActivity.makeExpiredIntent(ProntoFormsPreferenceActivity.this));
				}
			}
			
			@Override
			public void showPortalReminderDialog() {
				// This dialog uses the support fragment manager, while the preference dialogs in
				// this activity use the framework manager.
				DialogUtils.showAllowingStateLoss(ProntoFormsPreferenceActivity.this.getSupportFragmentManager(), PortalReminderDialog.newInstance(), PORTAL_REMINDER_DIALOG_TAG);
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();

		ApplicationManager manager = ApplicationManager.getInstance();
		manager.registerRequestListener(mRequestAdapter);

		IntentFilter intentFilter = new IntentFilter();
		// The three broadcast actions the reconcile receiver listens for.
		intentFilter.addAction("prontoforms.intent.action.UPDATE_PROGRESS");
		intentFilter.addAction("prontoforms.intent.action.REQUEST_COMPLETED");
		intentFilter.addAction("prontoforms.intent.action.REQUEST_ERROR");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReconcileReceiver,intentFilter);

		// The pending checks run after the listener and receiver are both registered, so whatever
		// they deliver has somewhere to go.
		manager.checkPendingResults();
		manager.checkPendingError();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Undoes both registrations from onResume so that no callbacks reach a paused activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReconcileReceiver);
		ApplicationManager.getInstance().unregisterRequestListener(mRequestAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's Up button acts the same as Back.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each dialog callback below finds the fragment by the class-name tag used in onCreate and
	 * calls its method of the same name.
	 */
	@Override
	public void onPositiveFeedback() {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onPositiveFeedback();
	}

	@Override
	public void onNegativeFeedback() {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onNegativeFeedback();
	}

	@Override
	public void onRateApp() {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onRateApp();
	}

	@Override
	public void onSendSuggestion() {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onSendSuggestion();
	}

	@Override
	public void onLoadWebPortal() {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onLoadWebPortal();
	}

	@Override
	public void onPhotoQualityChanged(String value) {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onPhotoQualityChanged(value);
	}

	@Override
	public void onReset() {
		((ProntoFormsPreferenceFragment) getFragmentManager().findFragmentByTag(ProntoFormsPreferenceFragment.class.getSimpleName())).onReset();
	}

	@Override
	public void onStartReconcile(boolean all) {
		//process the request
		ReconcileRequest request = new ReconcileRequest.Reconcile();
		// Marking the request as user-confirmed records that the user started it from the dialog.
		// The request is then handed to ApplicationManager to run.
		request.setUserConfirmed(true);
		ApplicationManager.getInstance().processRequest(request);
	}
	
	@Override
	public void onPortalReminderDismissed() {
		// The follow-up prompt appears only if the first upload has been confirmed; it replaces
		// the reminder dialog found under the reminder tag.
		if(UserSettings.getInstance().isFirstUploadConfirmed()) {
			DialogUtils.replace(getSupportFragmentManager(), PortalReminderPromptDialog.newInstance(), PORTAL_REMINDER_DIALOG_TAG, PORTAL_REMINDER_PROMPT_DIALOG_TAG);
		}
	}
}
