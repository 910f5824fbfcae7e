/*
 * Item that shows an error message inside a repeat-section list. Its width is fixed to
 * dataItemWidth when created, and bind replaces the text.
 */
package com.cytario.prontoforms.ui.form.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.ViewUtils;

public class SectionErrorViewHolder extends RecyclerView.ViewHolder {

    private TextView mTextView;

    public static SectionErrorViewHolder newInstance(ViewGroup parent, int dataItemWidth) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.repeat_section_error, parent, false);
        return new SectionErrorViewHolder(view, dataItemWidth);
    }

    /**
     * Private, so newInstance is the only way to create it, which keeps inflation and width setup
     * together.
     */
    private SectionErrorViewHolder(View itemView, int dataItemWidth) {
        super(itemView);
        mTextView = (TextView) itemView.findViewById(R.id.error_text);
        ViewUtils.setWidth(itemView, dataItemWidth);
    }

    public void bind(String error) {
        mTextView.setText(error);
    }
}
