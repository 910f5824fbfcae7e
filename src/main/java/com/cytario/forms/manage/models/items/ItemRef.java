/*
 * Holds descriptive data about a referenced item through getters only, with no setters or declared
 * constructor, so each field keeps its Java default until something assigns it.
 */
package com.cytario.forms.manage.models.items;

import java.util.Collections;
import java.util.List;

public class ItemRef {
    private String type;
    private String identifier;
    private String name;
    private boolean topLevel;
    private String lastUpdated;
    private String[] dependencies;
    private DispatchMetadata dispatchMetadata;

    // Extra information
    private Boolean edit;
    /**
     * Defaults to an empty list, so callers can iterate it without a null check. The boxed
     * Booleans edit and disableDataRecordStorage may be null, so unboxing them directly can throw.
     */
    private List<String> tags = Collections.emptyList();
    private Boolean disableDataRecordStorage;

    public String getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Returns the internal array itself, so a caller's changes to it alter this object; it is null
     * by default.
     */
    public String[] getDependencies() {
        return dependencies;
    }

    public DispatchMetadata getDispatchMetadata() {
        return dispatchMetadata;
    }

    public Boolean getEdit() {
        return edit;
    }

    public List<String> getTags() {
        return tags;
    }

    public Boolean getDisableDataRecordStorage() {
        return disableDataRecordStorage;
    }
}
