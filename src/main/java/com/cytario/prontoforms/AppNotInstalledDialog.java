/*
 * Dialog fragment offering to open the Play Store page of an app missing from the device.
 * newInstance stores the app name and package in the argument bundle, which survives fragment
 * re-creation. onCreateDialog reads the name back for the title and message, and the positive
 * button reads the package when tapped.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AppNotInstalledDialog extends DialogFragment {


    public static AppNotInstalledDialog newInstance(String appName, String appPackage) {
        AppNotInstalledDialog appNotInstalledDialog= new AppNotInstalledDialog();
        Bundle args = new Bundle();
        args.putString("appName", appName);
        args.putString("appPackage", appPackage);
        // Uses arguments rather than constructor fields because the framework re-creates fragments
        // through the no-argument constructor and restores only the bundle.
        appNotInstalledDialog.setArguments(args);
        return appNotInstalledDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String appName = getArguments().getString("appName");
        return new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.MissingAppDialogTitle, appName))
        .setMessage(getString(R.string.MissingAppDialogMessage, appName))
        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The market: scheme opens the store's details page for the package id. If no
                // installed app handles the scheme, startActivity throws
                // ActivityNotFoundException.
                Uri uri = Uri.parse("market://details?id="+getArguments().getString("appPackage"));
                Intent goToPlayStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToPlayStoreIntent);
                dialogInterface.dismiss();
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
    }
}
