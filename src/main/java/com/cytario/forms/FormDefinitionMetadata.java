/*
 * Holds the descriptive fields of one item, keyed by an id, whose kind is a type string matched
 * against the type constants and whose lifecycle is a state string. Most accessors take the
 * instance lock, so a value written by one thread is seen by a reader on another thread. The
 * dispatch metadata and the edit-request, pending-update and storage flags are read and written
 * without that lock. The isX checks go through the locked getType and getState and compare
 * ignoring case, so a null type or state makes every one of them false. Equality and hash code
 * rest on the id alone.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.items.DispatchMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Implements Metadata, so code holding only that interface can still read and rename the item and
 * read its deletable flag and timestamp.
 */
public final class FormDefinitionMetadata implements Metadata, Serializable {

    /**
     * Fixed so that serialized instances stay readable after the class is recompiled, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -2216845554733010416L;

    public static final String FORMDEFINITION_TYPE = "FormDefinition";

    /**
     * Each kind has a matching isX check below, and matching ignores case, so a type of
     * "datarecord" counts as DATARECORD_TYPE.
     */
    public static final String RESOURCE_TYPE = "Resource";
    public static final String SOURCE_TYPE = "Source";
    public static final String DATARECORD_TYPE = "DataRecord";
    public static final String DATA_RECORD_ATTACHMENT_TYPE = "DataRecordAttachment";
    public static final String BRANDING = "Branding";
    public static final String BRANDINGLOGO = "BrandingLogo";
    public static final String SUPPORTINFO_TYPE = "SupportInfo";
    public static final String CONFIGURATION_TYPE = "Configuration";

    /**
     * Only DRAFT_STATE is tested in this class, through isDraftState; the state field itself
     * accepts any string.
     */
    public static final String ACTIVE_STATE = "Active";
    public static final String DRAFT_STATE = "Draft";
    public static final String ARCHIVED_STATE = "Archived";

    /**
     * Stored as given by setVisibility; nothing in this class checks that the value is one of
     * these three.
     */
    public static final String VISIBILITY_FORM_LIST = "UserInitiated";
    public static final String VISIBILITY_INBOX = "Dispatch";
    public static final String VISIBILITY_BOTH = "Both";

    private String id;
    private String name;
    private String description;
    private String contentType;
    private String type;
    private String state;
    private boolean deletable;
    private boolean removed;
    private boolean topLevel;
    private long timestamp;
    private long mSize;
    private String visibility;
    private DispatchMetadata mDispatchMetadata;

    /**
     * setDependencies stores the caller's array reference and getDependencies returns that same
     * reference, so later changes to the array show through.
     */
    private String[] dependencies;
    /**
     * Starts as the immutable empty list, so getTags never yields null on a fresh instance;
     * setTags can still store null or a list the caller keeps changing.
     */
    private List<String> tags = Collections.emptyList();
    private boolean mEditRequested;

    private boolean mPendingUpdateAvailable;

    private boolean mDisableDataRecordStorage;

    /**
     * Only the id is set here; the other String fields stay null, the booleans false and the
     * numbers zero until their setters run, and tags start empty.
     */
    public FormDefinitionMetadata(String id) {
        this.id = id;
    }

    /**
     * @param id the ID to set
     */
    public void setId(String id) {
        synchronized (this) {
            this.id = id;
        }
    }

    /**
     * @return the ID
     */
    public String getId() {
        synchronized (this) {
            return id;
        }
    }

    public void setName(String name) {
        synchronized (this) {
            this.name = name;
        }
    }

    public String getName() {
        synchronized (this) {
            return name;
        }
    }

    public void setDescription(String description) {
        synchronized (this) {
            this.description = description;
        }
    }

    public String getDescription() {
        synchronized (this) {
            return description;
        }
    }

    public void setType(String type) {
        synchronized (this) {
            this.type = type;
        }
    }

    public String getType() {
        synchronized (this) {
            return type;
        }
    }

    public void setState(String state) {
        synchronized (this) {
            this.state = state;
        }
    }

    public String getState() {
        synchronized (this) {
            return state;
        }
    }

    public void setVisibility(String visibility) {
        synchronized (this) {
            this.visibility = visibility;
        }
    }

    public String getVisibility() {
        synchronized (this) {
            return visibility;
        }
    }

    public void setDeletable(boolean deletable) {
        synchronized (this) {
            this.deletable = deletable;
        }
    }

    public boolean isDeletable() {
        synchronized (this) {
            return deletable;
        }
    }

    public void setRemoved(boolean removed) {
        synchronized (this) {
            this.removed = removed;
        }
    }

    public boolean isRemoved() {
        synchronized (this) {
            return removed;
        }
    }

