/*
 * Header item of a repeat-section table. It reuses the cells built by AbstractRepeatRowViewHolder,
 * fills each with its cell's header text, and colours the row from the form Layout's header
 * background and font colours.
 */
package com.cytario.prontoforms.ui.form.views;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Layout;
import com.cytario.prontoforms.R;

public class RepeatHeaderViewHolder extends AbstractRepeatRowViewHolder {

    public static RepeatHeaderViewHolder newInstance(ViewGroup parent, RepeatSectionWrapper section, int cellWidth) {
        return new RepeatHeaderViewHolder(parent, section, cellWidth);
    }

    protected RepeatHeaderViewHolder(ViewGroup parent, RepeatSectionWrapper section, int cellWidth) {
        super(parent, section, cellWidth);
    }

    public void bind(Layout layout) {
        int backgroundColor;
        // Any failure parsing the background colour, such as a null or malformed string, falls
        // back to grey.
        try {
            backgroundColor = Color.parseColor(layout.getHeaderBackgroundColour());
        } catch (Exception e) {
            backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.grey);
        }
        int textColor = 0;
        // If the font colour cannot be parsed, the cells keep their existing text colour rather
        // than a default.
        boolean setTextColor = true;
        try {
            textColor = Color.parseColor(layout.getHeaderFontColour());
        } catch (Exception e) {
            setTextColor = false;
        }
        getRowView().setBackgroundColor(backgroundColor);

        for (CellReference cellReference : getCellReferences()) {
            cellReference.textView.setText(cellReference.cell.getHeader());
            if (setTextColor) {
                cellReference.textView.setTextColor(textColor);
            }
        }
    }
}
