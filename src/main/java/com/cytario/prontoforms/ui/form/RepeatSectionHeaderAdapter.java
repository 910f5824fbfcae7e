/*
 * Shows a single header row for one repeat section, and no rows until updateSection supplies a
 * section. The header's width is taken as the larger of the section's full width plus a margin on
 * each side and the parent's width.
 */
package com.cytario.prontoforms.ui.form;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.form.views.RepeatHeaderViewHolder;

public class RepeatSectionHeaderAdapter extends RecyclerView.Adapter<RepeatHeaderViewHolder> {

    private RepeatSectionWrapper mSection;

    @Override
    public RepeatHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Resources res = parent.getResources();
        int rightMargin = res.getDimensionPixelSize(R.dimen.question_separator_margin);
        // For example, full width 900, margin 16 and parent 720 give max(932, 720) = 932.
        int width = Math.max(mSection.getFullWidth() + rightMargin * 2, parent.getWidth());

        return RepeatHeaderViewHolder.newInstance(parent, mSection, width);
    }

    @Override
    public void onBindViewHolder(RepeatHeaderViewHolder holder, int position) {
        holder.bind(mSection.getSection().getLayout());
    }

    @Override
    public int getItemCount() {
        // While no section is set the count is zero, so onCreateViewHolder never reads a null
        // section.
        return mSection == null ? 0 : 1;
    }

    public void updateSection(RepeatSectionWrapper section) {
        mSection = section;
        // Triggers a rebind so that the new section's layout replaces the old header.
        notifyDataSetChanged();
    }

}
