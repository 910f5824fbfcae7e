/*
 * Top-level form definition: identity and state strings, optional settings, the owning FormSpace,
 * and lists of views, validation exception categories, triggers and tags. The Boolean and Integer
 * settings are boxed, so each can be null when absent, and callers must treat that apart from
 * false or zero. The four lists start as Collections.emptyList(), so their getters do not return
 * null by default, and adding to an unreplaced list throws UnsupportedOperationException.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;

/**
 * Silences inspections that would flag these private fields, which nothing in the class assigns,
 * as candidates for final or as unused.
 */
@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class FormModel {

    private String identifier;
    private String formIdentifier;
    private String name;
    private String description;
    private String iteration;
    private String state;
    private String initiationMethod;
    private Boolean dispatchDeclinable;
    // Nested FormSpace with its own identifier and name, or null when absent.
    private FormSpace formSpace;
    private Boolean deleteAttachmentsAfterSubmit;
    private Boolean indexPageEnabled;
    private Boolean clearSkippedPageValues;
    private Boolean geoStampEnabled;
    private Boolean summaryPageEnabled;
    // Held as a String, not a number, so any parsing into a size is left to the caller and must
    // cope with null or non-numeric text.
    private String maxDrSizeInKb;
    private String dataRecordNameFormat;
    private Boolean disableDataRecordStorage;
    // Boxed, so null when absent; this class fixes no unit for it.
    private Integer disableDataRecordStorageIdleTimeout;

    // Immutable empty default: a caller must replace the list rather than add to it.
    private List<View> views = Collections.emptyList();

    private List<ValidationExceptionCategory> exceptions = Collections.emptyList();

    private List<Trigger> triggers = Collections.emptyList();

    private List<String> tags = Collections.emptyList();

    public String getIdentifier() {
        return identifier;
    }

    public String getFormIdentifier() {
        return formIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIteration() {
        return iteration;
    }

    public String getState() {
        return state;
    }

    public String getInitiationMethod() {
        return initiationMethod;
    }

    public Boolean getDispatchDeclinable() {
        return dispatchDeclinable;
    }

    public FormSpace getFormSpace() {
        return formSpace;
    }

    public Boolean getDeleteAttachmentsAfterSubmit() {
        return deleteAttachmentsAfterSubmit;
    }

    public Boolean getIndexPageEnabled() {
        return indexPageEnabled;
    }

    public Boolean getClearSkippedPageValues() {
        return clearSkippedPageValues;
    }

    public Boolean getGeoStampEnabled() {
        return geoStampEnabled;
    }

    public Boolean getSummaryPageEnabled() {
        return summaryPageEnabled;
    }

    public String getMaxDrSizeInKb() {
        return maxDrSizeInKb;
    }

    public String getDataRecordNameFormat() {
        return dataRecordNameFormat;
    }

    public Boolean getDisableDataRecordStorage() {
        return disableDataRecordStorage;
    }

    public Integer getDisableDataRecordStorageIdleTimeout() {
        return disableDataRecordStorageIdleTimeout;
    }

    // Returns the stored list itself, not a copy, so changes a caller makes to a mutable list show
    // up in this model.
    public List<View> getViews() {
        return views;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<ValidationExceptionCategory> getExceptions() {
        return exceptions;
    }
}
