/*
 * Launches a push-to-talk app from the configured list. With exactly one entry it starts that app
 * directly; otherwise it shows a dialog of the apps' names and starts the one tapped, whose
 * position maps back to the same array index. An empty array also takes the dialog path, with no
 * items to pick.
 */
package com.cytario.prontoforms.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cytario.forms.manage.models.accountdetails.PttApplication;

public class PttUtils {

    public static void openPushToTalk(final FragmentActivity activity, final PttApplication[] pttApplications) {
        if (pttApplications.length == 1) {
            startPushToTalk(activity, pttApplications[0]);
        } else {
            String[] items = new String[pttApplications.length];
            for (int i = 0; i < pttApplications.length; i++) {
                items[i] = pttApplications[i].getName();
            }
            new AlertDialog.Builder(activity)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPushToTalk(activity, pttApplications[which]);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private static void startPushToTalk(FragmentActivity activity, PttApplication pttApplication) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(pttApplication.getBundleId());
        // The launch intent is started only when FeatureUtils.ensureApplication returns true for
        // this package; otherwise nothing is started here.
        if (FeatureUtils.ensureApplication(activity, intent, pttApplication.getName(), pttApplication.getBundleId())) {
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(pttApplication.getBundleId()));
        }
    }
}
