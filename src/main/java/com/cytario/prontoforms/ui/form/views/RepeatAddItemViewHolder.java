/*
 * Trailing item of a repeat-section list, offering one button to add a new entry and one to open
 * the section's full summary. The constructor fixes the item width and decides whether the
 * full-view button is shown. bind stores the section and decides whether adding is possible.
 * onClick reads the stored section, so bind must have run before any tap.
 */
package com.cytario.prontoforms.ui.form.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.ActivityRepeatSectionRequest;
import com.cytario.prontoforms.requests.ActivityRepeatSummaryRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;

public class RepeatAddItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private AbstractFormActivity mActivity;

    private RepeatSectionWrapper mSection;

    private final View mAddButton;

    public static RepeatAddItemViewHolder newInstance(
            AbstractFormActivity activity, ViewGroup parent, int dataItemWidth, boolean showFullView) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_repeat_add_item, parent, false);
        return new RepeatAddItemViewHolder(activity, view, dataItemWidth, showFullView);
    }

    protected RepeatAddItemViewHolder(AbstractFormActivity activity, View itemView, int dataItemWidth, boolean showFullView) {
        super(itemView);

        mActivity = activity;

        mAddButton = itemView.findViewById(R.id.button_add_entry);
        final View fullViewButton = itemView.findViewById(R.id.button_full_view);
        // Hidden with GONE, which takes no space; the click listener is still attached either way.
        fullViewButton.setVisibility(showFullView ? View.VISIBLE : View.GONE);
        fullViewButton.setOnClickListener(this);

        // The cast relies on the view having been inflated against a RecyclerView parent with
        // attachToRoot false, which gives it RecyclerView.LayoutParams.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.width = dataItemWidth;
        itemView.setLayoutParams(layoutParams);
    }

    public void bind(RepeatSectionWrapper section) {
        mSection = section;

        // Enabled only when the section is unlocked and allows adding; a locked section that can
        // add still gets the listener but the disabled button ignores taps.
        mAddButton.setEnabled(!section.isLocked() && section.canAdd());
        // Without canAdd no listener is set, so taps on the add button do nothing.
        mAddButton.setOnClickListener(section.canAdd() ? this : null);

        // Tags the item with the section name so code holding only the view can tell which section
        // it belongs to.
        itemView.setTag(R.id.tag_section_name, mSection.getSection().getName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add_entry: {
                // The new row index equals the current row count, so it points one past the last
                // row: with 3 rows the path targets row 3.
                FormPath path = mSection.getPath().builder()
                        .row(mSection.getRows().size())
                        .build();
                ActivityRepeatSectionRequest.launch(mActivity, path);
                break;
            }

            case R.id.button_full_view:
                ActivityRepeatSummaryRequest.launch(mActivity, mSection.getPath());
                break;
        }
    }
}
