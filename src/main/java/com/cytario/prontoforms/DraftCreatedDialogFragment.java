/*
 * Reports that drafts were created and offers a way to them: with exactly one draft the positive
 * button opens it by id, and with any other count it opens the draft list. Title, message and
 * button label all depend on the count, and the host activity receives the choice through
 * OpenDraftListener.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class DraftCreatedDialogFragment extends DialogFragment {

    private static final String ARG_DRAFT_COUNT = "arg_draft_count";
    private static final String ARG_DRAFT_ID = "arg_draft_id";

    private OpenDraftListener mListener;

    public static DraftCreatedDialogFragment newInstance(final int draftCount, String draftId) {
        Bundle args = new Bundle();
        args.putInt(ARG_DRAFT_COUNT, draftCount);
        args.putString(ARG_DRAFT_ID, draftId);
        DraftCreatedDialogFragment fragment = new DraftCreatedDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OpenDraftListener, or this cast throws ClassCastException.
        mListener = (OpenDraftListener)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int draftCount = getArguments().getInt(ARG_DRAFT_COUNT);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getResources().getQuantityString(R.plurals.draft_created_title, draftCount))
                .setMessage(getResources().getQuantityString(R.plurals.draft_created_message, draftCount, draftCount))
                .setPositiveButton(draftCount == 1 ? R.string.open : R.string.go_to_drafts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (draftCount == 1) {
                            // The draft id is read only here, so it matters only when the count is
                            // 1.
                            String draftId = getArguments().getString(ARG_DRAFT_ID);
                            mListener.openDraft(draftId);
                        } else {
                            mListener.openDraftList();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
        return dialog;
    }

    /**
     * Implemented by the host activity to open either a single draft or the list of drafts.
     */
    public interface OpenDraftListener {
        void openDraft(String draftId);
        void openDraftList();
    }
}