    public void setTopLevel(boolean topLevel) {
        synchronized (this) {
            this.topLevel = topLevel;
        }
    }

    public boolean isTopLevel() {
        synchronized (this) {
            return topLevel;
        }
    }

    /**
     * Parses a decimal string with Long.parseLong before delegating, so "1500" stores 1500; null,
     * blank or non-numeric text throws NumberFormatException and leaves the timestamp unchanged.
     */
    public void setTimestamp(String timestamp) {
        setTimestamp(Long.parseLong(timestamp));
    }

    public void setTimestamp(long timestamp) {
        synchronized (this) {
            this.timestamp = timestamp;
        }
    }

    public long getTimestamp() {
        synchronized (this) {
            return timestamp;
        }
    }

    public void setContentType(String contentType) {
        synchronized (this) {
            this.contentType = contentType;
        }
    }

    public String getContentType() {
        synchronized (this) {
            return contentType;
        }
    }

    public void setDependencies(String[] dependencies) {
        synchronized (this) {
            this.dependencies = dependencies;
        }
    }

    public String[] getDependencies() {
        synchronized (this) {
            return dependencies;
        }
    }

    public void setTags(List<String> tags) {
        synchronized (this) {
            this.tags = tags;
        }
    }

    public List<String> getTags() {
        synchronized (this) {
            return tags;
        }
    }

    public void setSize(long size) {
        synchronized (this) {
            this.mSize = size;
        }
    }

    public long getSize() {
        synchronized (this) {
            return mSize;
        }
    }

    /**
     * Case-insensitive, so a type of "FORMDEFINITION" also matches; calling equalsIgnoreCase on
     * the constant returns false for a null type instead of throwing.
     */
    public boolean isFormDefinition() {
        return FORMDEFINITION_TYPE.equalsIgnoreCase(getType());
    }

    public boolean isDataRecord() {
        return DATARECORD_TYPE.equalsIgnoreCase(getType());
    }

    public boolean isSource() {
        return SOURCE_TYPE.equalsIgnoreCase(getType());
    }

    public boolean isResource() {
        return RESOURCE_TYPE.equalsIgnoreCase(getType());
    }

    public boolean isDataRecordAttachment() {
        return DATA_RECORD_ATTACHMENT_TYPE.equalsIgnoreCase(getType());
    }

    public boolean isBranding() {
        return BRANDING.equalsIgnoreCase(getType());
    }

    public boolean isBrandingLogo() {
        return BRANDINGLOGO.equalsIgnoreCase(getType());
    }

    public boolean isSupportInfo() {
        return SUPPORTINFO_TYPE.equalsIgnoreCase(getType());
    }

    public boolean isConfiguration() {
        return CONFIGURATION_TYPE.equalsIgnoreCase(getType());
    }

    /**
     * True only for a state equal to "Draft" ignoring case; a null state gives false.
     */
    public boolean isDraftState() {
        return DRAFT_STATE.equalsIgnoreCase(getState());
    }

    public DispatchMetadata getDispatchMetadata() {
        return mDispatchMetadata;
    }

    public void setDispatchMetadata(DispatchMetadata metadata) {
        this.mDispatchMetadata = metadata;
    }

    public boolean isEditRequested() {
        return mEditRequested;
    }

    public void setEditRequested(boolean isEditRequested) {
        mEditRequested = isEditRequested;
    }

    public boolean isPendingUpdateAvailable() {
        return mPendingUpdateAvailable;
    }

    public void setPendingUpdateAvailable(boolean pendingUpdateAvailable) {
        this.mPendingUpdateAvailable = pendingUpdateAvailable;
    }

    public void setDisableDataRecordStorage(boolean disableDataRecordStorage) {
        this.mDisableDataRecordStorage = disableDataRecordStorage;
    }

    public boolean getDisableDataRecordStorage() {
        return mDisableDataRecordStorage;
    }

    /**
     * Two instances are equal when their ids match. An instance always equals itself, even with a
     * null id, but an instance whose own id is null is unequal to every other object.
     */
    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        // instanceof also rejects null, so equals(null) returns false here.
        if (!(o instanceof FormDefinitionMetadata)) {
            return false;
        }
        final FormDefinitionMetadata fdmd = (FormDefinitionMetadata) o;

        if (getId() == null) {
            return false;
        }

        return getId().equals(fdmd.getId());
    }

    @Override
    public int hashCode() {
        // Uses only the id, in step with equals; the id must be non-null here, since a null id
        // throws NullPointerException.
        return getId().hashCode();
    }


    @Override
    public String toString(){
        // Returns the name, which is null until setName runs.
        return getName();
    }
}
