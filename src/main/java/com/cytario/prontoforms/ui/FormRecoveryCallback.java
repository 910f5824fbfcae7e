/*
 * Checks for a data record that was left open, using LostFormLoader, and offers to recover it. A
 * locked-down record reopens straight away. Any other record gets a non-cancelable dialog offering
 * recover or discard. Every path destroys loader id 0 afterwards, so this callback must be
 * registered under id 0 or the loader will not be torn down.
 */
package com.cytario.prontoforms.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.content.LostFormLoader;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class FormRecoveryCallback implements LoaderManager.LoaderCallbacks<DataRecordMetadata> {
    private FragmentActivity mActivity;

    public FormRecoveryCallback(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public Loader<DataRecordMetadata> onCreateLoader(int i, Bundle bundle) {
        return new LostFormLoader(mActivity);
    }

    @Override
    public void onLoadFinished(Loader<DataRecordMetadata> loader, final DataRecordMetadata data) {
        // A null result means no form was left open, and nothing is shown.
        if (data == null) return;

        // Locked-down records skip the choice and are always recovered.
        if (data.isLockedDown()) {
            onRecoverForm(data);
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.WarningDialogTitle)
                    .setMessage(R.string.OpenFormDialogMessage)
                    .setPositiveButton(R.string.RecoverText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            mActivity.getSupportLoaderManager().destroyLoader(0);
                            onRecoverForm(data);
                        }
                    })
                    .setNegativeButton(R.string.DiscardText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            onDiscardForm(data);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onLoaderReset(Loader<DataRecordMetadata> loader) {

    }

    public void onRecoverForm(DataRecordMetadata data) {
        LogUtils.log(FormRecoveryCallback.class, Level.INFO, "Recovering open form in " + mActivity.getTitle());
        // Reopens the record in FormActivity by its id; destroying the loader afterwards stops it
        // delivering the same record again.
        mActivity.startActivity(FormActivity.makeDataRecordIntent(mActivity, data.getId()));
        mActivity.getSupportLoaderManager().destroyLoader(0);
    }

    public void onDiscardForm(DataRecordMetadata data) {
        LogUtils.log(FormRecoveryCallback.class, Level.INFO, "Discarding open form in " + mActivity.getTitle());
        // The discard goes through the application manager as a request, and this method does not
        // wait for it to finish.
        Request.Discard request = new Request.Discard(data);
        ApplicationManager.getInstance().processRequest(request);
        mActivity.getSupportLoaderManager().destroyLoader(0);
    }
}
