/*
 * Builds the advanced settings screen from XML and connects each preference to its action: push
 * registration, kiosk mode, passcode creation and removal, erase-on-fail, form reset, device
 * unregistration, sending logs and the log level. updatePreferences derives the enabled and
 * checked states from UserSettings and RestrictionSettings; it runs on every resume and again when
 * either settings store reports a change. Both change listeners are registered in onResume and
 * removed in onPause. Results of the confirmation dialogs reach this fragment through the hosting
 * activity, which calls onResetForms, onUnregisterDevice and onEraseDataRejected.
 */
package com.cytario.prontoforms.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.KioskManager;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.PasscodeLockActivity;
import com.cytario.prontoforms.utils.LogUtils;
import com.urbanairship.UAirship;

public class AdvancedPreferenceFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PasslockEraseDataConfirmationDialog.Listener,
        ResetFormsDialog.Listener, UnregisterDeviceDialog.Listener {

    /**
     * The ApplicationManager singleton, cached once in onCreate.
     */
    private ApplicationManager manager;
    private RestrictionSettings mRestrictionSettings;
    private RestrictionsPreferenceChangeListener mRestrictionsPreferenceListener;
    private KioskManager mKioskManager;
    private CheckBoxPreference mKioskPreference;
    private PreferenceCategory mSecurityCategory;
    /**
     * True while the kiosk checkbox is detached from the security category; it lets
     * updateKioskPreference add or remove the checkbox only when the permission actually changes.
     */
    private boolean mKioskHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_advanced);

        manager = ApplicationManager.getInstance();

        mRestrictionSettings = RestrictionSettings.getInstance(getActivity());
        mKioskManager = KioskManager.getInstance(getActivity());

        // The checkbox has already toggled when the click listener runs, so isChecked gives the
        // new state.
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("push_enabled");
        cb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                if (cb.isChecked()) {
                    // Enabling push clears the registered flag and then queues a Register request.
                    manager.setDeviceRegistered(false);
                    manager.processRequest(new Request.Register());
                } else if (UAirship.shared().getPushManager().isPushEnabled()) {
                    UAirship.shared().getNamedUser().setId(null);
                    UAirship.shared().getPushManager().setPushEnabled(false);
                }
                return true;
            }
        });

        mSecurityCategory = (PreferenceCategory) findPreference("security");
        mKioskPreference = (CheckBoxPreference) findPreference("kioskEnabled");
        mKioskPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox preference delivers its new value as a Boolean.
                boolean isPrimed = (boolean) newValue;
                mKioskManager.setKioskEnabled(AdvancedPreferenceFragment.this.getActivity(), isPrimed);
                return true;
            }
        });
        // When kiosk mode is not permitted, the checkbox starts detached and the flag records it,
        // so a later resume can attach it again.
        if (!mKioskManager.isKioskPermitted()) {
            mSecurityCategory.removePreference(mKioskPreference);
            mKioskHidden = true;
        }


        cb = (CheckBoxPreference) findPreference("passcodeenabled");
        cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enable = (boolean) newValue;
                int reason = enable ? PasscodeLockActivity.REQUEST_CREATE_PASSCODE
                        : PasscodeLockActivity.REQUEST_REMOVE_PASSCODE;
                PasscodeLockActivity.show(getActivity(), reason);
                // Returning false leaves the checkbox unchanged; the passcode screen does the
                // work, and the next updatePreferences on resume sets the box from UserSettings.
                return false;
            }
        });

        Preference preference = findPreference("passcodeeraseonfail");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean erase = (boolean) newValue;
                // Only turning erase-on-fail on asks for confirmation, and the value is accepted
                // at once; if the user declines, onEraseDataRejected writes false back.
                if (erase) {
                    PasslockEraseDataConfirmationDialog.newInstance()
                            .show(getFragmentManager(), PasslockEraseDataConfirmationDialog.class.getSimpleName());
                }
                return true;
            }
        });

        preference = findPreference("passcodechange");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Changing the passcode reuses the create-passcode request.
                PasscodeLockActivity.show(getActivity(), PasscodeLockActivity.REQUEST_CREATE_PASSCODE);
                return true;
            }
        });

        preference = findPreference("reset_forms");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ResetFormsDialog.newInstance()
                        .show(getFragmentManager(), ResetFormsDialog.class.getSimpleName());
                return true;
            }
        });

        preference = findPreference("unregister");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UnregisterDeviceDialog.newInstance()
                        .show(getFragmentManager(), UnregisterDeviceDialog.class.getSimpleName());
                return true;
            }
        });

        preference = findPreference("send_logs");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The result of this request is handled by the hosting activity's request
                // listener, which builds the log email.
                ApplicationManager.getInstance().processRequest(new Request.SendLogs(false));
                return true;
            }
        });

        // The list is set from the current root log level, and its summary shows that level's
        // display label.
        String rootLevel = LogUtils.getRootLevel();
        preference = findPreference("log_level");
        ((ListPreference) preference).setValue(rootLevel);
        preference.setSummary(getLogLevelDisplay(rootLevel));
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The raw new value is compared with the summary, which holds a display label;
                // when they differ, the change is accepted and the summary gets the label for the
                // new value.
                if (newValue != null && !newValue.equals(preference.getSummary())) {
                    preference.setSummary(getLogLevelDisplay(newValue.toString()));
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        UserSettings.getInstance().registerOnSharedPreferenceChangeListener(this);
        // A new restriction listener is made on each resume and kept in a field, so onPause
        // unregisters that same instance.
        mRestrictionsPreferenceListener = new RestrictionsPreferenceChangeListener();
        mRestrictionSettings.registerOnSharedPreferenceChangeListener(mRestrictionsPreferenceListener);

        // Refreshing on resume picks up changes made while the fragment was paused, such as a
        // passcode set on the passcode screen.
        updatePreferences();
        updateKioskPreference();
    }

    @Override
    public void onPause() {
        UserSettings.getInstance().unregisterOnSharedPreferenceChangeListener(this);
        mRestrictionSettings.unregisterOnSharedPreferenceChangeListener(mRestrictionsPreferenceListener);
        mRestrictionsPreferenceListener = null;
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Among user-setting changes only deviceRegistered triggers a refresh, while restriction
        // changes refresh on any key.
        if ("deviceRegistered".equals(key)) {
            updatePreferences();
        }
    }

    private void updatePreferences() {
        boolean deviceRegistered = UserSettings.getInstance().isDeviceRegistered();
        boolean passcodeEnabled = UserSettings.getInstance().isPasscodeEnabled();

        findPreference("unregister").setEnabled(deviceRegistered);
        findPreference("passcodechange").setEnabled(passcodeEnabled);
        // Each setting that a restriction can control is disabled whenever that restriction
        // returns a non-null value.
        findPreference("prefill").setEnabled(mRestrictionSettings.getUseDitto() == null);
        findPreference("formsendreminder").setEnabled(mRestrictionSettings.getConfirmSend() == null);
        findPreference("log_level").setEnabled(mRestrictionSettings.getLogLevel() == null);
        findPreference("confirmclear").setEnabled(mRestrictionSettings.getConfirmClear() == null);

        CheckBoxPreference cb = (CheckBoxPreference) findPreference("passcodeenabled");
        cb.setChecked(passcodeEnabled);

        cb = (CheckBoxPreference) findPreference("passcodeeraseonfail");
        cb.setEnabled(passcodeEnabled);
        // Erase-on-fail shows as checked only when a passcode is enabled, even if the stored flag
        // is true.
        cb.setChecked(passcodeEnabled && UserSettings.getInstance().isPasscodeEraseOnFail());

        // The stored erase-on-fail flag is cleared whenever there is no passcode, so it cannot
        // stay on after the passcode is removed.
        if (!passcodeEnabled && UserSettings.getInstance().isPasscodeEraseOnFail()) {
            UserSettings.getInstance().setPasscodeEraseOnFail(false);
        }
    }

    private String getLogLevelDisplay(String logLevel) {
        // Any value other than "Trace" or "Debug" shows the Info label, so "Info" and unknown
        // levels look the same.
        if (logLevel.equals("Trace")) {
            return getString(R.string.PreferenceActivityLogLevelTraceOption);
        } else if (logLevel.equals("Debug")) {
            return getString(R.string.PreferenceActivityLogLevelDebugOption);
        } else {
            return getString(R.string.PreferenceActivityLogLevelInfoOption);
        }
    }

    @Override
    public void onEraseDataRejected() {
        UserSettings.getInstance().setPasscodeEraseOnFail(false);
        // The refresh unchecks the erase-on-fail box, which was already accepted by its change
        // listener before the dialog was answered.
        updatePreferences();
    }

    @Override
    public void onResetForms() {
        // Report the reset to the calling activity
        getActivity().setResult(ProntoFormsPreferenceFragment.RESULT_RESET_FORMS_REQUIRED);
        // Finishing right away delivers the result code set just above to the activity that opened
        // this screen.
        getActivity().finish();
    }

    @Override
    public void onUnregisterDevice() {
        // Only the registered flag is cleared here.
        manager.setDeviceRegistered(false);
    }

    private void updateKioskPreference() {
        // Add and remove happen only on a change of permission: permitted while hidden adds the
        // checkbox, not permitted while shown removes it, and any other case leaves it as it is.
        if (mKioskManager.isKioskPermitted() && mKioskHidden) {
            mSecurityCategory.addPreference(mKioskPreference);
            mKioskHidden = false;
        } else if (!mKioskManager.isKioskPermitted() && !mKioskHidden) {
            mSecurityCategory.removePreference(mKioskPreference);
            mKioskHidden = true;
        }

        if (!mKioskHidden) {
            // When a restriction forces kiosk mode, the visible checkbox is disabled so the user
            // cannot change it.
            mKioskPreference.setEnabled(!mRestrictionSettings.isForceKioskModeSet());
        }
    }

    /**
     * Refreshes all dependent preference states after any change in the restriction settings,
     * whichever key changed.
     */
    private class RestrictionsPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePreferences();
        }
    }
}
