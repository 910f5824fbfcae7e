/*
 * Builds one repeat-section row view per view holder and pairs each of its text cells with the
 * cell definition it shows. The constructor inflates a container layout and then calls createView
 * recursively over the section layout's columns. Container columns become vertical stacks of
 * nested rows, and every other column becomes a cell from createCell, which subclasses may
 * override. Each cell is appended to the shared cell reference list in the order createView visits
 * it, so subclasses can read getCellReferences after construction to fill in values. Cell gravity,
 * text size, style and colour come from the cell definition.
 */
package com.cytario.prontoforms.ui.form.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Cell;
import com.cytario.forms.manage.models.formdefinitions.Column;
import com.cytario.forms.manage.models.formdefinitions.Font;
import com.cytario.forms.manage.models.formdefinitions.Row;
import com.cytario.prontoforms.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRepeatRowViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Holds one entry per non-container column, in depth-first layout order. It is filled only
     * during construction and is never cleared here, so each holder keeps the references for the
     * row it built.
     */
    private final List<CellReference> mCellReferences = new ArrayList<>();
    private final FrameLayout mContainer;
    /**
     * Pixel padding applied to all four sides of every text cell; it is read before createView
     * runs because createTextViewCell needs it.
     */
    private final int mCellMargin;
    private View mRowView;
    private RepeatSectionWrapper mSection;

    protected AbstractRepeatRowViewHolder(@NonNull ViewGroup parent, @NonNull RepeatSectionWrapper section, int columnWidth)
    {
        // The view is inflated with attachToRoot false because the RecyclerView attaches item
        // views itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.section_repeat_row_container, parent, false));
        mCellMargin = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.repeat_cell_margin);
        mSection = section;
        mContainer = itemView.findViewById(R.id.container);

        // Used as the left and right padding of the outermost row only; nested rows inside
        // containers are built with zero padding.
        int halfCellPadding = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.question_separator_margin);

        // createView runs inside this constructor, so a subclass's createCell override executes
        // before the subclass constructor body, while the subclass's own fields are still unset.
        mRowView = createView(mSection.getSection().getLayout().getColumns(), columnWidth, halfCellPadding);
        int minRowHeight = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.repeat_row_minimum_height);
        mRowView.setMinimumHeight(minRowHeight);
        mContainer.addView(mRowView);
    }

    protected List<CellReference> getCellReferences()
    {
        return mCellReferences;
    }

    protected View getRowView()
    {
        return mRowView;
    }

    protected RepeatSectionWrapper getSectionWrapper()
    {
        return mSection;
    }

    /**
     * Builds a horizontal row of cells for the given columns; container columns are laid out
     * as vertical stacks of nested rows.
     */
    private View createView(List<Column> columns, int wholeAvailableWidth, int halfPadding)
    {
        LinearLayout.LayoutParams overrallParams = new LinearLayout.LayoutParams(wholeAvailableWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout horizontalLayout = new LinearLayout(itemView.getContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setLayoutParams(overrallParams);
        horizontalLayout.setPadding(halfPadding, 0, halfPadding, 0);

        // Columns are measured against the width left after padding on both sides; for example,
        // 600 px with a half padding of 8 leaves 584 px to share among the columns. Each
        // ColumnSpec pairs a column with its pixel width.
        List<ColumnSpec> columnSpecList = mSection.measureColumns(columns, wholeAvailableWidth - (halfPadding) * 2);

        for (ColumnSpec columnSpec : columnSpecList)
        {
            if (columnSpec.column.isType("Container"))
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnSpec.width, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout containerLayout = new LinearLayout(itemView.getContext());
                containerLayout.setOrientation(LinearLayout.VERTICAL);
                containerLayout.setLayoutParams(params);
                // Each nested row gets the container's full width and no side padding. Its cells
                // are added to the reference list before any column to the right of this
                // container.
                for (Row row : columnSpec.column.getRows())
                {
                    View content = createView(row.getColumns(), columnSpec.width, 0);
                    containerLayout.addView(content);
                }
                horizontalLayout.addView(containerLayout);
            }
            else
            {
                // Propagate the call of cell creation so we can override this by other views
                Cell cell = columnSpec.column.getCell();
                // The cell is created before it is added, so an override must return a view that
                // has no parent yet; the default implementation ignores cellContainer.
                TextView textViewCell = createCell(cell, horizontalLayout);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnSpec.width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Vertical centring keeps short cells level when a neighbouring cell or container
                // makes the row taller.
                params.gravity = Gravity.CENTER_VERTICAL;
                horizontalLayout.addView(textViewCell, params);

                mCellReferences.add(new CellReference(columnSpec.column.getCell(), textViewCell));
            }
        }

        return horizontalLayout;
    }

    @NonNull
    protected TextView createCell(Cell cell, ViewGroup cellContainer)
    {
        return createTextViewCell(cell);
    }

    @NonNull
    private TextView createTextViewCell(Cell cell)
    {
        TextView cellView = new TextView(itemView.getContext());
        // Long text is capped at five lines and ends with an ellipsis.
        cellView.setPadding(mCellMargin, mCellMargin, mCellMargin, mCellMargin);
        cellView.setEllipsize(TextUtils.TruncateAt.END);
        cellView.setMaxLines(5);

        cellView.setGravity(parseAlignment(cell.getHorizontalAlign(), cell.getVerticalAlign()));

        Font font = cell.getFont();
        if (font != null)
        {
            // TextView.setTextSize with a plain number uses scaled pixel (sp) units.
            cellView.setTextSize(font.getSize());

            // The style flags combine, so a bold italic font yields BOLD | ITALIC, which is
            // BOLD_ITALIC.
            int styles = 0;
            if (font.isBold())
                styles = Typeface.BOLD;
            if (font.isItalics())
                styles = styles | Typeface.ITALIC;

            cellView.setTypeface(cellView.getTypeface(), styles);

            // If parsing throws, for example on an unrecognised colour string, the exception is
            // swallowed and the TextView keeps its default text colour.
            try
            {
                int color = Color.parseColor(font.getColour());
                cellView.setTextColor(color);
            }
            catch (Exception e)
            {
            }
        }
        return cellView;
    }

    /**
     * Maps case-sensitive alignment names to Gravity flags, and any name that is null or unmatched
     * adds nothing. For example, ("Right", "Center") gives RIGHT | CENTER_VERTICAL, and (null,
     * null) gives 0, the default gravity.
     */
    private static int parseAlignment(String horizontal, String vertical)
    {
        //decode horizontal
        int alignmentRule = 0;
        if (horizontal != null)
            switch (horizontal)
            {
                case "Center":
                    alignmentRule = Gravity.CENTER_HORIZONTAL;
                    break;
                case "Left":
                    alignmentRule |= Gravity.LEFT;
                    break;
                case "Right":
                    alignmentRule |= Gravity.RIGHT;
                    break;
            }
        // decode vertical
        if (vertical != null)
            switch (vertical)
            {
                case "Center":
                    alignmentRule |= Gravity.CENTER_VERTICAL;
                    break;
                case "Top":
                    alignmentRule |= Gravity.TOP;
                    break;
                case "Bottom":
                    alignmentRule |= Gravity.BOTTOM;
                    break;
            }

        return alignmentRule;
    }

    /**
     * Pairs a cell definition with the TextView that displays it. Only this class can construct
     * one, but its fields are public and mutable.
     */
    public static class CellReference
    {
        public Cell cell;
        public TextView textView;

        private CellReference(Cell cell, TextView textView)
        {
            this.cell = cell;
            this.textView = textView;
        }
    }
}
