/*
 * Shows a list of choices in an AlertDialog and reports the tapped row's index to the hosting
 * fragment or activity. newInstance stores the question path, the request code, the choices and
 * the initially selected index in the arguments. onCreate builds the Adapter from them, and
 * onCreateDialog attaches it to a RecyclerView inside the dialog. A tap goes from the row's click
 * listener through the Adapter callback to onItemClicked, which sends the result and closes the
 * dialog.
 */
package com.cytario.prontoforms.ui.form;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.cytario.prontoforms.R;

public class DropdownDialog extends QuestionRequestDialog {
    public static final String CHOICES_KEY = "CHOICES_KEY";
    /**
     * Used both as the argument key for the initial selection and as the extra key for the result
     * index.
     */
    public static final String SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY";

    private DialogResultListener mListener;
    private Adapter mAdapter;

    /**
     * A selectedIndex outside 0 to choices.length - 1, such as -1, leaves every row unchecked.
     */
    public static DropdownDialog newInstance(FormPath questionPath, int requestCode, CharSequence[] choices, int selectedIndex) {
        DropdownDialog pickerDialog = new DropdownDialog();
        Bundle args = new Bundle();
        args.putParcelable("extra_question_path", questionPath);
        args.putInt("extra_request_code", requestCode);
        args.putCharSequenceArray(CHOICES_KEY, choices);
        args.putInt(SELECTED_INDEX_KEY, selectedIndex);
        pickerDialog.setArguments(args);
        return pickerDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same host lookup as the date picker: parent fragment first, else activity. The cast
        // fails if the host does not implement DialogResultListener.
        mListener = (DialogResultListener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence[] choices = getArguments().getCharSequenceArray(CHOICES_KEY);
        int selectedIndex = getArguments().getInt(SELECTED_INDEX_KEY);
        // The adapter must exist before onCreateDialog runs, and onCreate always runs first, so it
        // is built here from the arguments.
        mAdapter = new Adapter(choices, selectedIndex, new Adapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                DropdownDialog.this.onItemClicked(position);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is passed because the AlertDialog provides the container; the lint
        // suppression covers that.
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dropdown, null);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        // The dialog has no buttons, so tapping a row is the only way to produce a result.
        // Dismissing it any other way sends nothing.
        return new AlertDialog.Builder(getActivity()).setView(contentView).create();
    }

    /**
     * The listener is notified before dismiss, while the arguments and listener are still in
     * place.
     */
    private void onItemClicked(int position) {
        Intent data = new Intent();
        data.putExtra(SELECTED_INDEX_KEY, position);

        FormPath questionPath = getArguments().getParcelable("extra_question_path");
        int requestCode = getArguments().getInt("extra_request_code");
        mListener.onDialogResult(questionPath, requestCode, DialogInterface.BUTTON_POSITIVE, data);
        dismiss();
    }


    /**
     * mSelectedIndex is fixed at construction and never changes on click, because a click closes
     * the dialog anyway.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        interface OnItemClickListener {
            void onItemClicked(int position);
        }

        @NonNull
        private CharSequence[] mChoices;
        private int mSelectedIndex;
        @NonNull
        private DropdownDialog.Adapter.OnItemClickListener mOnItemClickListener;

        Adapter(@NonNull CharSequence[] choices, int selectedIndex, @NonNull OnItemClickListener onItemClickListener) {
            mChoices = choices;
            mSelectedIndex = selectedIndex;
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public DropdownDialog.Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder holder = ViewHolder.newInstance(parent);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at creation, because
                    // RecyclerView reuses one holder for different rows.
                    mOnItemClickListener.onItemClicked(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(DropdownDialog.Adapter.ViewHolder itemRowHolder, int i) {
            itemRowHolder.textView.setText(mChoices[i]);
            // The checked state is set on every bind so that a recycled row does not keep a stale
            // check mark.
            itemRowHolder.textView.setChecked(i == mSelectedIndex);
        }

        @Override
        public int getItemCount() {
            return mChoices.length;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final CheckedTextView textView;

            private static ViewHolder newInstance(ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // The row layout comes from the app's resources, but the text view inside it is
                // looked up by the platform id text1.
                View itemView = inflater.inflate(R.layout.simple_list_item_single_choice, parent, false);
                return new ViewHolder(itemView);
            }

            private ViewHolder(View itemView) {
                super(itemView);
                this.textView = (CheckedTextView) itemView.findViewById(android.R.id.text1);
            }
        }
    }
}
