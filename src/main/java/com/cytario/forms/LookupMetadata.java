/*
 * Reads the lookup settings of one SelectData: its source id, display and answer columns, location
 * filter, sort orders, filters, and additional answers or repeat rows. It adds one piece of
 * mutable state, the text held for question-type filters. updateFilterText stores that text in a
 * map keyed by Filter. getFilterText and hasNonEmptyFilterText read it back for question filters,
 * while other filters use their fixed filter string. Equality and hash code depend only on the
 * data source id, so two lookups on the same source are equal even with different filters or
 * entered text.
 */
package com.cytario.forms;

import android.text.TextUtils;

import com.cytario.forms.manage.models.formdefinitions.AdditionalAnswer;
import com.cytario.forms.manage.models.formdefinitions.AdditionalRepeatRow;
import com.cytario.forms.manage.models.formdefinitions.Filter;
import com.cytario.forms.manage.models.formdefinitions.LocationFilter;
import com.cytario.forms.manage.models.formdefinitions.SelectData;
import com.cytario.forms.manage.models.formdefinitions.SortOrder;
import com.cytario.prontoforms.utils.LangUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupMetadata implements Serializable {

    /**
     * fromValue compares the given string with each constant's stored text via LangUtils.equals in
     * declaration order, and throws IllegalArgumentException when none match.
     */
    public enum FilterMatchType {
        STARTS_WITH("StartsWith"),
        ENDS_WITH("EndsWith"),
        EQUALS("Equals"),
        CONTAINS("Contains");

        private String mValue;

        FilterMatchType(String value) {
            this.mValue = value;
        }

        public static FilterMatchType fromValue(String value) {
            for (FilterMatchType filterMatchType : FilterMatchType.values()) {
                if (LangUtils.equals(value, filterMatchType.mValue)) {
                    return filterMatchType;
                }
            }
            throw new IllegalArgumentException("Wrong enum value:" + value);
        }
    }

    private final SelectData selectData;
    /**
     * Keyed by the Filter object, so lookups rely on Filter's equals and hashCode; a question
     * filter never passed to updateFilterText maps to null.
     */
    private Map<Filter, String> mFilterTextMap = new HashMap<>();

    /**
     * Pairs a column with the question it fills; getColumnQuestionReferences builds one per
     * additional answer.
     */
    public static class ColumnQuestionReference {
        public String columnNumber;
        public String questionNumber;

        public ColumnQuestionReference(String columnNumber, String questionNumber) {
            this.columnNumber = columnNumber;
            this.questionNumber = questionNumber;
        }
    }

    public LookupMetadata(final SelectData selectData) {
        this.selectData = selectData;
    }

    public String getDataSourceId() {
        return selectData.getSourceId();
    }

    /**
     * Question filters return the text last stored by updateFilterText, or null if none was
     * stored; other filters return their fixed filter string.
     */
    public String getFilterText(Filter filter) {
        return isFilterTypeQuestion(filter) ? mFilterTextMap.get(filter) : filter.getFilterString();
    }

    public void updateFilterText(Filter filter, String filterText) {
        mFilterTextMap.put(filter, filterText);
    }

    public String getDisplayColumnIndex() {
        return selectData.getDisplayHeaderId();
    }

    /**
     * Falls back to the display column when no value header is set, so the stored answer and the
     * shown text then come from the same column.
     */
    public String getAnswerColumnIndex() {
        String valueHeaderId = selectData.getValueHeaderId();
        return valueHeaderId != null ? valueHeaderId : getDisplayColumnIndex();
    }

    public LocationFilter getLocationFilter() {
        return selectData.getLocationFilter();
    }

    /**
     * Each location accessor tolerates a missing location filter: latitude and longitude give
     * null, and getMaxPins gives 0.
     */
    public String getLatitudeColumnIndex() {
        return selectData.getLocationFilter() == null ? null : selectData.getLocationFilter().getLatitudeHeaderId();
    }

    public String getLongitudeColumnIndex() {
        return selectData.getLocationFilter() == null ? null : selectData.getLocationFilter().getLongitudeHeaderId();
    }

    public int getMaxPins() {
        return selectData.getLocationFilter() == null ? 0 : selectData.getLocationFilter().getMaxPins();
    }

    public List<SortOrder> getSortOrders() {
        return selectData.getSortOrders();
    }

    public List<Filter> getFilters() {
        return selectData.getFilters();
    }

    /**
     * Matches ignoring case, so a filter with a null type is not a question filter rather than an
     * error.
     */
    public boolean isFilterTypeQuestion(Filter filter) {
        return "question".equalsIgnoreCase(filter.getType());
    }

    /**
     * Uses the filter's own header when it is non-empty and otherwise the display column;
     * TextUtils.isEmpty treats null and "" alike.
     */
    public String getFilterColumnIndex(Filter filter) {
        return !TextUtils.isEmpty(filter.getHeaderId()) ? filter.getHeaderId() : getDisplayColumnIndex();
    }

    public boolean isHideDuplicateRows() {
        return selectData.isHideDuplicateRows();
    }

    /**
     * Checks only that the list exists, so an empty additional-answer list still counts;
     * pushesIntoRepeat, by contrast, also needs at least one row.
     */
    public boolean pushesAnswers() {
        return selectData.getAdditionalAnswers() != null;
    }

    public boolean pushesIntoRepeat() {
        return selectData.getAdditionalRepeatRows() != null && !selectData.getAdditionalRepeatRows().isEmpty();
    }

    /**
     * Builds one reference per additional answer, in the same order: answers [(A,q1),(B,q2)] give
     * references[0]=(A,q1) and references[1]=(B,q2). Call only when pushesAnswers is true, since a
     * null list throws NullPointerException.
     */
    public ColumnQuestionReference[] getColumnQuestionReferences() {
        List<AdditionalAnswer> additionalAnswers = selectData.getAdditionalAnswers();

        ColumnQuestionReference[] references = new ColumnQuestionReference[additionalAnswers.size()];

        for (int i = 0; i < additionalAnswers.size(); i++) {

            AdditionalAnswer additionalAnswer = additionalAnswers.get(i);
            String column = additionalAnswer.getHeaderToUseId();
            String question = additionalAnswer.getQuestionToFillId();

            references[i] = new ColumnQuestionReference(column, question);
        }

        return references;
    }

    public List<AdditionalRepeatRow> getAdditionalRepeatRows() {
        return selectData.getAdditionalRepeatRows();
    }

    /**
     * Returns true at the first filter of the row whose text, resolved as in getFilterText, is
     * non-empty; a row with no filters gives false.
     */
    public boolean hasNonEmptyFilterText(AdditionalRepeatRow additionalRepeatRow) {
        List<Filter> additionalRowFilters = additionalRepeatRow.getFilters();
        for (Filter filter : additionalRowFilters) {
            String filterText = isFilterTypeQuestion(filter) ? mFilterTextMap.get(filter) : filter.getFilterString();
            if (!LangUtils.isEmpty(filterText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes only the data source id, with 0 for a null id, to agree with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        String dataSourceId = getDataSourceId();
        result = prime * result + ((dataSourceId == null) ? 0 : dataSourceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires exactly the same class, so an instance of a subclass never equals a plain
        // LookupMetadata.
        if (getClass() != obj.getClass()) {
            return false;
        }
        String dataSourceId = getDataSourceId();
        LookupMetadata other = (LookupMetadata) obj;
        if (dataSourceId == null) {
            if (other.getDataSourceId() != null) {
                return false;
            }
        } else if (!dataSourceId.equals(other.getDataSourceId())) {
            return false;
        }
        return true;
    }
}
