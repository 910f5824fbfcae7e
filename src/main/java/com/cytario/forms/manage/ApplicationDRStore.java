/*
 * Keeps data records in three places and moves them between those places. In-memory drafts are
 * held in a map keyed by snapshot version, stored drafts live in the database behind
 * DataRecordOpenHelper, and uploads go to tables reached through ItemDatabaseHelper. Draft
 * operations branch on whether the metadata is in memory. Stored drafts are paired with attachment
 * backups in AttachmentStore, which are taken on load or save, dropped on replace or when a record
 * that is not open is saved, and restored when an open record is deleted. saveUpload and
 * declineDraft write the upload row before the draft is deleted.
 */
package com.cytario.forms.manage;

import android.content.Context;
import android.database.Cursor;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.DataRecordMetadata.DataRecordFormat;
import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ThumbnailLoader;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.data.DraftLoadException;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.data.UploadDRAttachmentsTable;
import com.cytario.prontoforms.data.UploadDRsTable;
import com.cytario.prontoforms.data.v4_0.DataRecordOpenHelper;
import com.cytario.prontoforms.utils.EmailUtils;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.event.Level;

public class ApplicationDRStore {

    private final Context mContext;
    private final AttachmentStore mAttachmentStore;
    private final DataRecordOpenHelper mDataRecordHelper;
    /**
     * Holds a copy of the last in-memory record passed to saveUpload; getInMemoryUpload returns
     * it, and nothing in this class clears it.
     */
    private DataRecord mInMemoryUploadDataRecord;
    private Reconciler mReconciler;
    /**
     * In-memory drafts keyed by snapshot version; getOpenDraft and getDataRecordMetadata treat the
     * highest key as current, e.g. keys {2, 3} make both use the record stored at 3.
     */
    private Map<Integer, DataRecord> mInMemoryDataRecords = new HashMap<>();

    /**
     * Package-private, so instances are created from this package; the attachment store and draft
     * helper are resolved once, while the upload tables are looked up on each use.
     */
    ApplicationDRStore(Context context) {
        mContext = context;
        mAttachmentStore = AttachmentStore.getInstance();
        mDataRecordHelper = DataRecordOpenHelper.getInstance(mContext);
        mReconciler = new Reconciler();
    }

    public void initItemsCount() {
        mDataRecordHelper.getTable().initItemsCount();
        getUploadDRsTable().initItemsCount();
    }

    /**
     * In-memory records come from the cache when the cached metadata equals the requested
     * metadata, otherwise they are downloaded again by dispatched id and cached. Stored records
     * below protocol 4.0 are rejected, and loading a DRAFT-format record takes an attachment
     * backup for its snapshot version.
     */
    public DataRecord loadDraft(DataRecordMetadata metadata) throws DraftLoadException {
        if (metadata.isInMemory()) {
            DataRecord dataRecord = mInMemoryDataRecords.get(metadata.getSnapshotVersion());
            // A missing entry or one whose metadata differs forces a fresh download, and the
            // result replaces whatever was stored at that snapshot version.
            if (dataRecord == null || !metadata.equals(dataRecord.getMetadata())) {
                String dispatchedId = metadata.getDispatchedId();
                // Without a dispatched id there is no item to download, so the load fails at once.
                if (LangUtils.isEmpty(dispatchedId)) {
                    throw new DraftLoadException(mContext.getString(R.string.ErrorMessageInMemoryNotDispatchedDRLoad), metadata);
                }
                ItemDatabaseHelper helper = ItemDatabaseHelper.getInstance(mContext);
                FormDefinitionMetadata item = helper.getItemsTable().getItem(dispatchedId);
                String dhString = mReconciler.downloadItemContents(mContext, item);
                // A null download result becomes a DraftLoadException rather than an empty record.
                if (dhString == null) {
                    String errorMsg = mContext.getResources().getString(R.string.ErrorMessageInMemoryDRDownload);
                    throw new DraftLoadException(errorMsg, metadata);
                } else {
                    DataRecordModel dataRecordModel = JsonUtils.fromJson(dhString, DataRecordModel.class);
                    dataRecord = new DataRecord(metadata, dataRecordModel);
                    mInMemoryDataRecords.put(metadata.getSnapshotVersion(), dataRecord);
                }
            }
            return dataRecord;
        } else {
            String protocolVersion = metadata.getProtocolVersion();
            if (protocolVersion != null) {
                // Example: "3.5" parses to 3.5 and is rejected, while "4.0" passes; a null version
                // skips the check, and a non-numeric string makes parseDouble throw
                // NumberFormatException out of this method.
                double protocolVersionNumber = Double.parseDouble(protocolVersion);
                if (protocolVersionNumber < 4.0) {
                    throw new DraftLoadException("Drafts with protocol version " + protocolVersion + " are not supported", metadata);
                }
            }
            DataRecord dataRecord = mDataRecordHelper.loadDraft(metadata);
            // The backup keyed by client id and snapshot version is what deleteOpenDataRecord and
            // deleteDraft later restore.
            if (metadata.getFormat() == DataRecordFormat.DRAFT) {
                mAttachmentStore.createBackup(metadata.getClientUniqueId(), metadata.getSnapshotVersion());
            }
            return dataRecord;
        }
    }

