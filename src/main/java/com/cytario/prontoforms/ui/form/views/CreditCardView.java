/*
 * Shows a credit-card question as a launch button plus a details panel and a status panel.
 * onAnswerChanged reads the CreditCardAnswerProvider's transaction: an approved one replaces the
 * button with the charged amount and redacted card number, and any other result keeps the button
 * visible next to the status. A click opens the card dialog only when the transaction holds a
 * positive amount. Otherwise it shows a dialog naming the question configured to supply that
 * amount.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.MissingCCAmountDialog;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.CreditCardAnswerProvider;
import com.cytario.prontoforms.requests.DialogLaunchCreditCardRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import org.slf4j.event.Level;

class CreditCardView extends QuestionView
	implements View.OnClickListener {

	private Button button;
	private View details;
	private TextView number;
	private TextView amount;
	private View statusDetails;
	private TextView status;

	public CreditCardView(ViewGroup parent) {
		super(parent);
		
		initializeCreditCardView();
	}

	private void initializeCreditCardView() {
		
		addContentView(R.layout.question_creditcard);

		button = (Button)findViewById(R.id.question_clickable);
		button.setOnClickListener(this);

		details = findViewById(R.id.question_creditcard_details);
		amount = (TextView)details.findViewById(R.id.question_creditcard_amount);
		number = (TextView)details.findViewById(R.id.question_creditcard_number);

		statusDetails = findViewById(R.id.question_creditcard_status_details);
		status = (TextView)statusDetails.findViewById(R.id.question_creditcard_status);
	}

	@Override
	protected void onQuestionChanged(QuestionWrapper question) {
		super.onQuestionChanged(question);

		// The button label is formatted with the provider's gateway name.
		button.setText(getContext().getString(R.string.DefaultCreditCardButtonText, getProvider().getGateway()));
	}

	@Override
	protected void onAnswerChanged() {
		super.onAnswerChanged();

		CreditCardAnswerProvider cc = getProvider();
		if(cc.isAnswered()) {
			
			CreditCardTransaction transaction = cc.getTransaction();
			// The status text is shown for every answered transaction, approved or not.
			status.setText(getLocalResponseCode(transaction.getResponseCode()));
			if(transaction.isApproved()) {
				
				button.setVisibility(View.GONE);
				details.setVisibility(View.VISIBLE);
				
				// StringUtil.ensure is given "Unknown" as the fallback for each of the two values.
				amount.setText(StringUtil.ensure(transaction.getChargedAmount(), "Unknown"));
				number.setText(StringUtil.ensure(transaction.getRedactedCardNumber(), "Unknown"));
			} else {
				details.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
			}
			statusDetails.setVisibility(View.VISIBLE);
		} else {
			// When unanswered, both panels are hidden and only the button remains.
			details.setVisibility(View.GONE);
			statusDetails.setVisibility(View.GONE);
			
			button.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onAttributesChanged() {
		super.onAttributesChanged();
		
		button.setEnabled(!question.isReadonly());
	}

	@Override
	protected void onLocked() {
		button.setEnabled(false);
	}

	@Override
	public void onClick(View view) {
		if (ensureValidAmount()) {
			DialogLaunchCreditCardRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
		} else {
			String questionId = getQuestion().getControlConfiguration().getAmountQuestionId();
			String questionText = null;
			// If the amount question cannot be found, questionText stays null and the dialog is
			// still shown.
			try {
				questionText = getQuestion().findQuestion(questionId).getQuestionText();
			} catch (QuestionNotFoundException e) {}
			MissingCCAmountDialog dialog = MissingCCAmountDialog.newInstance(questionText);
			DialogUtils.show(getActivity().getSupportFragmentManager(), dialog, "missingCCAmountDialog");
		}
	}

	private boolean ensureValidAmount() {
		try {
			CreditCardTransaction transaction = getProvider().getTransaction();
			if (transaction != null) {
				String amount = transaction.getAmount();
				// Example: "12.50" is valid; "0", "-3" and "" are not; "abc" throws
				// NumberFormatException, which is logged below before returning false. A null
				// transaction also returns false.
				boolean valid = !TextUtils.isEmpty(amount) && Double.parseDouble(amount) > 0;
				return valid;
			}
		} catch (NumberFormatException e) {
			LogUtils.log(CreditCardView.class, Level.INFO, "Invalid number when parsing CC amount", e);
			Log.e(Constants.TAG, "Invalid amount number!", e);
		}
		return false;
	}
	
	private String getLocalResponseCode(String responseCode) {
		// Matching is case-sensitive; any other code, including null, maps to the generic error
		// string.
		if("Approved".equals(responseCode))
			return getContext().getString(R.string.CreditCardResponseCodeApproved);
		else if("Declined".equals(responseCode))
			return getContext().getString(R.string.CreditCardResponseCodeDeclined);
		else if("Cancelled".equals(responseCode))
			return getContext().getString(R.string.CreditCardResponseCodeCancelled);
		
		return getContext().getString(R.string.CreditCardResponseCodeError);
	}

	private CreditCardAnswerProvider getProvider() {
		return (CreditCardAnswerProvider)question.getAnswerProvider();
	}

	public static class Factory extends QuestionViewFactory.TypeBasedFactory {

		public Factory() {
			super(QuestionType.CREDITCARD);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent) {
			return new CreditCardView(parent);
		}

	}

}
