package com.cytario.forms.manage.models.formdefinitions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds rows to a repeat section from the data source rows that pass the filters, each row filled
 * through the additional answers.
 */
public class AdditionalRepeatRow implements Serializable {
    private String sourceId;
    private String sectionToFillId;
    private List<Filter> filters = new ArrayList<>();
    private List<AdditionalAnswer> additionalAnswers = new ArrayList<>();

    public String getSourceId() {
        return sourceId;
    }

    public String getSectionToFillId() {
        return sectionToFillId;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public List<AdditionalAnswer> getAdditionalAnswers() {
        return additionalAnswers;
    }
}
