/*
 * Shows a form section's title as a list header row and lets the user tap collapsible sections to
 * expand or collapse them. bind fills the title and sets the toggle arrow straight to 0 degrees
 * when expanded or -180 when collapsed. For sections that can't collapse, bind hides the arrow and
 * removes the click listener. A tap goes through changeExpandedState, which flips the stored
 * state, turns the arrow and tells the listener the row's adapter position and new state. bind
 * must run before any click, since it sets both flags that changeExpandedState checks.
 */
package com.cytario.prontoforms.ui.form.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.SectionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.form.OnSectionExpandedListener;

public class SectionTitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView mTitleText;
    private final View mToggleView;
    /**
     * Told about each real expand or collapse change so the list can adjust its rows.
     */
    private final OnSectionExpandedListener mListener; //call back for notify changed layout

    private boolean mCollapsible;  //toggle expand
    private boolean mExpanded;

    public static SectionTitleViewHolder newInstance(ViewGroup parent, OnSectionExpandedListener listener) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_view_section_header, parent, false);
        return new SectionTitleViewHolder(view, listener);
    }

    protected SectionTitleViewHolder(View itemView, OnSectionExpandedListener listener) {
        super(itemView);
        mListener = listener;
        mTitleText = (TextView) itemView.findViewById(R.id.section_title);
        mToggleView = itemView.findViewById(R.id.toggle_button);
    }

    public void bind(SectionWrapper sectionWrapper, boolean isExpanded) {
        mCollapsible = sectionWrapper.getSection().getStyle().getCollapsible();
        mExpanded = isExpanded;

        mTitleText.setText(sectionWrapper.getSection().getName());
        // Holders are recycled, so a rotation still running from an earlier binding is stopped
        // before it can override the angle set next.
        mToggleView.animate().cancel();
        mToggleView.setRotation(isExpanded ? 0f : -180f);
        mToggleView.setVisibility(mCollapsible ? View.VISIBLE : View.GONE);
        // Removing the listener makes taps on non-collapsible headers do nothing.
        itemView.setOnClickListener(mCollapsible ? this : null);
    }

    @Override
    public void onClick(View v) {
        changeExpandedState(!mExpanded, true);
    }

    public void changeExpandedState(boolean newExpandedState, boolean animate) {
        // Does nothing for non-collapsible sections or when the state is unchanged, so the
        // listener only hears about real changes.
        if (mCollapsible && newExpandedState != mExpanded) {
            mExpanded = newExpandedState;

            if (animate) {
                mToggleView.animate().rotation(newExpandedState ? 0f : -180f);
            } else {
                mToggleView.setRotation(newExpandedState ? 0f : -180f);
            }

            mListener.onSectionExpanded(getAdapterPosition(), newExpandedState);
        }
    }
}