    public void saveDraft(DataRecord dataRecord) {
        // The timestamp is refreshed in both branches before anything is stored.
        dataRecord.updateTimestamp();
        DataRecordMetadata metadata = dataRecord.getMetadata();
        if (metadata.isInMemory()) {
            // Only the cache entry is replaced; neither the database nor AttachmentStore is
            // touched.
            mInMemoryDataRecords.put(metadata.getSnapshotVersion(), dataRecord);
        } else {
            try {
                // Any exception from the stored save is logged at INFO and swallowed, so callers
                // get no failure signal.
                saveDraft(dataRecord.getMetadata(), dataRecord.getDataRecordModel());
            } catch (Exception e) {
                LogUtils.log(
                        ApplicationDRStore.class,
                        Level.INFO,
                        String.format("Failed to save draft: clientUniqueId=%s, name=%s", dataRecord.getClientUniqueId(), dataRecord.getMetadata().getName()),
                        e
                );
            }
        }
    }

    /**
     * Opposed to {@link #saveDraft(DataRecord)}, does not make backup attachments {@link AttachmentStore}
     */
    public void replaceDraft(DataRecord dataRecord) {
        dataRecord.updateTimestamp();
        DataRecordMetadata metadata = dataRecord.getMetadata();
        if (metadata.isInMemory()) {
            // The in-memory record moves down one snapshot version: a record at version 3 is
            // removed from key 3, its metadata set to 2, and it is stored at key 2, replacing any
            // record already there.
            int oldVersion = metadata.getSnapshotVersion();
            mInMemoryDataRecords.remove(oldVersion);
            metadata.setSnapshotVersion(oldVersion - 1);
            mInMemoryDataRecords.put(oldVersion - 1, dataRecord);
        } else {
            try {
                DataRecordMetadata record = dataRecord.getMetadata();
                // The stored draft is overwritten and the backup for its version deleted, so the
                // current attachments become the state a later restore works from.
                mDataRecordHelper.replaceDraft(record, dataRecord.getDataRecordModel());
                mAttachmentStore.deleteBackup(record.getClientUniqueId(), record.getSnapshotVersion());
            } catch (Exception e) {
                LogUtils.log(
                        ApplicationDRStore.class,
                        Level.INFO,
                        String.format("Failed to replace draft: clientUniqueId=%s, name=%s", dataRecord.getClientUniqueId(), dataRecord.getMetadata().getName()),
                        e
                );
            }
        }
    }

    public void saveDraftMetadata(DataRecordMetadata dataRecordMetadata) {
        // Writes the metadata alone by passing a null model to saveDraft(metadata, model).
        saveDraft(dataRecordMetadata, null);
    }

    public void saveDraft(DataRecordMetadata metadata, DataRecordModel dataRecordModel) {
        if (metadata.isOpen()) {
            mDataRecordHelper.saveDraft(metadata, dataRecordModel);
            // A backup is requested only when the snapshot version is above 0 or the draft is
            // already stored; e.g. version 0 with no stored draft gets none.
            if (metadata.getSnapshotVersion() > 0 || mDataRecordHelper.draftExists(metadata)) {
                mAttachmentStore.createBackupIfNotExist(metadata.getClientUniqueId(), metadata.getSnapshotVersion());
            }
        } else {
            // A record that is not open is stamped with PROTOCOL_VERSION, which loadDraft accepts, and
            // its backup is dropped.
            metadata.setProtocolVersion(Constants.PROTOCOL_VERSION);
            mDataRecordHelper.saveDraft(metadata, dataRecordModel);
            mAttachmentStore.deleteBackup(metadata.getClientUniqueId(), metadata.getSnapshotVersion());
        }
        // getFormat() must be non-null here, because name() is called on it.
        LogUtils.log(ApplicationDRStore.class, Level.INFO, "Saved data record " + metadata.getClientUniqueId() + " as " + metadata.getFormat().name());
    }

