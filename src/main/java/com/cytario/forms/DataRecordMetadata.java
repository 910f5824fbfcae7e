/*
 * Holds the identity and status flags of one data record: a time-stamped id, a random client
 * unique id, a format, and dispatch, deletion, decline and edit flags. The format and whether a
 * dispatched id is set combine to classify the record as draft, inbox, upload, ditto or open.
 * Accessors for the id, names, format, tags and the dispatch, delete and decline state lock on the
 * instance; the remaining accessors read and write fields directly. Equality and hash code depend
 * only on the id.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.items.DispatchMetadata;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class DataRecordMetadata implements Metadata, Serializable{
	
	
    public static final long serialVersionUID = 6778561055323458300L;
	
	/**
	 * Uses the same pattern as ID_DATE_FORMAT; the format-only constructor builds its own
	 * formatter from that pattern instead of using this shared instance.
	 */
	public static final SimpleDateFormat ID_CREATOR = new SimpleDateFormat("yyMMdd_HHmmss_SSS", Locale.US);
	
	public static final String ID_DATE_FORMAT = "yyMMdd_HHmmss_SSS";
	
	final private String id;
	
	final private String clientUniqueId;
	
	private String protocolVersion;
	
	private String dispatchedId;
	
	private String formId;
	
	private DataRecordFormat format;
	
	private String name;
	
	private long timestamp;
	
	/**
	 * Starts as the immutable empty list, so getTags returns a non-null list until setTags is
	 * called, and adding to this default throws UnsupportedOperationException.
	 */
	private List<String> tags = Collections.emptyList();
	
	private boolean deletable;
	
	private boolean declined;
	
	private boolean mLockedDown;
	
	private boolean mInMemory;
	
	private int mSnapshotVersion;
	
	private DispatchMetadata mDispatchMetadata;
	
	private boolean mEditRequested;
	
	private String mClientVersionName;
	
	public enum DataRecordFormat{
		DRAFT,
		DISPATCHED,
		UPLOAD,
		DITTO,
		OPEN;
	}
	
	public DataRecordMetadata(String id, String clientUniqueId, DataRecordFormat format, String formId, String name,
			long timestamp) {
		super();
		this.id = id;
		this.clientUniqueId = clientUniqueId;
		this.format = format;
		this.formId = formId;
		this.name = name;
		this.timestamp = timestamp;
	}
	
	/**
	 * Builds a new record from the clock: one created at 14:05:09.042 gets an id ending in
	 * "_140509_042", plus a random UUID as client unique id, with null form id and name and a
	 * timestamp of 0.
	 */
	public DataRecordMetadata(DataRecordFormat recordFormat) {
		this(new SimpleDateFormat(ID_DATE_FORMAT, Locale.US).format(new Date()),
                UUID.randomUUID().toString(),
                recordFormat,
                null,
                null,
                0L);

	}
	
	/**
	 * Copies every field, but the tags list and dispatch metadata are shared references, so
	 * changing the copy's list in place also changes the original's.
	 */
	public DataRecordMetadata(DataRecordMetadata original){
		this(original.id, original.clientUniqueId,  original.format, original.formId, original.name, original.timestamp);
		this.protocolVersion = original.protocolVersion;
		this.dispatchedId = original.dispatchedId;
		this.deletable = original.deletable;
		this.declined = original.declined;
		this.mLockedDown = original.mLockedDown;
		this.mDispatchMetadata = original.mDispatchMetadata;
		this.mEditRequested = original.mEditRequested;
		this.tags = original.tags;
		this.mClientVersionName = original.mClientVersionName;
		this.mInMemory = original.mInMemory;
		this.mSnapshotVersion = original.mSnapshotVersion;
	}

	public String getId() {
		synchronized(this){
			return id;
		}
	}

	public void setProtocolVersion(String protocolVersion){
		this.protocolVersion = protocolVersion;
	}
	
	public String getClientUniqueId() {
		synchronized(this){
			return clientUniqueId;
		}
	}

	public String getDispatchedId() {
		synchronized(this){
			return dispatchedId;
		}
	}

	public void setDispatchedId(String dispatchedId) {
		synchronized(this){
			this.dispatchedId = dispatchedId;
		}
	}

	public String getFormId() {
		synchronized(this){
			return formId;
		}
	}

	public void setFormId(String formId) {
		synchronized(this){
			this.formId = formId;
		}
	}

	@Override
	public String getName() {
		synchronized(this){
			return name;
		}
	}

	@Override
	public void setName(String name) {
		synchronized(this){
			this.name = name;
		}
	}

	@Override
	public long getTimestamp() {
		synchronized(this){
			return timestamp;
		}
	}

	@Override
	public void setTimestamp(long timestamp) {
		synchronized(this){
			this.timestamp = timestamp;
		}
	}

	public DataRecordFormat getFormat() {
		synchronized(this){
			return format;
		}
	}

	public void setFormat(DataRecordFormat format) {
		synchronized(this){
			this.format = format;
		}
	}
	
	public List<String> getTags() {
		synchronized(this){
			return tags;
		}
	}
	
	public void setTags(List<String> tags) {
		synchronized(this){
			this.tags = tags;
		}
	}
	
	/**
	 * A record with no dispatched id is always deletable; once dispatched it needs the deletable
	 * flag set and no pending edit request, so deletable=true with an edit requested gives false.
	 */
	@Override
	public boolean isDeletable() {
		synchronized(this){
			return !isDispatched() || (deletable && !mEditRequested);
		}
	}
	
	public void setDeletable(boolean deletable) {
		synchronized(this){
			this.deletable = deletable;
		}
	}
	
	/**
	 * The declined flag only counts after a dispatched id is set; clearing the dispatched id makes
	 * this false without touching the flag.
	 */
	public boolean isDeclined() {
		synchronized(this){
			return declined && isDispatched();
		}
	}
	
	public void setDeclined(boolean declined) {
		synchronized(this){
			this.declined = declined;
		}
	}
	
	public boolean isDispatched() {
		synchronized (this){
			return dispatchedId != null;
		}
	}
	
	/**
	 * Unlike the dispatch and format accessors, this flag is read and written without locking the
	 * instance.
	 */
	public boolean isLockedDown(){
		return mLockedDown;
	}
	
	public void setLockedDown(boolean lockedDown){
		this.mLockedDown = lockedDown;
	}
	
	/**
	 * DRAFT records split by dispatch state: with a dispatched id they count as inbox, without one
	 * as draft, so a record is never both.
	 */
	public boolean isInbox() {
		return (getFormat() == DataRecordFormat.DRAFT) && isDispatched();
	}

	public boolean isUpload() {
		return getFormat() == DataRecordFormat.UPLOAD;
	}
	
	public boolean isDitto() {
		return getFormat() == DataRecordFormat.DITTO;
	}
	
	
	public boolean isDraft(){
		return (getFormat() == DataRecordFormat.DRAFT) && ! isDispatched();
	}
	
	public boolean isOpen(){
		return getFormat() == DataRecordFormat.OPEN;
	}
	
	/**
	 * DITTO and OPEN records are both reported as hidden; no other format is.
	 */
	public boolean isHidden(){
		return isDitto() || isOpen();
	}

	public boolean isInMemory() {
		return mInMemory;
	}

	public void setInMemory(boolean mInMemory) {
		this.mInMemory = mInMemory;
	}

	public int getSnapshotVersion() {
		return mSnapshotVersion;
	}

	public void setSnapshotVersion(int mSnapshotVersion) {
		this.mSnapshotVersion = mSnapshotVersion;
	}

	public DispatchMetadata getDispatchMetadata() {
		return mDispatchMetadata;
	}

	public void setDispatchMetadata(DispatchMetadata mDispatchMetadata) {
		this.mDispatchMetadata = mDispatchMetadata;
	}

	public boolean isEditRequested() {
		return mEditRequested;
	}

	public void setEditRequested(boolean editRequested) {
		this.mEditRequested = editRequested;
	}

	/**
	 * Compares only ids; a record with a null id equals nothing but itself, not even another
	 * record whose id is also null.
	 */
	@Override
	public boolean equals(Object o) {
		   if ( o == this ) return true;
		   
		   if (o instanceof DataRecordMetadata){
			   DataRecordMetadata temp = (DataRecordMetadata) o;
			   if (this.getId() == null){
				   return false;
			   }
			   return this.getId().equals(temp.getId());
		   }else{
			   return false;
		   }
	}
	
	/**
	 * Throws NullPointerException when the id is null; otherwise equal records share an id and so
	 * share a hash code.
	 */
	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}
	
	/**
	 * Leaves out the name for in-memory records, showing only the client unique id.
	 */
	@Override
	public String toString() {
		if (this.isInMemory()){
			return String.format("DR: %s", this.clientUniqueId);
		} else {
			return String.format("DR: %s; name=%s", this.clientUniqueId, name);
		}
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getClientVersionName() {
		return mClientVersionName;
	}

	public void setClientVersionName(String clientVersionName) {
		this.mClientVersionName = clientVersionName;
	}


}
