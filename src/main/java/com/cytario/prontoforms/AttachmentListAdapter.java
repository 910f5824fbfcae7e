/*
 * Array adapter listing attachments as rows showing the file name and the size in kilobytes at the
 * configured photo compression. It keeps its own list reference for count and items.
 * updateAttachments swaps that reference without changing the list given to the ArrayAdapter base.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytario.forms.Attachment;

import java.io.File;
import java.util.List;

public class AttachmentListAdapter extends ArrayAdapter<Attachment> {

	private List<Attachment> mAttachments;
	private int mPhotoCompression;

	public AttachmentListAdapter(Context context, int resource,
			int textViewResourceId, List<Attachment> objects, int compression) {
		super(context, resource, textViewResourceId, objects);
		mAttachments = objects;
		mPhotoCompression = compression;
	}

	@Override
	public int getCount() {
		return mAttachments.size();
	}

	@Override
	public Attachment getItem(int index) {
		return mAttachments.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled: a convertView passed in is reused and only relabelled, so the row
			// layout is inflated only for new rows.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.question_attachment_row, null);
		}

        String fullFileName = getItem(position).getOriginalPath();
        // Keeps the text after the last separator, so "/a/b.jpg" gives "b.jpg". With no separator,
        // lastIndexOf returns -1 and the whole string is used.
        String fileName = fullFileName.substring(fullFileName.lastIndexOf(File.separatorChar) + 1);

		((TextView) convertView.findViewById(R.id.question_attachment_row_label))
				.setText(String
						.format("%s (%.2f kB)",
                                fileName,
								getItem(position).getSize(mPhotoCompression) / 1024.0));

		return convertView;
	}

	public void updateAttachments(List<Attachment> attachments){
        mAttachments = attachments;
        notifyDataSetChanged();
    }

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable when the list changes.
		return position;
	}

}
