/*
 * Settings for a select question's choices: a type string, fixed SelectOption values, a source id
 * with display and value header ids, filters, sort orders, a duplicate-row flag, an optional
 * location filter, and additional answers and repeat rows. It is Serializable, so the objects it
 * holds must also be Serializable for serialization to succeed.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectData implements Serializable {
    private String selectDataType;
    private boolean allowOtherResponse;

    /**
     * values and additionalAnswers are mutable ArrayLists; filters, orders and
     * additionalRepeatRows start as immutable empty lists.
     */
    private List<SelectOption> values = new ArrayList<>();
    /**
     * sourceId and displayHeaderId default to empty strings, while valueHeaderId stays null.
     */
    private String sourceId = "";
    private String displayHeaderId = "";
    private String valueHeaderId;
    private List<Filter> filters = Collections.emptyList();
    private List<SortOrder> orders = Collections.emptyList();
    private boolean hideDuplicateRows;
    private LocationFilter locationFilter;
    private List<AdditionalAnswer> additionalAnswers = new ArrayList<>();
    private List<AdditionalRepeatRow> additionalRepeatRows = Collections.emptyList();

    public String getSelectDataType() {
        return selectDataType;
    }

    public boolean getAllowOtherResponse() {
        return allowOtherResponse;
    }

    public List<SelectOption> getValues() {
        return values;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDisplayHeaderId() {
        return displayHeaderId;
    }

    public String getValueHeaderId() {
        return valueHeaderId;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Reads the field named orders, so the accessor name differs from the field name.
     */
    public List<SortOrder> getSortOrders() {
        return orders;
    }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean isHideDuplicateRows() {
        return hideDuplicateRows;
    }

    public LocationFilter getLocationFilter() {
        return locationFilter;
    }

    public List<AdditionalAnswer> getAdditionalAnswers() {
        return additionalAnswers;
    }

    public List<AdditionalRepeatRow> getAdditionalRepeatRows() {
        return additionalRepeatRows;
    }
}
