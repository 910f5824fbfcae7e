/*
 * Image adapter over a list of attachments. Each cell loads from the attachment's in-memory bytes
 * or from its file path through the ImageAdapter helpers, and a null list shows no items.
 */
package com.cytario.prontoforms;

import com.cytario.forms.Attachment;

import java.util.List;

public class AttachmentImageAdapter extends ImageAdapter {
    private List<Attachment> mAttachments;

    @Override
    public int getItemCount() {
        if(mAttachments == null)
            return 0;
        else
            return mAttachments.size();
    }

    public Attachment getItem(int position) {
        return mAttachments.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Attachment attachment = getItem(position);
        if(attachment.isInMemory())
            loadImageFromBytes(holder, getItem(position).getData());
        else
            loadImageFromPath(holder, getItem(position).getPath());
    }

    /**
     * Keeps the caller's list by reference and redraws every row. Later edits to that list appear
     * only after another notify.
     */
    public void setAttachments(List<Attachment> attachments) {
        mAttachments = attachments;
        notifyDataSetChanged();
    }
}
