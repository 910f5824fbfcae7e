/*
 * Dialog listing the actions for one sent item: an optional edit entry, one download entry per
 * document, and an optional view-error entry. The arguments carry the identifier, error text,
 * editable flag and documents, and onAttach resolves the listener from the parent fragment or the
 * activity. onClick maps the tapped row back to an action by removing the edit entry's offset and
 * comparing the index with the document count.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytario.forms.manage.SentItemResponse.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog providing options for a Sent Item, for instance download of documents.
 */
public class SentItemDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_IDENTIFIER = "arg.identifier";
    private static final String ARG_ERROR_DETAILS = "arg.error_details";
    private static final String ARG_EDITABLE = "arg.editable";
    private static final String ARG_DOCUMENTS = "arg.documents";

    public interface Listener {
        void onViewErrorDetails(String errorDetails);

        void onDownloadSentItem(String identifier, String document);

        void onEditDataRecord(String dr);
    }

    public static SentItemDialog newInstance(String identifier, ArrayList<Document> documents, boolean isEditable) {
        // With no error details, the view-error entry is not shown.
        return newInstance(identifier, null, documents, isEditable);
    }

    public static SentItemDialog newInstance(String identifier, String errorDetails, ArrayList<Document> documents, boolean isEditable) {
        SentItemDialog fragment = new SentItemDialog();

        Bundle arguments = new Bundle();
        arguments.putString(ARG_IDENTIFIER, identifier);
        arguments.putString(ARG_ERROR_DETAILS, errorDetails);
        arguments.putBoolean(ARG_EDITABLE, isEditable);
        arguments.putParcelableArrayList(ARG_DOCUMENTS, documents);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A nested dialog reports to its parent fragment, otherwise to the activity; whichever it
        // is must implement Listener, or this cast throws.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
        mDocuments = getArguments().getParcelableArrayList(ARG_DOCUMENTS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> items = new ArrayList<String>();

        if (getArguments().getBoolean(ARG_EDITABLE)) {
            items.add(getString(R.string.SentItemDialogEdit));
        }

        for (Document document : mDocuments) {
            // Each label shows the document's name and extension joined by a dot.
            items.add(getString(R.string.SentItemDialogDownload, document.getName() + '.' + document.getExtension()));
        }

        if (!TextUtils.isEmpty(getArguments().getString(ARG_ERROR_DETAILS))) {
            items.add(getString(R.string.SentItemDialogViewError));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SentItemDialogTitle)
                .setItems(items.toArray(new String[items.size()]), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Row 0 is Edit only when the item is editable; decrementing shifts the other rows so that
        // index 0 is the first document. Example: editable, two documents and error details give
        // the rows Edit, doc A, doc B, View error; tapping row 3 becomes index 2, which equals the
        // document count, so error details are shown.
        if (getArguments().getBoolean(ARG_EDITABLE)) {
            if (which == 0) {
                mListener.onEditDataRecord(getArguments().getString(ARG_IDENTIFIER));
                return;
            }

            which--;
        }

        RestrictionSettings restrictionSettings = RestrictionSettings.getInstance(getContext());

        // This check covers both the download rows and the view-error row, so when copying is
        // restricted neither action runs and a toast appears instead; editing is not affected.
        if (!restrictionSettings.canCopy()) {
            Toast.makeText(getContext(), R.string.restrictions_can_copy_paste_error_message, Toast.LENGTH_SHORT).show();
            return;
        }

        // null document means View Error Details item
        String document = which >= mDocuments.size() ? null : mDocuments.get(which).getIdentifier();

        if (document != null) {
            mListener.onDownloadSentItem(getArguments().getString(ARG_IDENTIFIER), document);
        } else {
            mListener.onViewErrorDetails(getArguments().getString(ARG_ERROR_DETAILS));
        }
    }

    /*
     * internal part
     */

    private Listener mListener;
    private List<Document> mDocuments;
}
