package com.cytario.prontoforms.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Class with helper methods for {@link android.support.v4.app.DialogFragment}
 */
public final class DialogUtils {

    private DialogUtils() {}

    /**
     * Displays given {@code dialog} via {@code fragmentManager}.
     * It ensures that only one dialog with the same {@code tag} is displayed.
     *
     * Use this method only in {@link android.app.Activity#onResume()} or later.
     *
     * @param fragmentManager manager for displaying {@code dialog}
     * @param dialog dialog to display
     * @param tag tag of {@code dialog}
     */
    public static void show(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        // The transaction starts before the old dialog is dismissed, and that dismissal commits on
        // its own. The new dialog goes on the back stack so Back removes it. dialog.show commits
        // with a state check, which is why this must run from onResume on.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
        fragmentTransaction.addToBackStack(null);
        dialog.show(fragmentTransaction, tag);
    }

    /**
     * Custom method for showing dialogs to avoid {@link IllegalStateException}
     * "Can not perform this action after onSaveInstanceState"
     *
     * @param manager  to show dialog
     * @param dialog dialog which we want to commit
     * @param tag  dialog with the same tag
     */
    public static void showAllowingStateLoss(FragmentManager manager, DialogFragment dialog, String tag) {
        // A destroyed manager cannot run transactions, so the dialog is dropped without notice.
        if (manager.isDestroyed()) {
            return;
        }

        // No back stack entry is added, and a dialog already shown under the same tag is left in
        // place.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows given {@code dialog}. If the dialog tagged {@code tagOfStoredDialog} is already displayed, it will replace it,
     * otherwise it will show {@code dialog} on the back stack.
     *
     * @param manager manager for displaying {@code dialog}
     * @param dialog dialog to display
     * @param tagOfStoredDialog tag of the dialog to replace
     * @param tag of the new dialog
     */
    public static void replace(FragmentManager manager, DialogFragment dialog, String tagOfStoredDialog, String tag) {
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();
        final Fragment openedFragment = manager.findFragmentByTag(tagOfStoredDialog);
        if (openedFragment == null) {
            fragmentTransaction.addToBackStack(null);
            dialog.show(fragmentTransaction, tag);
        } else {
            // popBackStack is asynchronous and pops whatever entry is on top. In this branch the
            // new dialog gets no back stack entry of its own.
            manager.popBackStack();
            fragmentTransaction.remove(openedFragment);
            dialog.show(fragmentTransaction, tag);
        }

    }
}
