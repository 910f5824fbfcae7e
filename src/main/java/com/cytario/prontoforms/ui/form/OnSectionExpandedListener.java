package com.cytario.prontoforms.ui.form;

/**
 * Told when a section header is expanded or collapsed. The position is the header's position in
 * the whole merged list.
 */
public interface OnSectionExpandedListener {
    void onSectionExpanded(int adapterPosition, boolean expanded);
}
