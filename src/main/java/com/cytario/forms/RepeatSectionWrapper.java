/*
 * Wraps a repeating form section as a list of rows plus an optional footer, and lays out its
 * columns to fit a given pixel width. Rows are added and removed through methods that re-check the
 * section's minimum and maximum row counts, tell listeners which row changed, and then recompute
 * the footer answers and announce a footer change. Lookups, locking, date updates and ignore
 * notices are passed down to every row's pages and to the footer. Validation checks every row
 * first and checks row counts, including those of nested repeat sections, only when all rows pass.
 */
package com.cytario.forms;

import android.content.res.Resources;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.manage.models.datarecords.Footer;
import com.cytario.forms.manage.models.formdefinitions.Column;
import com.cytario.forms.manage.models.formdefinitions.Row;
import com.cytario.forms.manage.models.formdefinitions.Section;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.views.ColumnSpec;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.PixelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RepeatSectionWrapper extends SectionWrapper {

    public final static String TYPE = "Repeat";

    /**
     * Row order is the display order; each row's path is taken from its position in this list.
     */
    private List<RowWrapper> mRows = new ArrayList<>();

    private FooterWrapper mFooter;

    public RepeatSectionWrapper(PageWrapper parent, Section section) {
        super(parent, section);

        // The footer is built before the count check so that it exists when the first error notice
        // goes out; with no rows yet, any minimum above zero sets an error at construction.
        if(section.getFooter() != null)
            mFooter = new FooterWrapper(this, section.getFooter());

        validateRowsCount();
    }

    public List<RowWrapper> getRows() {
        return mRows;
    }

    public RowWrapper getRow(int index) {
        if(index < 0 || index >= mRows.size())
            return null;

        return mRows.get(index);
    }

    public FooterWrapper getFooter() {
        return mFooter;
    }

    public boolean canAdd() {
        return getSection().canAdd();
    }

    public boolean canEdit() {
        return getSection().canEdit();
    }

    public boolean canDelete() {
        return getSection().canDelete();
    }

    @Override
    protected void setChildrenLocked(boolean locked) {
        for (RowWrapper row : mRows) {
            row.setLocked(locked);
        }
    }

    @Override
    void notifyContainerIgnored(String containerId) {
        for (RowWrapper row : getRows()) {
            for (PageWrapper page : row.getPages()) {
                page.notifyContainerIgnored(containerId);
            }
        }
        if (getFooter() != null) {
            for (QuestionWrapper question : getFooter().getQuestions()) {
                question.notifyContainerIgnored(containerId);
            }
        }
    }

    @Override
    public void clearAnswers() {
        mRows.clear();

        if(mFooter != null)
            mFooter.clearAnswers();
    }

    @Override
    public void updateDate(Date date) {
        for (RowWrapper row : mRows) {
            for (PageWrapper page : row.getPages()) {
                page.updateDate(date);
            }
        }

        if(mFooter != null)
            mFooter.updateDate(date);
    }

    @Override
    public boolean hasContents() {
        if (super.hasContents())
            return true;

        if (mFooter != null && mFooter.hasAnsweredQuestion())
            return true;

        if (mRows != null) {
            for (RowWrapper row : mRows) {
                if (row.hasContents())
                    return true;
            }
        }

        return false;
    }

    @Override
    public QuestionWrapper getQuestionRecursively(String questionId) {
        // The base lookup only searches the footer through getQuestion, so footer questions are
        // found before any row question.
        QuestionWrapper question = super.getQuestionRecursively(questionId);
        if (question != null)
            return question;

        for (RowWrapper row : getRows()) {
            question = row.getQuestionRecursively(questionId);
            if (question != null)
                return question;
        }

        return null;
    }

    @Override
    public QuestionWrapper getQuestion(String id) {
        // Only the footer is searched; row questions are reached through getQuestionRecursively.
        if(mFooter != null) {
            return mFooter.getQuestion(id);
        }
        return null;
    }

    @Override
    public QuestionWrapper getQuestionByLabel(String label) {
        if(mFooter != null) {
            return mFooter.getQuestionByLabel(label);
        }
        return null;
    }

    @Override
    public boolean isQuestionPreceding(QuestionWrapper question, AbstractWrapper context) {
        for (RowWrapper row : getRows()) {
            if (Objects.equals(row.getPath(), context.getPath()))
                break;

            if (row.getQuestionRecursively(question.getId()) != null)
                return true;
        }
        return mParent.isQuestionPreceding(question, this);
    }

    @Override
    public boolean hasError() {
        if (super.hasError())
            return true;

        for (RowWrapper row : mRows) {
            if(row.hasError())
                return true;
        }

        return false;
    }

    @Override
    public boolean validate(QuestionWrapper question) {
        // The &= keeps the loop going so that every row is validated and shows its own errors, not
        // just the first row that fails.
        boolean isValid = true;
        for (RowWrapper row : mRows) {
            isValid &= row.validate(question);
        }

        mError = null;
        if (isValid) {
            // Row counts are checked only after every row passes, so count errors never hide row
            // errors.
            mError = validateRowsCount(this);
            isValid = mError == null;
        }
        return isValid;
    }

    /**
     * Passing -1 puts no limit on width, so every column is kept at its minimum width and the sum
     * is the row's natural width.
     */
    public int getFullWidth() {
        List<ColumnSpec> specs = measureColumns(getSection().getLayout().getColumns(), -1);
        int width = 0;
        for (ColumnSpec spec : specs) {
            width += spec.width;
        }
        return width;
    }

    public List<ColumnSpec> measureColumns(List<Column> columns, int width) {
        // sort all columns based on priority and try to fit them in according to the supplied width
        // -1 -> no width constraints (measure full row width)
        List<ColumnSpec> specs = new ArrayList<>();

        int totalColumnWidth = 0;
        int expandableColumns = 0;

        for (Column column : getColumnsByPriority(columns)) {
            ColumnSpec spec = new ColumnSpec();
            spec.column = column;
            spec.minWidth = PixelUtil.dpToPx(getMinWidth(column));
            spec.expandable = spec.column.isExpandable() || spec.minWidth == 0;

            // Columns are taken in priority order and kept until one no longer fits; later columns
            // are dropped even if they are narrower. Example at width 300 with minimums 100, 150
            // and 120: the first two fit with a total of 250, and the third would make 370, so the
            // loop stops.
            boolean fits = width < 0 || totalColumnWidth + spec.minWidth <= width;
            if (!fits && specs.isEmpty()) {
                // the first column always gets the remaining width so at least one column is kept
                spec.minWidth = width - totalColumnWidth;
                fits = true;
            }

            if (fits) {
                totalColumnWidth += spec.minWidth;
                expandableColumns += spec.expandable ? 1 : 0;
                specs.add(spec);
            } else {
                break;
            }
        }

        boolean ignoreExpandable = false;
        // When no kept column is expandable, the spare width is shared by all kept columns
        // instead.
        if (expandableColumns == 0) {
            ignoreExpandable = true;
            expandableColumns = specs.size();
        }

        // When width is -1 this is 0, so each column keeps its minimum width. Integer division
        // drops the remainder: 50 spare pixels across 3 columns gives 16 each, and 2 pixels stay
        // unused.
        int extraWidth = Math.max(width - totalColumnWidth, 0);
        int extraWidthPerExpandableColumn = 0;
        if (extraWidth > 0 && expandableColumns != 0) {
            extraWidthPerExpandableColumn = extraWidth / expandableColumns;
        }

        for (ColumnSpec spec : specs) {
            if (spec.expandable || ignoreExpandable) {
                // Continuing the example, the 50 spare pixels go to the one expandable column,
                // which becomes 150 + 50 = 200 wide.
                spec.width = spec.minWidth + extraWidthPerExpandableColumn;
            } else {
                spec.width = spec.minWidth;
            }
        }

        // The widths are set in priority order, and the result is put back in the order of the
        // caller's list.
        return getColumnSpecsByOriginalIndex(specs, columns);
    }

    private int getMinWidth(Column column) {
        // A container column needs at least as much width as its widest nested row, where each
        // row's width is the sum of its columns' minimums, worked out the same way for each nested
        // column. Values here are in dp; the caller converts them to pixels.
        int minWidth = column.getMinWidth();
        if (column.getType().equals("Container")) {
            for (Row row : column.getRows()) {
                int rowWidth = 0;
                for (Column nestedColumn : row.getColumns()) {
                    rowWidth += getMinWidth(nestedColumn);
                }
                minWidth = Math.max(minWidth, rowWidth);
            }
        }
        return minWidth;
    }

    private static String validateRowsCount(SectionWrapper section) {
        // Checks this section's own row count, then goes down through every page of every row into
        // any nested repeat section. The first error found anywhere is stored as this section's
        // error and returned. Sections that are not repeat sections give null.
        if (section instanceof RepeatSectionWrapper) {
            RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
            repeatSection.validateRowsCount();
            if (repeatSection.mError != null) {
                return repeatSection.mError;
            }

            for (RowWrapper row : repeatSection.getRows()) {
                for (PageWrapper page : row.getPages()) {
                    for (SectionWrapper sectionWrapper : page.getSections()) {
                        repeatSection.mError = validateRowsCount(sectionWrapper);
                        if (repeatSection.mError != null) {
                            return repeatSection.mError;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void validateRowsCount() {
        // The error is cleared first, so a count that has become valid also clears an old message.
        mError = null;

        Integer minRows = getSection().getMinRows();
        List<RowWrapper> rows = getRows();
        if (minRows != null && rows.size() < minRows) {
            Resources res = Constants.getContext().getResources();
            // The min message is made of two plural strings, one for the actual count and one for
            // the required count.
            mError = res.getQuantityString(R.plurals.validation_repeat_section_minimum_actual, rows.size(), rows.size())
                    + " " + res.getQuantityString(R.plurals.validation_repeat_section_minimum_required, minRows, minRows);
        }

        Integer maxRows = getSection().getMaxRows();
        // When both limits are broken, the max message replaces the min message.
        if (maxRows != null && rows.size() > maxRows) {
            mError = Constants.getContext().getResources().getQuantityString(R.plurals.validation_repeat_section_maximum, rows.size(), rows.size(), maxRows);
        }

        // Listeners are notified even when there is no error, so they can clear a message they are
        // showing.
        notifyError();
    }

    private List<Column> getColumnsByPriority(List<Column> columns) {
        ArrayList<Column> modifiableColumns = new ArrayList<>(columns);
        Collections.sort(modifiableColumns, new Comparator<Column>() {
            @Override
            public int compare(Column lhs, Column rhs) {
                // Priorities are compared by subtraction; the smaller value sorts first.
                return lhs.getPriority() - rhs.getPriority();
            }
        });
        return modifiableColumns;
    }

    private List<ColumnSpec> getColumnSpecsByOriginalIndex(List<ColumnSpec> specs, final List<Column> columns) {
        ArrayList<ColumnSpec> modifiableSpecs = new ArrayList<>(specs);
        Collections.sort(modifiableSpecs, new Comparator<ColumnSpec>() {
            @Override
            public int compare(ColumnSpec lhs, ColumnSpec rhs) {
                // Each spec is ordered by its column's position in the caller's list, which undoes
                // the priority sort.
                return columns.indexOf(lhs.column) - columns.indexOf(rhs.column);
            }
        });
        return modifiableSpecs;
    }

    public RowWrapper addNewRow() {
        // New rows are appended, so their adapter index equals the old row count.
        int position = mRows.size();
        RowWrapper row = new RowWrapper(this);
        addRow(position, row);
        return row;
    }

    private void addRow(int adapterIndex, RowWrapper row) {
        // The count check and notice follow the insert so that they see the new size. Footer
        // answers are recomputed only after ROW_ADDED, then FOOTER_CHANGED uses -1 because it is
        // not tied to a row.
        mRows.add(adapterIndex, row);
        validateRowsCount();
        notifyListeners(SectionEvent.Action.ROW_ADDED, adapterIndex);
        FooterWrapper.setFooterAnswers(this);

        notifyListeners(SectionEvent.Action.FOOTER_CHANGED, -1);
    }

    public void removeAllRows() {
        int rowCount = mRows.size();
        mRows.clear();
        validateRowsCount();

        // A single ROWS_REMOVED event carries the number of rows removed, in place of one event
        // per row.
        notifyListeners(SectionEvent.withItemsCount(this, SectionEvent.Action.ROWS_REMOVED, rowCount));
        FooterWrapper.setFooterAnswers(this);
        notifyListeners(SectionEvent.Action.FOOTER_CHANGED, -1);
    }

    public RowWrapper removeRow(int adapterIndex) {
        // An index outside the list throws, from List.remove, before any validation or notice
        // runs.
        RowWrapper rowWrapper = mRows.remove(adapterIndex);
        validateRowsCount();

        notifyListeners(SectionEvent.Action.ROW_REMOVED, adapterIndex);
        FooterWrapper.setFooterAnswers(this);
        notifyListeners(SectionEvent.Action.FOOTER_CHANGED, -1);
        return rowWrapper;
    }

    public List<RowWrapper> getRowWrappersByAnswers(Map<String, String> fieldValueMap) {
        // A row matches only when every field in the map equals the expected value; an empty map
        // matches every row.
        List<RowWrapper> rowWrappers = new ArrayList<>();
        for (RowWrapper rowWrapper : mRows) {

            boolean rowMatches = true;
            for (Map.Entry<String, String> entry : fieldValueMap.entrySet()) {
                QuestionWrapper question = rowWrapper.getQuestion(entry.getKey());

                if (!LangUtils.equals(question.getAnswer(), entry.getValue())) {
                    rowMatches = false;
                    break;
                }
            }
            if (rowMatches)
                rowWrappers.add(rowWrapper);
        }
        return rowWrappers;
    }

    @Override
    public void loadAnswers(com.cytario.forms.manage.models.datarecords.Section sectionDataRecord) throws FormLoadException {
        // The base class restores the ignored flag. The footer answers are loaded only when both
        // the wrapper and the record have a footer, and this method does not touch rows.
        super.loadAnswers(sectionDataRecord);

        FooterWrapper footer = getFooter();
        Footer footerDataRecord = sectionDataRecord.getFooter();

        if (footer != null && footerDataRecord != null) {
            footer.loadAnswers(footerDataRecord);
        }
    }
}
