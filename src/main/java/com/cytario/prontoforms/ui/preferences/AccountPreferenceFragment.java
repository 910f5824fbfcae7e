/*
 * Shows the signed-in account's team, user and contact details as preference summaries read from
 * the local account-details table, and lets the user change some of them through dialogs. onCreate
 * builds the screen from the XML resource, asks ApplicationManager for account details, and caches
 * the nine clickable preferences in fields that updateSummaries and updateChangedSummary later
 * write into. Clicks go through onPreferenceClick, which opens a text, email, locale or time-zone
 * dialog, gating team-level and contact rows on the user being an admin. A dialog does not change
 * a summary itself; it sends the chosen value as an update request through
 * updateAccountUserDetails, and updateChangedSummary shows the value from an UpdatedUserInfo when
 * it is called.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cytario.forms.AccountDetails;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextWatcherAdapter;
import com.cytario.prontoforms.UpdatedUserInfo;
import com.cytario.prontoforms.data.AccountDetailsTable;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.Patterns;

import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class AccountPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	/**
	 * Preference keys looked up with findPreference; they must match the keys declared in
	 * R.xml.preferences_account, or findPreference returns null and the calls made on its result
	 * throw.
	 */
	public  static final String      TEAM_ID                    = "accountteamid";
	public  static final String      TEAM_NAME                  = "accountteamname";
	public  static final String      TEAM_TIER                  = "accounttier";
	public  static final String      TEAM_STATE                 = "accountstate";
	public  static final String      TEAM_EMAIL                 = "accountemail";
	public  static final String      TEAM_API_CALLS             = "accountapicalls";
	public  static final String      TEAM_DRS                   = "accountdrs";
	public  static final String      USER_ID                    = "accountuserid";
	public  static final String      USERNAME                   = "accountusername";
	public  static final String      USER_EMAIL                 = "useremail";
	public  static final String      USER_ROLE                  = "accountuserrole";
	public  static final String      USER_VERIFIED              = "accountuserverified";
	public  static final String      USER_FIRST_NAME            = "accountuserfirstname";
	public  static final String      USER_LAST_NAME             = "accountlastname";
	public  static final String      USER_DISPLAY_NAME          = "accountuserdisplayname";
	public  static final String      CONTACT_NAME               = "accountcontactname";
	public  static final String      CONTACT_EMAIL              = "accountcontactemail";
	public  static final String      CONTACT_PHONE              = "accountcontactphone";
	public  static final String      TEAM_LOCALE                = "accountteamlocale";
	public  static final String      TEAM_TIME_ZONE             = "accountteamtimezone";
	public  static final String      USER_TIME_ZONE             = "accountusertimezone";
	public  static final String      USER_LOCALE                = "accountuserlocale";
	public  static final String      USER_DRS                   = "accountuserdrs";
	private static final String      LAST_UPDATED               = "accountlastupdate";
	/**
	 * Holds twenty of the public keys; the first-name, last-name and display-name keys are not in
	 * it.
	 */
	private static final String[]    ACCOUNT_KEYS               = new String[]{
		TEAM_ID,
		TEAM_NAME,
		TEAM_TIER,
		TEAM_STATE,
		TEAM_EMAIL,
		TEAM_API_CALLS,
		TEAM_DRS,
		USER_ID,
		USERNAME,
		USER_EMAIL,
		USER_ROLE,
		USER_VERIFIED,
		USER_TIME_ZONE,
		USER_LOCALE,
		USER_DRS,
		CONTACT_NAME,
		CONTACT_EMAIL,
		CONTACT_PHONE,
		TEAM_TIME_ZONE,
		TEAM_LOCALE
	};

	/**
	 * Preference for TEAM_EMAIL. It and the fields below are the preferences that can be clicked,
	 * kept so updateSummaries and updateChangedSummary can set their summaries directly.
	 */
	private Preference mProblemContact;
	private Preference mTeamLocale;
	private Preference mTeamTimeZone;
	private Preference mUserEmail;
	private Preference mUserLocale;
	private Preference mUserTimeZone;
	private Preference mContactName;
	private Preference mContactEmail;
	private Preference mContactPhone;

	private String mUnknown;

	/**
	 * Shared between showEditTextDialog and its OK handler; the handler reads this field when
	 * clicked, so it holds the input of whichever text dialog was shown last.
	 */
	private TextView mTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_account);
		// Asks ApplicationManager to process an account-details request; no summary is set in
		// onCreate itself.
		updateAccountDetails();

		// Must come after addPreferencesFromResource, which creates the preferences these lookups
		// return.
		mProblemContact = findPreference(TEAM_EMAIL);
		mTeamLocale = findPreference(TEAM_LOCALE);
		mTeamTimeZone = findPreference(TEAM_TIME_ZONE);
		mUserEmail = findPreference(USER_EMAIL);
		mUserLocale = findPreference(USER_LOCALE);
		mUserTimeZone = findPreference(USER_TIME_ZONE);
		mContactName = findPreference(CONTACT_NAME);
		mContactEmail = findPreference(CONTACT_EMAIL);
		mContactPhone = findPreference(CONTACT_PHONE);

		// All nine cached preferences report clicks to onPreferenceClick, where the admin check is
		// made, so a non-admin can still tap a team or contact row but gets no dialog.
		mUserEmail.setOnPreferenceClickListener(this);
		mUserLocale.setOnPreferenceClickListener(this);
		mUserTimeZone.setOnPreferenceClickListener(this);
		mProblemContact.setOnPreferenceClickListener(this);
		mTeamLocale.setOnPreferenceClickListener(this);
		mTeamTimeZone.setOnPreferenceClickListener(this);
		mContactName.setOnPreferenceClickListener(this);
		mContactEmail.setOnPreferenceClickListener(this);
		mContactPhone.setOnPreferenceClickListener(this);
	}

	private void updateAccountDetails() {
		Request request = new Request.AccountDetails();
		ApplicationManager.getInstance().processRequest(request);
	}

	private void updateSummariesToUnkown() {
		mUnknown = getString(R.string.PreferenceActivityUnknownSummary);

		for (String key : ACCOUNT_KEYS) {
			Preference preference = findPreference(key);
			preference.setSummary(mUnknown);
		}
	}

	// Returns the default when the value is null or empty.
	private static String valueOrDefault(String value, String defaultValue) {
		return TextUtils.isEmpty(value) ? defaultValue : value;
	}

	/**
	 * Reads the first row of the account-details table into the summaries. With no row, every
	 * field shows the unknown text; with a row, a null or empty field shows the unavailable text
	 * for that field only. It uses the cached preference fields, so it must run after onCreate.
	 */
	public void updateSummaries() {
		final String unknown = getString(R.string.PreferenceActivityUnknownSummary);
		final String unavailable = getString(R.string.PreferenceActivityUnavailableSummary);
		
		final ItemDatabaseHelper helper = ItemDatabaseHelper.getInstance(getActivity());
		final AccountDetailsTable table = helper.getAccountDetailsTable();
		final Cursor cursor = table.query();
		// moveToFirst is false when the query returns no rows, meaning no details are stored yet;
		// when true it also positions the cursor for every getter below.
		final boolean isUnknown = !cursor.moveToFirst();

		Preference preference = findPreference(TEAM_ID);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamId(cursor), unavailable));

		preference = findPreference(TEAM_NAME);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamName(cursor), unavailable));

		preference = findPreference(TEAM_TIER);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamTier(cursor), unavailable));

		preference = findPreference(TEAM_STATE);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamState(cursor), unavailable));
		
		mProblemContact.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamEmail(cursor), unavailable));

		mTeamLocale.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamLocale(cursor), unavailable));
		mTeamTimeZone.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamTimeZone(cursor), unavailable));

		preference = findPreference(TEAM_API_CALLS);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamApiCalls(cursor), unavailable));

		preference = findPreference(TEAM_DRS);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getTeamDrs(cursor), unavailable));

		preference = findPreference(USER_ID);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getUserId(cursor), unavailable));

		preference = findPreference(USERNAME);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getUsername(cursor), unavailable));

		mUserLocale.setSummary(isUnknown ? unknown : valueOrDefault(table.getUserLocale(cursor), unavailable));
		mUserTimeZone.setSummary(isUnknown ? unknown : valueOrDefault(table.getUserTimeZone(cursor), unavailable));
		mUserEmail.setSummary(isUnknown ? unknown : valueOrDefault(table.getUserEmail(cursor), unavailable));

		preference = findPreference(USER_ROLE);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getUserRole(cursor), unavailable));

		preference = findPreference(USER_VERIFIED);
		// The verified flag is a boolean, so it shows Yes or No and never the unavailable text.
		preference.setSummary(isUnknown ? unknown : toString(table.getUserVerified(cursor)));

		preference = findPreference(USER_DRS);
		preference.setSummary(isUnknown ? unknown : valueOrDefault(table.getUserDrs(cursor), unavailable));

		mContactName.setSummary(isUnknown ? unknown : valueOrDefault(table.getContactName(cursor), unavailable));
		mContactEmail.setSummary(isUnknown ? unknown : valueOrDefault(table.getContactEmail(cursor), unavailable));
		mContactPhone.setSummary(isUnknown ? unknown : valueOrDefault(table.getContactPhone(cursor), unavailable));

		// Every getter above reads from the cursor, so it is closed only after the last summary is
		// set.
		IOUtils.closeQuietly(cursor);
	}

	private String toString(boolean value) {
		return Constants.getString(value ? R.string.Yes : R.string.No);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (key.equals(TEAM_EMAIL)) {
			if (AccountDetails.getInstance(getActivity()).isUserRoleAdmin()) {
				showEmailDialog(preference);
			}
		} else if (key.equals(TEAM_LOCALE)) {
			if (AccountDetails.getInstance(getActivity()).isUserRoleAdmin()) {
				showLocaleDialog(preference);
			}
		} else if (key.equals(TEAM_TIME_ZONE)) {
			if (AccountDetails.getInstance(getActivity()).isUserRoleAdmin()) {
				showTimeZoneDialog(preference);
			}
		} else if (key.equals(USER_EMAIL)) {
			showEmailDialog(preference);
		} else if (key.equals(USER_LOCALE)) {
			showLocaleDialog(preference);
		} else if (key.equals(USER_TIME_ZONE)) {
			showTimeZoneDialog(preference);
		} else if (key.equals(CONTACT_NAME)) {
			if (AccountDetails.getInstance(getActivity()).isUserRoleAdmin()) {
				showEditTextDialog(preference);
			}
		} else if (key.equals(CONTACT_EMAIL)) {
			if (AccountDetails.getInstance(getActivity()).isUserRoleAdmin()) {
				showEmailDialog(preference);
			}
		} else if (key.equals(CONTACT_PHONE)) {
			if (AccountDetails.getInstance(getActivity()).isUserRoleAdmin()) {
				showEditTextDialog(preference);
			}
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 * Wraps the key and new value in UpdatedUserInfo and hands it to ApplicationManager as an
	 * update request. The value is a String from the text, email and time-zone dialogs and a
	 * Locale from the locale dialog, which matches the casts in updateChangedSummary.
	 */
	private void updateAccountUserDetails(String key, Object updatedInfo) {
		Request.UpdateAccountDetails request = new Request.UpdateAccountDetails();

		UpdatedUserInfo updatedUserInfo = new UpdatedUserInfo();
		updatedUserInfo.setKey(key);
		updatedUserInfo.setUpdatedInfo(updatedInfo);

		request.setUpdatedUserInfo(updatedUserInfo);
		ApplicationManager.getInstance().processRequest(request);
	}

	/**
	 * Updates the summary of the preference whose key matches the updated info.
	 */
	public void updateChangedSummary(UpdatedUserInfo updatedUserInfo) {
		// Each branch casts to the type its dialog sent: Locale for the two locale keys and String
		// for the others. A key with no branch, such as TEAM_ID, leaves every summary unchanged.
		String key = updatedUserInfo.getKey();
		if (key.equals(TEAM_EMAIL)) {
			mProblemContact.setSummary((String) updatedUserInfo.getUpdatedInfo());
		} else if (key.equals(USER_EMAIL)) {
			mUserEmail.setSummary((String) updatedUserInfo.getUpdatedInfo());
		} else if (key.equals(CONTACT_EMAIL)) {
			mContactEmail.setSummary((String) updatedUserInfo.getUpdatedInfo());
		} else if (key.equals(CONTACT_NAME)) {
			mContactName.setSummary((String) updatedUserInfo.getUpdatedInfo());
		} else if (key.equals(CONTACT_PHONE)) {
			mContactPhone.setSummary((String) updatedUserInfo.getUpdatedInfo());
		} else if (key.equals(TEAM_LOCALE)) {
			Locale locale = (Locale) updatedUserInfo.getUpdatedInfo();
			mTeamLocale.setSummary(getLocaleName(locale));
		} else if (key.equals(USER_LOCALE)) {
			Locale locale = (Locale) updatedUserInfo.getUpdatedInfo();
			mUserLocale.setSummary(getLocaleName(locale));
		} else if (key.equals(TEAM_TIME_ZONE)) {
			mTeamTimeZone.setSummary((String) updatedUserInfo.getUpdatedInfo());
		} else if (key.equals(USER_TIME_ZONE)) {
			mUserTimeZone.setSummary((String) updatedUserInfo.getUpdatedInfo());
		}
	}

	/**
	 * Gives language_country when both parts are set, else whichever part is set, else an empty
	 * string; for example, language "fr" with country "CA" gives "fr_CA", and language "de" alone
	 * gives "de".
	 */
	private String getLocaleName(Locale locale) {
		String localeStr = "";

		if (!TextUtils.isEmpty(locale.getLanguage()) &&
		    !TextUtils.isEmpty(locale.getCountry())) {
			localeStr = locale.getLanguage() + "_" + locale.getCountry();
		} else if (!TextUtils.isEmpty(locale.getLanguage())) {
			localeStr = locale.getLanguage();

		} else if (!TextUtils.isEmpty(locale.getCountry())) {
			localeStr = locale.getCountry();
		}

		return localeStr;
	}

	/**
	 * Prefills the input with the current summary. On OK, whatever was typed is sent with no
	 * validation; Cancel only closes the dialog.
	 */
	private void showEditTextDialog(final Preference preference) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_input_text, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		
		mTextView = (TextView) view.findViewById(R.id.input);
		mTextView.setText(preference.getSummary());

		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String updatedText = mTextView.getText().toString();
				final String key = preference.getKey();
				updateAccountUserDetails(key, updatedText);
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		android.support.v7.app.AlertDialog dialog = builder.create();
		// Requests the soft keyboard when the dialog opens, so the user can type at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private void showEmailDialog(final Preference preference) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input_layout, null);
		builder.setView(view);

		final TextView inputView = (TextView) view.findViewById(R.id.text);
		inputView.setText(preference.getSummary());

		final TextView errorView = (TextView) view.findViewById(R.id.error_text);

		builder.setNegativeButton(R.string.Cancel, null);
		// A null listener here and the real one set after show keeps the dialog open on bad input,
		// since a listener given to the builder closes the dialog on every OK press.
		builder.setPositiveButton(R.string.OK, null);

		final AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		// getButton returns the button only once the dialog is shown, so this has to follow
		// dialog.show().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = inputView.getText().toString();
				final String key = preference.getKey();
				// An empty or non-matching address shows the error text and leaves the dialog
				// open; only a valid one is sent and closes it.
				if (TextUtils.isEmpty(email) || !Patterns.isEmail(email)) {
					errorView.setText(getString(R.string.ForgotPasswordActivityEmailIncorrect));
				} else {
					updateAccountUserDetails(key, email);
					dialog.dismiss();
				}
			}
		});

		// Clears any error as soon as the text changes, so a stale message does not stay while the
		// user corrects the address.
		inputView.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				errorView.setText(null);
			}
		});
	}

	/**
	 * Lists every time-zone ID the runtime reports; the tapped ID string is sent as the new value,
	 * and the same string is what updateChangedSummary shows.
	 */
	private void showTimeZoneDialog(final Preference preference) {
		final String[] ids = TimeZone.getAvailableIDs();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(ids, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateAccountUserDetails(preference.getKey(), ids[which]);
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	private void showLocaleDialog(final Preference preference) {
		// The rows show readable names, but the Locale at the same index is what gets sent, so
		// localeList and locales must stay in the same order.
		final Locale[] locales = Locale.getAvailableLocales();
		final String[] localeList = new String[locales.length];
		for (int i = 0; i < locales.length; i++) {
			String displayLanguage = locales[i].getDisplayLanguage();
			String country = locales[i].getDisplayCountry();
			// In an English default locale, French with country Canada reads "French (Canada)",
			// and a locale with no country shows only its language.
			String displayName = displayLanguage + (TextUtils.isEmpty(country) ? "" : (" (" + country + ")"));
			localeList[i] = displayName;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(localeList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateAccountUserDetails(preference.getKey(), locales[which]);
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}
}
