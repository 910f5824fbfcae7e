/*
 * Builds the main settings screen from the preferences XML and wires each entry to its behavior.
 * Audio and photo quality choices update UserSettings and their summaries, and clicks open dialogs
 * or other preference activities. The fragment implements the listener interfaces of several
 * dialogs, so their answers come back through callbacks such as onPhotoQualityChanged, onRateApp
 * and onReset. Restriction settings can lock the quality controls: a listener registered in
 * onResume and removed in onPause re-runs updatePreferences on each change. Outcomes that end the
 * screen, such as a reset, set the hosting activity's result and finish it.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.BuildConfig;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.NonFatalException;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.FeatureUtils;

public class ProntoFormsPreferenceFragment extends PreferenceFragment
                                    implements  CustomPhotoQualityDialog.Listener,
                                                FeedbackDialog.Listener,
                                                PositiveFeedbackDialog.Listener,
                                                ResetDialog.Listener,
                                                WebPortalWarningDialog.Listener {

    /**
     * Request code for the advanced settings activity; onActivityResult matches on it to forward
     * that activity's result.
     */
    public static final int ADVANCED_PREFERENCE_ACTIVITY_REQUEST = 2;
    public static final int RESULT_RESET_FORMS_REQUIRED = 4;
    /**
     * Result code set on the hosting activity by onReset just before it finishes.
     */
    public static final int RESULT_RESET_ALL_REQUIRED = 5;
    /**
     * Request code attached to the login-token request that onLoadWebPortal sends.
     */
    public static final int ADMIN_PORTAL_REQUEST = 5;
    public static final int RESULT_RESTART_MAIN_ACTIVITY = 7;

    /**
     * Created in onResume and cleared in onPause, so it is non-null only while the fragment is
     * resumed.
     */
    private RestrictionsPreferenceChangeListener mRestrictionsPreferenceListener;
    private ApplicationManager manager;

    /**
     * Created once in onCreate; onResume resets its count, so the tap sequence starts over each
     * time the screen returns.
     */
    private VersionClickListener mVersionClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because every lookup uses keys declared
        // in the preferences XML.
        addPreferencesFromResource(R.xml.preferences);

        manager = ApplicationManager.getInstance();

        EditTextPreference usernamePreference = (EditTextPreference) findPreference("username");
        // The summary shows the stored user name only when one is set; otherwise the summary from
        // the XML stays.
        if (!TextUtils.isEmpty(usernamePreference.getText())) {
            usernamePreference.setSummary(usernamePreference.getText());
        }

        Preference audioQuality = findPreference("audio_quality");
        audioQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Saves the new value in UserSettings before refreshing the summary; returning true
            // also lets the preference store it.
            UserSettings.getInstance().setAudioSaveQuality(newValue.toString());
            updateAudioQualityPreferenceSummary(newValue.toString());
            return true;
        }
        });
        // The first summary comes from UserSettings rather than from the preference's own stored
        // value.
        updateAudioQualityPreferenceSummary(UserSettings.getInstance().getAudioSaveQuality());

        Preference photoQuality = findPreference("photo_quality");
        photoQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Choosing the custom value opens a dialog instead, and returning false rejects
                // the change, so the list keeps its previous selection.
                if (getString(R.string.preferences_photo_quality_value_custom).equals(newValue.toString())) {
                    CustomPhotoQualityDialog.newInstance().show(getFragmentManager(), CustomPhotoQualityDialog.class.getSimpleName());
                    return false;
                } else {

                    onPhotoQualityChanged(newValue.toString());
                    // A preset quality clears any custom size by storing -1.
                    UserSettings.getInstance().setPhotoMaxCustomSize(-1);
                    return true;
                }
            }
        });
        onPhotoQualityChanged(UserSettings.getInstance().getPhotoSaveQuality());

        final Preference photoCompression = findPreference("photo_compression");
        // Shows compression as a percentage, for example a stored 80 followed by the percentage
        // symbol string.
        photoCompression.setSummary(UserSettings.getInstance().getPhotoCompression() + getString(R.string.PercentageSymbol));
        photoCompression.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue + getString(R.string.PercentageSymbol));
                return true;
            }
        });

        Preference advancedCategory = findPreference("advancedCategory");
        advancedCategory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the manager's error by passing null before the advanced screen opens.
                manager.updateError(null);
                // Started for a result so that onActivityResult can pass any non-cancelled outcome
                // on.
                startActivityForResult(new Intent(getActivity(), AdvancedPreferenceActivity.class),
                        ADVANCED_PREFERENCE_ACTIVITY_REQUEST);
                return true;
            }
        });

        Preference feedback = findPreference("feedback");
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackDialog.newInstance().show(getFragmentManager(), FeedbackDialog.class.getSimpleName());
                return true;
            }
        });

        // A boolean resource can remove the feedback entry from the support category even though
        // its click listener was already set.
        if (getResources().getBoolean(R.bool.settings_hide_feedback)) {
            PreferenceCategory supportCategory = (PreferenceCategory) findPreference("supportCategory");
            supportCategory.removePreference(feedback);
        }

        Preference portalLaunch = findPreference("portalLaunch");
        portalLaunch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                WebPortalWarningDialog.newInstance().show(getFragmentManager(), WebPortalWarningDialog.class.getSimpleName());
                return true;
            }
        });

        // The web portal entry is kept only on tablets.
        if (!Constants.isTablet()) {
            PreferenceCategory mainCategory = (PreferenceCategory) findPreference("mainCategory");
            mainCategory.removePreference(portalLaunch);
        }

        Preference versionPreference = findPreference("version_screen");
        StringBuilder appVersion = new StringBuilder();
        appVersion.append(BuildConfig.VERSION_NAME);
        // The commit revision is added only when it is non-empty and is cut to its first 7
        // characters, so a 40-character revision shows as 7.
        if (!TextUtils.isEmpty(BuildConfig.COMMIT_REVISION)) {
            appVersion.append(" - ");
            appVersion.append(BuildConfig.COMMIT_REVISION.length() > 7 ? BuildConfig.COMMIT_REVISION.substring(0, 7) : BuildConfig.COMMIT_REVISION);
        }

        StringBuilder buildNumber = new StringBuilder();
        buildNumber.append(BuildConfig.VERSION_CODE);
        // The build number follows the version code after a dot, for example version code 120 and
        // build number 45 give "120.45".
        if (BuildConfig.BUILD_NUMBER != null) {
            buildNumber.append('.').append(BuildConfig.BUILD_NUMBER);
        }
        // The version string resource formats both parts into the entry's title.
        versionPreference.setTitle(getString(R.string.version, appVersion, buildNumber));

        mVersionClickListener = new VersionClickListener();
        // Taps on the version entry increase VersionClickListener's counter.
        versionPreference.setOnPreferenceClickListener(mVersionClickListener);

        findPreference("licenses_dialog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LicensesDialog.newInstance().show(getFragmentManager(), LicensesDialog.class.getSimpleName());
                return true;
            }
        });

        Preference changePassword = findPreference("change_password_screen");
        // These entries carry intents, so the framework starts the target activity on click
        // without a click listener.
        changePassword.setIntent(ChangePasswordActivity.makeChangeIntent(getActivity()));

        Preference accountDetails = findPreference("accountDetails");
        accountDetails.setIntent(new Intent(getActivity(), AccountPreferenceActivity.class));

        Preference contactSupport = findPreference("about_screen");
        contactSupport.setIntent(new Intent(getActivity(), ContactSupportPreferenceActivity.class));

        // Reset only opens a confirmation dialog; the reset itself happens in onReset.
        findPreference("reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ResetDialog.newInstance().show(getFragmentManager(), ResetDialog.class.getSimpleName());
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new listener on each resume, paired with the unregister in onPause, so restriction
        // changes are handled only while the screen is resumed.
        mRestrictionsPreferenceListener = new RestrictionsPreferenceChangeListener();
        RestrictionSettings.getInstance(getActivity()).registerOnSharedPreferenceChangeListener(mRestrictionsPreferenceListener);
        // Runs straight away because restrictions may have changed while the fragment was paused.
        updatePreferences();

        // Relies on mVersionClickListener created in onCreate, which the lifecycle runs before
        // onResume.
        mVersionClickListener.resetClickCount();
    }

    @Override
    public void onPause() {
        // Unregisters the same instance registered in onResume before dropping the reference.
        RestrictionSettings.getInstance(getActivity()).unregisterOnSharedPreferenceChangeListener(mRestrictionsPreferenceListener);
        mRestrictionsPreferenceListener = null;
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass any non-cancelled result from the advanced preferences on to the calling activity
        if (requestCode == ADVANCED_PREFERENCE_ACTIVITY_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            // The result code is passed on unchanged, then the hosting activity closes so that its
            // caller receives it.
            getActivity().setResult(resultCode);
            getActivity().finish();
        }
    }

    private void updatePreferences() {
        // Each control is enabled only while its restriction is unset (null); a set restriction
        // locks it.
        RestrictionSettings restrictions = RestrictionSettings.getInstance(getActivity());

        Preference audioQuality = findPreference("audio_quality");
        audioQuality.setEnabled(restrictions.getAudioQuality() == null);

        Preference photoQuality = findPreference("photo_quality");
        // Photo quality stays editable only when both the resolution and the custom size
        // restrictions are unset.
        photoQuality.setEnabled(restrictions.getPhotoResolution() == null && restrictions.getPhotoResolutionCustomSize() == null);

        Preference photoCompression = findPreference("photo_compression");
        photoCompression.setEnabled(restrictions.getPhotoCompression() == null);
    }

    private void startFeedbackEmail(String subjectPreFix) {
        String username = UserSettings.getInstance().getUsername();

        String subject;
        String user;

        // The user name is added in parentheses when present, so prefix "Feedback" with user
        // "user1" gives "Feedback (user1)"; with no user name the subject is the prefix alone.
        if (!TextUtils.isEmpty(username)) {
            user = " (" + username + ")";
        } else {
            user = "";
        }

        subject = subjectPreFix + user;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the handlers to apps that send email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

       // The chooser opens only when FeatureUtils.checkIntentSupported accepts the intent;
       // otherwise the method does nothing.
       if (FeatureUtils.checkIntentSupported(getActivity(), intent)) {
           startActivity(Intent.createChooser(intent, getString(R.string.FeedbackDiologEmailChooserTitle)));
       }
    }

    @Override
    public void onRateApp() {
        // Tries the store app's scheme first; if no activity handles it, the
        // ActivityNotFoundException leads to the store's web page for the same package.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    getActivity().getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +
                    getActivity().getPackageName())));
        }
    }

    @Override
    public void onSendSuggestion() {
        // A suggestion uses the positive subject prefix.
        startFeedbackEmail(getString(R.string.FeedbackSubjectPositive));
    }

    @Override
    public void onPhotoQualityChanged(String value) {
        Preference photoQuality = findPreference("photo_quality");
        // Maps the stored value to a summary; any value other than low, medium or high is treated
        // as custom and shows the custom size from UserSettings.
        if (getString(R.string.preferences_photo_quality_value_low).equals(value)) {
            // Compressed
            photoQuality.setSummary(R.string.PreferenceActivityPhotoCompressionOption);
        } else if (getString(R.string.preferences_photo_quality_value_medium).equals(value)) {
            // Medium quality
            photoQuality.setSummary(R.string.PreferenceActivityPhotoQualityOption);
        } else if (getString(R.string.preferences_photo_quality_value_high).equals(value)) {
            // High quality
            photoQuality.setSummary(R.string.PreferenceActivityPhotoOriginalOption);
        } else {
            // Custom
            photoQuality.setSummary(getString(R.string.PreferenceActivityPhotoCustomOptionSummary,
                    UserSettings.getInstance().getPhotoMaxCustomSize()));
        }
    }

    private void updateAudioQualityPreferenceSummary(String preferenceValue) {
        Preference audioQualityPref = findPreference("audio_quality");
        // The two arrays run in parallel: the option at index i labels the value at index i.
        String[] audioQualityOptions = getResources().getStringArray(R.array.AudioSaveOptions);
        String[] audioQualityValues = getResources().getStringArray(R.array.AudioSaveValues);

        // Nothing to look up for an empty value
        if (preferenceValue.length() < 1) {
            // An empty string is contained in every value, so without this return the first option
            // would always be chosen.
            return;
        }

        // Matches by substring rather than by equality and stops at the first hit; if nothing
        // matches, the summary is left unchanged.
        for (int i = 0; i < audioQualityValues.length; i++) {
            // Set summary to correct value
            if (audioQualityValues[i].contains(preferenceValue)) {
                audioQualityPref.setSummary(audioQualityOptions[i]);
                break;
            }
        }
    }

    @Override
    public void onPositiveFeedback() {
        // Positive feedback opens a further dialog rather than acting directly.
        PositiveFeedbackDialog.newInstance().show(getFragmentManager(), PositiveFeedbackDialog.class.getSimpleName());
    }

    @Override
    public void onNegativeFeedback() {
        // Negative feedback goes straight to an email with the negative subject prefix.
        startFeedbackEmail(getString(R.string.FeedbackSubjectNegative));
    }

    @Override
    public void onLoadWebPortal() {
        // Sends a login-token request tagged with ADMIN_PORTAL_REQUEST and "/" as its additional
        // info; the manager processes it, and nothing here handles a reply.
        Request request = new Request.LoginToken();
        request.setRequestCode(ADMIN_PORTAL_REQUEST);
        request.setAdditionalInfo("/");
        manager.processRequest(request);
    }

    @Override
    public void onReset() {
        // Reports the full reset to the hosting activity's caller through the result code, then
        // closes the screen.
        getActivity().setResult(RESULT_RESET_ALL_REQUIRED);
        getActivity().finish();
    }

    /**
     * Counts taps on the version entry; the tenth tap offers a forced crash.
     */
    private class VersionClickListener implements Preference.OnPreferenceClickListener {

        int mClickCount = 0;

        void resetClickCount() {
            mClickCount = 0;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Because of the pre-increment the dialog appears exactly when the count reaches 10;
            // later taps show nothing until dismissing the dialog or onResume resets the count.
            if (++mClickCount == 10) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Force Crash")
                        .setMessage("Do you want to force application to crash?")
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Throwing from the click handler crashes the app with a
                                // NonFatalException.
                                throw new NonFatalException("User generated crash.");
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Any dismissal, Yes or Cancel, resets the count, so ten more taps
                                // are needed.
                                resetClickCount();
                            }
                        })
                        .create();
                // Touches outside the dialog do not close it; a button or back is needed.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            return true;
        }
    }

    /**
     * Any change to the restriction preferences, whatever its key, refreshes the enabled state of
     * the quality controls.
     */
    private class RestrictionsPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePreferences();
        }
    }
}
