/*
 * Shows the image files named in the arguments as a horizontal gallery and reports the tapped
 * file's path to the hosting activity. The path is returned as an OK result under
 * SELECTED_RESOURCE_KEY, together with the question path and request code stored at creation, and
 * then the dialog closes. Create it through newInstance so the arguments exist. onAttach sets the
 * listener and onCreateDialog builds the adapter, and onItemClick needs both.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cytario.prontoforms.ImageAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.PixelUtil;

import java.io.File;

public class ResourcePickerDialog extends QuestionRequestDialog implements ImageAdapter.OnItemClickListener {

    public static final String RESOURCE_LIST_KEY = "RESOURCE_LIST_KEY";
    public static final String SELECTED_RESOURCE_KEY = "SELECTED_RESOURCE_KEY";

    private DialogResultListener mListener;
    private FileImageAdapter adapter;

    /**
     * The keys "extra_question_path" and "extra_request_code" must match the literals that
     * onItemClick reads back.
     */
    public static ResourcePickerDialog newInstance(FormPath path, final int requestCode, final String[] resourceList) {
        final ResourcePickerDialog imagePickerDialog = new ResourcePickerDialog();

        final Bundle args = new Bundle();
        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", requestCode);
        args.putStringArray(RESOURCE_LIST_KEY, resourceList);
        imagePickerDialog.setArguments(args);

        return imagePickerDialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Only the activity is used as the listener, never a parent fragment; an activity that
        // does not implement DialogResultListener throws ClassCastException here.
        mListener = (DialogResultListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();
        final String[] resourceList = getArguments().getStringArray(RESOURCE_LIST_KEY);

        // The layout's root must be a RecyclerView or this cast fails; it is inflated with no
        // parent because the AlertDialog becomes its container.
        final RecyclerView recyclerView = (RecyclerView) activity.getLayoutInflater().inflate(R.layout.gallery, null);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps the File array from FileUtils.getResourceFiles, so gallery positions
        // index straight into it and onItemClick can look files up by position.
        adapter = new FileImageAdapter(FileUtils.getResourceFiles(resourceList));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ImagePickerDialogTitle)
                .setView(recyclerView)
                .create();
    }

    @Override
    public void onItemClick(int position) {

        // The position comes from the adapter's own item, so it lies within the files array.
        final File file = adapter.getItem(position);

        final Intent data = new Intent();
        data.putExtra(SELECTED_RESOURCE_KEY, file.getPath());

        final FormPath path = getArguments().getParcelable("extra_question_path");
        final int requestCode = getArguments().getInt("extra_request_code");

        mListener.onDialogResult(path, requestCode, Activity.RESULT_OK, data);
        // The dialog closes after the first pick, so each selection sends exactly one result.
        getDialog().dismiss();
    }

    public static class FileImageAdapter extends ImageAdapter {

        /**
         * Converted from dp to pixels once, when the class loads; 128 by 96 dp bounds the
         * thumbnails that ImageAdapter loads.
         */
        public static final int MAX_SCALED_WIDTH = PixelUtil.dpToPx(128);
        public static final int MAX_SCALED_HEIGHT = PixelUtil.dpToPx(96);

        private final File[] files;

        public FileImageAdapter(final File[] files) {
            super(MAX_SCALED_WIDTH, MAX_SCALED_HEIGHT);
            this.files = files;
        }

        @Override
        public int getItemCount() {
            // An empty resource list gives an empty gallery with nothing to tap.
            return files.length;
        }

        public File getItem(int position) {
            return files[position];
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final File file = getItem(position);
            // Loading and scaling are left to ImageAdapter, which works from the file's path.
            loadImageFromPath(holder, file.getPath());
        }
    }
}