    public void deleteOpenDataRecord(DataRecordMetadata metadata) {
        // The cache entry at this snapshot version is removed even if it belongs to another
        // record. Only a matching id counts as an in-memory reset; otherwise the stored open
        // record is deleted, its attachments are restored from backup and the thumbnail cache is
        // cleared.
        DataRecord dataRecord = mInMemoryDataRecords.remove(metadata.getSnapshotVersion());
        if (dataRecord != null && LangUtils.equals(dataRecord.getId(), metadata.getId())) {
            LogUtils.log(ApplicationDRStore.class, Level.INFO, "In-memory draft reset");
        } else {
            mDataRecordHelper.deleteOpenDataRecord(metadata);
            mAttachmentStore.restoreBackup(metadata.getClientUniqueId(), metadata.getSnapshotVersion());
            ThumbnailLoader.getInstance().clearCache();
        }
    }

    public void deleteDraft(DataRecordMetadata metadata) {
        DataRecord dataRecord = mInMemoryDataRecords.remove(metadata.getSnapshotVersion());
        // Uses the same cache check as deleteOpenDataRecord, and a mismatched entry is likewise
        // dropped.
        if (dataRecord != null && LangUtils.equals(dataRecord.getId(), metadata.getId())) {
            LogUtils.log(ApplicationDRStore.class, Level.INFO, "In-memory draft reset");
        } else {
            mDataRecordHelper.deleteDraft(metadata);
            // Attachment files are kept when an upload row shares the client id, because that
            // upload, e.g. one written by saveUpload, still points at them.
            if (!getUploadDRsTable().exists(metadata.getClientUniqueId())) {
                mAttachmentStore.deleteAttachments(metadata.getClientUniqueId());
            }
            // Restoring runs after the deletion above, so an open draft's attachments return to
            // their backed-up state.
            if (metadata.isOpen()) {
                mAttachmentStore.restoreBackup(metadata.getClientUniqueId(), metadata.getSnapshotVersion());
                ThumbnailLoader.getInstance().clearCache();
            }
            LogUtils.log(ApplicationDRStore.class, Level.INFO, "Deleted draft " + metadata.getClientUniqueId());
        }
    }

    public void declineDraft(DataRecordMetadata metadata) throws DraftLoadException {
        // The decline timestamp is the current time in epoch milliseconds.
        long timestamp = new GregorianCalendar().getTime().getTime();
        declineDraft(metadata, timestamp);
    }

    public void declineDraft(DataRecordMetadata metadata, long timestamp) throws DraftLoadException {
        // Only dispatched records are declined; any other record is left unchanged and no error is
        // raised.
        if (metadata.isDispatched()) {
            // Attachments are deleted up front; a declined upload gets no attachment rows,
            // matching saveUpload, which skips attachment parsing for declined records.
            mAttachmentStore.deleteAttachments(metadata.getClientUniqueId());
            metadata.setFormat(DataRecordFormat.UPLOAD);
            metadata.setTimestamp(timestamp);
            metadata.setDeclined(true);
            metadata.setProtocolVersion(Constants.PROTOCOL_VERSION);

            DataRecord dataRecord = mDataRecordHelper.getDataRecord(metadata);
            getUploadDRsTable().insertOrUpdateContent(
                    dataRecord.getClientUniqueId(),
                    metadata,
                    dataRecord.toUploadString()
            );
            // This runs after the upload row is inserted, so deleteDraft finds the row and leaves
            // attachment files alone, since they are already gone.
            deleteDraft(metadata);
            LogUtils.log(ApplicationDRStore.class, Level.INFO, "Declined dispatched data record: " + metadata.getDispatchedId());
        }
    }

    public DataRecord getUploadDataRecord(DataRecordMetadata metadata) {
        return getUploadDRsTable().getDataRecord(metadata);
    }

    public DataRecordMetadata getDataRecordMetadataByDispatchedId(String dispatchedId) {
        return mDataRecordHelper.getDataRecordMetadataByDispatchedId(dispatchedId);
    }

    public DataRecordMetadata getDataRecordMetadataByClientId(String clientId, boolean isUpload) {
        if (isUpload) {
            final ItemDatabaseHelper helper = ItemDatabaseHelper.getInstance(mContext);
            return helper.getUploadDRsTable().getDataRecordMetadataByClientId(clientId);
        } else {
            return mDataRecordHelper.getDataRecordMetadataByClientId(clientId);
        }
    }

