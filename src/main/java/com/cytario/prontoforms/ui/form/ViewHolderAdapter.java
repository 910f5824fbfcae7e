package com.cytario.prontoforms.ui.form;

import android.view.ViewGroup;

/**
 * One part of a merged list. Positions are local to this part; the merging adapter offsets them.
 */
public interface ViewHolderAdapter<VH> {
    VH onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(VH holder, int position);

    int getItemCount();

    int getItemViewType(int position);

    /**
     * True when this part creates holders of the given view type.
     */
    boolean hasViewType(int viewType);
}
