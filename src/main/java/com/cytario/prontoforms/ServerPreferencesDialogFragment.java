package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.URLUtils;
import com.cytario.prontoforms.utils.ViewUtils;

public class ServerPreferencesDialogFragment extends DialogFragment {

    public interface OnServerSettingsChangedListener {
        void onServerSettingsChanged();
    }

    private OnServerSettingsChangedListener mListener;
    private EditText mEditTextServer;
    private CheckBox mCheckBoxKiosk;
    private View mKioskOptionView;
    private KioskManager mKioskManager;
    private UserSettings mUserSettings;

    public static ServerPreferencesDialogFragment newInstance() {
        ServerPreferencesDialogFragment fragment = new ServerPreferencesDialogFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement the listener.
        mListener = (OnServerSettingsChangedListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKioskManager = KioskManager.getInstance(getActivity());
        mUserSettings = UserSettings.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_server_settings, null);

        mKioskOptionView = v.findViewById(R.id.kiosk_option);
        mEditTextServer = (EditText) v.findViewById(R.id.edittext_server);
        mCheckBoxKiosk = (CheckBox) v.findViewById(R.id.checkbox_kiosk);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String currentServer = prefs.getString("server", getString(R.string.default_server_name));

        // Only the part after the scheme is shown for editing; OK adds the scheme back when the
        // address needs it.
        if (currentServer.startsWith("https://")) {
            currentServer = currentServer.substring("https://".length());
        }

        // When kiosk mode is not permitted the row is hidden, but the checkbox still holds the
        // current setting, so OK writes back the same value.
        mKioskOptionView.setVisibility(mKioskManager.isKioskPermitted() ? View.VISIBLE : View.GONE);
        mEditTextServer.setText(currentServer);
        mCheckBoxKiosk.setChecked(mUserSettings.isKioskEnabled());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.PreferenceActivityServerSettingsCategoryTitle)
                .setView(v)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();

                        String server = mEditTextServer.getText().toString();

                        if (!LangUtils.isEmpty(server)) {
                            if (URLUtils.isValidUrl(server)) {
                                editor.putString("server", server);
                            } else if (URLUtils.isValidUrl("https://" + server)) {
                                editor.putString("server", "https://" + server);
                            }
                        }

                        // Registration is reset on every OK, even if the address is unchanged;
                        // commit() writes synchronously, so the listener reads the new values.
                        editor.putBoolean("deviceRegistered", false);
                        editor.commit();

                        mUserSettings.setKioskEnabled(mCheckBoxKiosk.isChecked());

                        mListener.onServerSettingsChanged();

                        ViewUtils.hideKeyboard(mEditTextServer);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