    public DataRecordMetadata getDataRecordMetadata(String id, boolean isUpload) {
        // The in-memory record with the highest snapshot version wins if its id matches, even when
        // isUpload is true; e.g. cached keys {1, 4} return the metadata of the record at 4 when
        // its id equals id.
        DataRecordMetadata inMemoryDRMetadata = mInMemoryDataRecords.isEmpty() ? null : mInMemoryDataRecords.get(Collections.max(mInMemoryDataRecords.keySet())).getMetadata();
        if (inMemoryDRMetadata != null && LangUtils.equals(inMemoryDRMetadata.getId(), id)) {
            return inMemoryDRMetadata;
        } else if (isUpload) {
            return getUploadDRsTable().getDataRecordMetadata(id);
        } else {
            return mDataRecordHelper.getDataRecordMetadata(id);
        }
    }

    @SneakyThrows
    public Object getDataRecordEmailAttachment(DataRecordMetadata metadata) throws DraftLoadException {
        // Filled from the stored attachment rows for uploads, or from the draft's attachment
        // answers, then handed to EmailUtils together with the record text.
        final Map<String, String> viewFilenames = new HashMap<>();
        String stringDataRecord;
        if (metadata.isUpload()) {
            LogUtils.log(ApplicationStore.class, Level.INFO, "Preparing upload email attachment for " + metadata.getClientUniqueId());
            stringDataRecord = getUploadDRsTable().getDataRecordContent(metadata.getId());
            try (Cursor cursor = getUploadDRAttachmentsTable().query(metadata.getId())) {
                while (cursor.moveToNext()) {
                    viewFilenames.put(cursor.getString(cursor.getColumnIndex("_filename")), cursor.getString(cursor.getColumnIndex("_path")));
                }
            }
        } else {
            LogUtils.log(ApplicationStore.class, Level.INFO, "Preparing draft email attachment for " + metadata.getClientUniqueId());
            DataRecord dataRecord = mDataRecordHelper.getDataRecord(metadata);
            stringDataRecord = dataRecord.toUploadString();
            try {
                // Compression 0 is passed here, whereas saveUpload passes the user's photo
                // compression setting. A parse failure is only logged, and the email is built from
                // whatever entries were collected.
                FormUtils.parseAttachments(0, dataRecord.getPages(), new FormUtils.OnAttachmentHandler() {
                    @Override
                    public void onAttachment(String path, AttachmentAnswer answer) {
                        viewFilenames.put(path, answer.getFilename());
                    }
                });
            } catch (IOException e) {
                LogUtils.log(ApplicationDRStore.class, Level.WARN, "Unable to extract attachment answers", e);
            }
        }
        return EmailUtils.createDataRecordEmailAttachment(mContext, metadata, stringDataRecord, viewFilenames);
    }

    /**
     * In-memory records are copied to mInMemoryUploadDataRecord and dropped from the cache. Stored
     * records get an upload row and, unless declined, one attachment row per attachment answer. On
     * success the metadata gets its original version and DRAFT format back and the stored draft is
     * deleted; a parse failure returns early and skips all of this.
     */
    public void saveUpload(DataRecord dataRecord) {
        final DataRecordMetadata metadata = dataRecord.getMetadata();
        String protocolVersion = metadata.getProtocolVersion();
        // The original version is kept so it can be restored once the upload copy is written as
        // PROTOCOL_VERSION.
        metadata.setProtocolVersion(Constants.PROTOCOL_VERSION);
        if (metadata.isInMemory()) {
            mInMemoryUploadDataRecord = dataRecord.copy();
            mInMemoryDataRecords.remove(metadata.getSnapshotVersion());
        } else {
            getUploadDRsTable().insertOrUpdateContent(
                    dataRecord.getClientUniqueId(),
                    metadata,
                    dataRecord.toUploadString()
            );
            final UploadDRAttachmentsTable attachmentsTable = getUploadDRAttachmentsTable();
            // Old attachment rows for this id are cleared first, so saving the same record again
            // leaves no stale rows.
            attachmentsTable.delete(metadata.getId());
            if (!metadata.isDeclined()) {
                try {
                    FormUtils.parseAttachments(UserSettings.getInstance().getPhotoCompression(), dataRecord.getPages(), new FormUtils.OnAttachmentHandler() {
                        @Override
                        public void onAttachment(String path, AttachmentAnswer answer) {
                            attachmentsTable.saveAttachment(metadata, path, answer.getFilename());
                        }
                    });
                } catch (IOException e) {
                    LogUtils.log(ApplicationDRStore.class, Level.INFO, "Failed to save draft attachments " + dataRecord.getClientUniqueId(), e);
                    // The upload copy is rolled back and the draft is kept.
                    attachmentsTable.delete(metadata.getId());
                    getUploadDRsTable().delete(metadata.getId());
                    metadata.setProtocolVersion(protocolVersion);
                    return;
                }
            }
        }
        LogUtils.log(ApplicationDRStore.class, Level.INFO, "Saved draft " + dataRecord.getClientUniqueId() + " as " + DataRecordFormat.UPLOAD.name());
        metadata.setProtocolVersion(protocolVersion);
        // This tail also runs for in-memory records, whose cache entry was already removed above.
        metadata.setFormat(DataRecordFormat.DRAFT);
        mDataRecordHelper.deleteDraft(metadata);
    }

