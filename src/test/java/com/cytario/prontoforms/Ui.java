package com.cytario.prontoforms;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

/** What a user does on the screens in the tests: reads a dialog, presses its OK, taps a settings row. */
public final class Ui {

    private Ui() {
    }

    /** The dialog the activity shows under the tag (support or framework fragment), once it shows. */
    public static Dialog dialog(Activity activity, String tag) {
        Host.until("dialog " + tag, () -> fragmentDialog(activity, tag) != null);
        return fragmentDialog(activity, tag);
    }

    private static Dialog fragmentDialog(Activity activity, String tag) {
        if (activity instanceof FragmentActivity) {
            Object fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        Object fragment = activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : ((android.app.DialogFragment) fragment).getDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        Host.step();
    }

    public static void ok(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the settings row of the key, as the list of the screen does. */
    public static void tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference preference = fragment.findPreference(key);
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                Host.step();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
