/*
 * Lets a phone or email question be filled from the device contacts. onLaunch starts the system
 * contact picker, and onResult reads the chosen contact through ContactResolver. Exactly one
 * number or address is written directly, and several are handed to DialogContactPickerRequest so
 * the user can choose. Multiple-choice questions receive the value as their free-text "other"
 * answer, other questions as their plain answer. Email values are appended to what is already
 * there, while phone values replace it.
 */
package com.cytario.prontoforms.requests;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ContactResolver;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.ChoiceAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import org.slf4j.event.Level;

/**
 * Contact picker for email and phone question data types.
 */
public class ActivityContactPickerRequest extends AbstractRequest
{
	/**
	 * Reading contacts is the only permission handed to the superclass.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS };

	public static RequestFactory createFactory()
	{
		return new RequestFactory()
		{
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form)
			{
				return new ActivityContactPickerRequest(activity, form);
			}
		};
	}

	public static void launch(AbstractFormActivity activity, QuestionWrapper question)
	{
		activity.launchRequest(question.getPath(), REQUEST_ACTIVITY_CONTACT_PICKER, null);
	}

	private ActivityContactPickerRequest(AbstractFormActivity activity, Form form)
	{
		super(activity, form, PERMISSIONS);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle extras)
	{
		Intent contactPacker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// If no app handles the pick intent, nothing is started and no message is shown.
		boolean supportedIntent = FeatureUtils.checkIntentSupported(getActivity(), contactPacker);
		if (supportedIntent)
		{
			LogUtils.log(ActivityContactPickerRequest.class, Level.INFO, "Leaving PF starting Contact Picker Activity");

			getActivity().startActivityForResult(contactPacker, REQUEST_ACTIVITY_CONTACT_PICKER);
		}
	}

	@SuppressWarnings({ "WeakerAccess" })
	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent data)
	{
		LogUtils.log(ActivityContactPickerRequest.class, Level.INFO, "Leaving Contact Picker Activity returned to PF");

		// A cancelled pick leaves the current answer untouched.
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				// data.getData() is the picked contact's URI; any exception in this block,
				// including a failed lookup, is caught below, logged and shown as a toast.
				ContactResolver resolver = new ContactResolver(getActivity().getContentResolver(), data.getData());
				if (QuestionDataType.PHONE.isType(question))
				{
					String[] phones = resolver.getPhoneNumbers();
					switch (phones.length)
					{
						case 0:
							Toast.makeText(getActivity(), getActivity().getString(R.string.PageActivityContactNoPhoneNumbers, resolver.getName()),
									Toast.LENGTH_LONG).show();

							// Because phone values replace the current answer, passing an empty
							// string clears any phone number already entered.
							addAnswer(question, "");

							break;
						case 1:
							addAnswer(question, phones[0]);
							break;
						default:
							// With two or more numbers the user chooses in a dialog, and no answer
							// is written here.
							DialogContactPickerRequest.launch(getActivity(), question, resolver.getName(), phones);
							break;
					}
				}
				else if (QuestionDataType.EMAIL.isType(question))
				{
					String[] emails = resolver.getEmails();
					switch (emails.length)
					{
						// Unlike the phone case, a contact without emails only shows a toast and
						// keeps the existing answer.
						case 0:

							Toast.makeText(getActivity(), getActivity().getString(R.string.PageActivityContactNoEmails, resolver.getName()),
									Toast.LENGTH_LONG).show();

							break;
						case 1:
							addAnswer(question, emails[0]);
							break;
						default:
							DialogContactPickerRequest.launch(getActivity(), question, resolver.getName(), emails);
							break;
					}
				}
			}
			catch (Exception e)
			{
				String message = getActivity().getString(R.string.PageActivityContactFailedToRetrieve);
				Log.e(Constants.TAG, message, e);

				LogUtils.log(ActivityContactPickerRequest.class, Level.INFO, "Failed to retried contact information", e);

				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Routes the value to the "other" text of a multiple-choice question or to the plain answer,
	 * merging it with the current value through formatValue.
	 */
	private void addAnswer(QuestionWrapper question, String newValue)
	{
		if (QuestionType.isMultipleChoice(question.getType()))
		{
			ChoiceAnswerProvider provider = (ChoiceAnswerProvider) question.getAnswerProvider();
			String currentValue = provider.getOther();
			provider.setOther(formatValue(question, currentValue, newValue));
		}
		else
		{
			String currentValue = question.getAnswer();
			question.setAnswer(formatValue(question, currentValue, newValue));
		}
	}

	private String formatValue(QuestionWrapper question, String currentValue, String newValue)
	{
		// Email can store multiple values
		if (QuestionDataType.EMAIL.isType(question))
		{
			// Joins the new address onto the existing ones with "; " as the separator.
			return StringUtil.append(currentValue, newValue, "; ");
		}

		// Every non-email type, phone included, simply replaces the current value.
		return newValue;
	}
}