    public void saveDitto(DataRecord dataRecord) {
        try {
            // Failures are logged at INFO and swallowed, as in saveDraft.
            mDataRecordHelper.saveDitto(dataRecord.getFormId(), dataRecord.getDataRecordModel());
            LogUtils.log(ApplicationDRStore.class, Level.INFO, "Saved ditto record (form ID: " + dataRecord.getFormId() + ")");
        } catch (Exception e) {
            LogUtils.log(ApplicationDRStore.class, Level.INFO, "Failed save ditto", e);
        }
    }

    public void deleteUpload(DataRecordMetadata metadata) {
        // Removes attachment files, then attachment rows, then the upload row, all keyed from the
        // same metadata.
        mAttachmentStore.deleteAttachments(metadata.getClientUniqueId());
        getUploadDRAttachmentsTable().delete(metadata.getId());
        getUploadDRsTable().delete(metadata.getId());
        LogUtils.log(ApplicationDRStore.class, Level.INFO, "Deleted upload data record " + metadata.getClientUniqueId());
    }

    public List<DataRecordMetadata> getUploads() {
        List<DataRecordMetadata> uploads = new ArrayList<>();
        Cursor cursor = getUploadDRsTable().query();
        // Rows are parsed in query order, and an empty table yields an empty list.
        while (cursor.moveToNext()) {
            uploads.add(UploadDRsTable.parse(cursor));
        }
        IOUtils.closeQuietly(cursor);
        return uploads;
    }

    public DataRecord getInMemoryUpload() {
        return mInMemoryUploadDataRecord;
    }

    public DataRecordMetadata getOpenDraft() {
        // Stored open drafts take priority and the first one returned wins; only when there are
        // none is the highest-versioned in-memory record used, and null means neither exists.
        List<DataRecordMetadata> openDrafts = mDataRecordHelper.getOpenDrafts();
        if (!openDrafts.isEmpty()) {
            return openDrafts.get(0);
        } else {
            if (mInMemoryDataRecords != null && !mInMemoryDataRecords.isEmpty()) {
                Integer key = Collections.max(mInMemoryDataRecords.keySet());
                return mInMemoryDataRecords.get(key).getMetadata();
            }
            return null;
        }
    }

    public DataRecord loadDitto(String formId) {
        return mDataRecordHelper.loadDitto(formId);
    }

    public void deleteDitto(String formId) {
        mDataRecordHelper.deleteDitto(formId);
    }

    public void deleteAllDitto() {
        mDataRecordHelper.deleteAllDitto();
    }

    public void discardInMemoryDataRecord() {
        // Only the draft cache is cleared; mInMemoryUploadDataRecord is kept.
        mInMemoryDataRecords.clear();
    }

    public List<DataRecordMetadata> getDraftsByForm(String formId) {
        return mDataRecordHelper.getDraftsByForm(formId);
    }

    public void deleteAll() {
        // Delegates to the draft helper only; this method itself clears neither the upload tables
        // nor the in-memory cache.
        mDataRecordHelper.deleteAll();
    }

    private UploadDRsTable getUploadDRsTable() {
        // Resolved through the singleton helper on every call rather than held in a field.
        return ItemDatabaseHelper.getInstance(mContext).getUploadDRsTable();
    }

    private UploadDRAttachmentsTable getUploadDRAttachmentsTable() {
        return ItemDatabaseHelper.getInstance(mContext).getUploadDRAttachmentsTable();
    }
}
