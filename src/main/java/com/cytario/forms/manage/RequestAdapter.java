/*
 * Turns request feedback into UI for one Activity. Errors go either to an in-layout ErrorView
 * panel or to an AlertDialog, and progress goes to a Snackbar with a spinner. The adapter keeps at
 * most one error dialog and one Snackbar in its fields, and replaces or dismisses them as new
 * callbacks arrive. A null error or null progress clears what is shown. Dismissing the panel, or
 * pressing OK in the plain error dialog, calls ApplicationManager.updateError(null) to clear the
 * shared error.
 */
package com.cytario.forms.manage;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.internal.SnackbarContentLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.prontoforms.mobileforms.R;
import com.cytario.prontoforms.ErrorView;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.UserSettings;

public class RequestAdapter implements RequestListener
{
    private final Activity activity;

    private final ErrorView errorView;

    private AlertDialog errorDialog;

    private Snackbar mSnackbar;

    public RequestAdapter(final Activity activity)
    {
        this.activity = activity;
        // This is null when the Activity's layout has no status_panel view. onError then always
        // falls back to dialogs, and initializeErrorView does nothing.
        errorView = (ErrorView)activity.findViewById(R.id.status_panel);

        initializeErrorView();
    }

    @Override
    public void onError(final PresentableError error)
    {
        if(error == null)
        {
            if (errorView != null)
                errorView.hide();

            if(errorDialog != null && errorDialog.isShowing())
                errorDialog.dismiss();
        }
        else
        {
            // Any dialog still showing is dismissed before errorDialog is overwritten; otherwise
            // the old reference would be lost while that dialog stays on screen.
            if(errorDialog != null && errorDialog.isShowing())
                errorDialog.dismiss();

            // Priority order: an upgrade-required state always uses the upgrade dialog. Next, a
            // modal error or a missing panel uses the plain dialog. Only the remaining errors go
            // to the panel.
            if (UserSettings.getInstance().isUpgradeRequired())
            {
                errorDialog = buildUpgradeErrorDialog(error);
                errorDialog.show();
            }
            else if (errorView == null || error.isModal)
            {
                errorDialog = buildErrorDialog(error);
                errorDialog.show();
            } else
            {
                errorView.setError(error);
                errorView.show();
            }
        }
    }

    @Override
    public void onRequestComplete(Request request)
    {
    }

    @Override
    public void onProgress(final Progress progress)
    {
        if(progress == null)
        {
            if(mSnackbar != null)
            {
                mSnackbar.dismiss();
                // Clearing the field after dismissing makes the next non-null progress build a
                // fresh Snackbar.
                mSnackbar = null;
            }
        }
        else
        {
            // The Snackbar and its spinner are built once per run of progress; later calls only
            // change the text. LENGTH_INDEFINITE keeps it up until a null progress dismisses it.
            if (mSnackbar == null)
            {
                mSnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);

                Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) mSnackbar.getView();
                SnackbarContentLayout contentLayout = (SnackbarContentLayout) layout.getChildAt(0);

                // The spinner is a square whose side is the reconcile_progress_size dimension,
                // centred vertically in the row.
                int progressSize = activity.getResources().getDimensionPixelSize(R.dimen.reconcile_progress_size);
                LinearLayout.LayoutParams params = new AppBarLayout.LayoutParams(progressSize, progressSize);
                params.gravity = Gravity.CENTER_VERTICAL;

                ProgressBar bar = new ProgressBar(activity);
                bar.setLayoutParams(params);

                // Index 0 places the spinner before the message text in the Snackbar's content
                // row.
                contentLayout.addView(bar, 0);
                mSnackbar.show();
            }

            mSnackbar.setText(progress.getMessage());
        }
    }

    @Override
    public void onRequestSettings()
    {
    }

    @Override
    public void onAuthenticated()
    {
    }

    private AlertDialog buildErrorDialog(final PresentableError error)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A missing title falls back to the generic warning title, and details win over the short
        // message when both exist.
        builder.setTitle(error.title == null ? activity.getString(R.string.WarningDialogTitle) : error.title);
        builder.setMessage(error.details == null ? error.message : error.details);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // OK both closes the dialog and clears the shared error in ApplicationManager.
                ApplicationManager.getInstance().updateError(null);
            }
        });

        return builder.create();
    }

    private AlertDialog buildUpgradeErrorDialog(final PresentableError error)
    {
        String message = error.details == null ? error.message : error.details;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.ErrorMessageUpgradeFailedTitle);
        // The details-or-message text is inserted as the format argument of the upgrade-failed
        // message.
        builder.setMessage(activity.getString(R.string.ErrorMessageUpgradeFailedMessage, message));

        builder.setPositiveButton(R.string.TryAgain, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Try Again starts a new reconcile request. Close only dismisses the dialog and,
                // unlike the plain dialog's OK, leaves the shared error in place.
                ApplicationManager.getInstance().processRequest(new ReconcileRequest.Reconcile());
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(R.string.Settings, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ApplicationManager.getInstance().showSettings();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    private void initializeErrorView()
    {
        if (errorView != null)
        {
            errorView.setOnDetailsClickListener(new ErrorView.OnDetailsClickListener()
            {
                @Override
                public void onDetailsClicked(AlertDialog dialog)
                {
                    // Makes this Activity the owner of the panel's details dialog.
                    dialog.setOwnerActivity(activity);
                }
            });

            errorView.setOnDismissListener(new ErrorView.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Dismissing the panel clears the shared error, matching the OK button of the
                    // plain dialog.
                    ApplicationManager.getInstance().updateError(null);
                }
            });
        }
    }
}
