/*
 * Shows support contact details taken from the support info held by ApplicationManager. The web
 * address, email and phone rows show their value as a summary and get an intent to open, compose
 * or dial when checkIntentSupported accepts it. A row whose value is null or empty is removed from
 * the "servergroup" category, and the HTML additional-info row is removed when its text is shorter
 * than two characters.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.models.supportinfo.SupportInfoData;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.FeatureUtils;

public class ContactSupportPreferenceFragment extends PreferenceFragment {

    /**
     * Keys of the rows defined in the preferences XML.
     */
    final private String WEBADDRESS = "supportwebaddress";
    final private String EMAIL = "supportemail";
    final private String PHONENUMBER = "supportphonenumber";
    final private String SUPPORTINGINFO = "supportstring";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_contact_support);

        SupportInfoData data = ApplicationManager.getInstance().getSupportInfo().getData();
        PreferenceCategory serverSettings = (PreferenceCategory) findPreference("servergroup");
        Preference webAddress = findPreference(WEBADDRESS);
        Preference email = findPreference(EMAIL);
        Preference phone = findPreference(PHONENUMBER);
        WebViewPreference additionalInfo = (WebViewPreference) findPreference(SUPPORTINGINFO);

        // A null or empty URL removes the row; equalsIgnoreCase("") is just an emptiness test.
        if (data.getURL() != null && !data.getURL().equalsIgnoreCase("")) {
            webAddress.setSummary(data.getURL());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data.getURL()));
            // Without a supported handler the row still shows the address but carries no intent.
            if (FeatureUtils.checkIntentSupported(getActivity(), intent)) {
                webAddress.setIntent(intent);
            }
        } else {
            serverSettings.removePreference(webAddress);
        }

        if (data.getEmail() != null && !data.getEmail().equalsIgnoreCase("")) {
            email.setSummary(data.getEmail());

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The subject line is formatted with the signed-in username.
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ContactSupportEmailSubject, UserSettings.getInstance().getUsername()));
            // EXTRA_EMAIL takes an array of recipient addresses, here just the one support
            // address.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getEmail()});
            if (FeatureUtils.checkIntentSupported(getActivity(), i)) {
                email.setIntent(i);
            }
        } else {
            serverSettings.removePreference(email);
        }

        if (data.getPhone() != null && !data.getPhone().equalsIgnoreCase("")) {
            phone.setSummary(data.getPhone());

            // Without a ready SIM the number is shown but no dial intent is attached.
            if (isTelephonyEnabled()) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The number is trimmed and then URI-encoded, so " 555 0100 " becomes
                // "tel:555%200100".
                callIntent.setData(Uri.parse("tel:" + Uri.encode(data.getPhone().trim())));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (FeatureUtils.checkIntentSupported(getActivity(), callIntent)) {
                    phone.setIntent(callIntent);
                }
            }
        } else {
            serverSettings.removePreference(phone);
        }

        // A length above one is required, so a single-character value counts as absent and removes
        // the row.
        if (data.getAdditionalInfo() != null && data.getAdditionalInfo().length() > 1) {
            additionalInfo.setData(data.getAdditionalInfo());
            additionalInfo.setMimeType("text/html; charset=UTF-8");
        } else {
            serverSettings.removePreference(additionalInfo);
        }
    }

    private boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // False both when no telephony service is returned and when the SIM is not in the ready
        // state.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

}
