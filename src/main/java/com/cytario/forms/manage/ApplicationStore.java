/*
 * Coordinates the app's local storage as a process-wide singleton that initialize creates and
 * getInstance returns, so initialize must run before any other use. Forms are opened by pairing a
 * stored form definition with a blank, draft, upload or ditto record from ApplicationDRStore, and
 * downloaded attachment answers are copied into local attachments along the way. Downloaded items
 * are written by type into the item, forms, dispatched-record, branding, data-source, support-info
 * and configuration stores, and the download list is pruned and reordered before downloading. Two
 * in-memory id sets link these paths: ids still downloading block opening a form that needs them,
 * and the item ids of the last opened form defer changes to those data sources until
 * processPendingUpdates applies them. A storage version kept in UserSettings drives the migrations
 * run by upgrade.
 */
package com.cytario.forms.manage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.cytario.forms.Attachment;
import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.DataRecordWrapper;
import com.cytario.forms.Form;
import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.FormIncompleteException;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.Page;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.datarecords.Row;
import com.cytario.forms.manage.models.datarecords.Section;
import com.cytario.forms.manage.models.formdefinitions.FormModel;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.forms.manage.models.supportinfo.SupportInfo;
import com.cytario.prontoforms.DataRecordNotFoundException;
import com.cytario.prontoforms.FormNotFoundException;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.data.BrandingOpenHelper;
import com.cytario.prontoforms.data.ConfigurationTable;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.data.DispatchedDRsTable;
import com.cytario.prontoforms.data.DraftLoadException;
import com.cytario.prontoforms.data.DraftTagsTable;
import com.cytario.prontoforms.data.FormsTable;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.data.OutboxTagsTable;
import com.cytario.prontoforms.data.SentItemTable;
import com.cytario.prontoforms.data.SupportInfoTable;
import com.cytario.prontoforms.data.TagsTable;
import com.cytario.prontoforms.data.v4_0.DataRecordOpenHelper;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.slf4j.event.Level;

/**
 * A manager for the storage areas of the Application.
 */
public class ApplicationStore {
    /**
     * Storage version markers; onUpgrade runs the password and attachment migration only for
     * stored versions above 0 and below BASE_64_PASS_VERSION.
     */
    public static final int ENCRYPTED_VERSION = 3;
    public static final int BASE_64_PASS_VERSION = 4;

    /**
     * Current storage version. A stored value that differs from it makes isUpgradeNeeded true, and
     * upgrade writes it back once migration is done.
     */
    private static final int VERSION = 5;
    /**
     * onUpgrade renames legacy backups for every stored version below this value, including 0 and
     * -1.
     */
    private static final int ATTACHMENT_BACKUP = 5;

    /**
     * Null until initialize runs; getInstance does no lazy creation.
     */
    private static ApplicationStore instance;

    private final Context mContext;
    private final ApplicationDRStore mDataRecordStore;
    /**
     * Ids of items whose download is under way, kept by callers through
     * add/removeDownloadingItemId. Opening a form, or converting an attachment whose id is in this
     * set, throws FormIncompleteException.
     */
    private Set<String> mDownloadingItemIds = new HashSet<>();
    /**
     * Item ids used by the most recently opened form. Each form open replaces the set and
     * processPendingUpdates clears it; while an id is here, saveItem and deleteItem only queue
     * changes to that data source.
     */
    private Set<String> mOpenFormItemIds = new HashSet<>();

    /**
     * Replaces any existing instance. The constructor reads UserSettings.getInstance, so
     * UserSettings must already be usable.
     */
    public static void initialize(Context context) {
        ApplicationStore.instance = new ApplicationStore(context);
    }

    public static ApplicationStore getInstance() {
        return instance;
    }

    private ApplicationStore(Context context) {
        mContext = context;
        mDataRecordStore = new ApplicationDRStore(context);
        mDataRecordStore.initItemsCount();

        // A stored version of -1 is overwritten with VERSION, so isUpgradeNeeded is false and
        // upgrade runs no migration for that store.
        if (UserSettings.getInstance().getStorageVersion() == -1) {
            UserSettings.getInstance().saveStorageVersion(VERSION);
        }

    }

    /**
     * The id must later be removed with removeDownloadingItemId, or every form that uses it keeps
     * failing to open.
     */
    public void addDownloadingItemId(String id) {
        mDownloadingItemIds.add(id);
    }

    public void removeDownloadingItemId(String id) {
        mDownloadingItemIds.remove(id);
    }

    /**
     * Opens a new record for a form definition. The record is optionally prefilled from the ditto
     * saved by requestSaveUpload, and every failure reaches the caller as a FormLoadException.
     */
    public synchronized Form createForm(FormModel model) throws FormLoadException {
        try {
            DataRecordWrapper wrapper = new DataRecordWrapper(model);

            // disjoint is false when the sets share an id. For example, a form using data source
            // "A" while "A" is still in mDownloadingItemIds is refused rather than opened with
            // partial data.
            if (!Collections.disjoint(wrapper.getOpenFormItemIds(), mDownloadingItemIds)) {
                throw new FormIncompleteException();
            }
            // The set is replaced before the Form is built, so it keeps this form's ids even if a
            // later step throws.
            mOpenFormItemIds = wrapper.getOpenFormItemIds();

            DataRecord dittoDataRecord = null;
            // The ditto is loaded only when prefill is enabled and the wrapper is not in memory,
            // which is the same test requestSaveUpload uses when saving it. Otherwise the Form
            // gets null.
            if (UserSettings.getInstance().isPrefillForm() && !wrapper.isInMemory()) {
                dittoDataRecord = mDataRecordStore.loadDitto(model.getIdentifier());
            }

            Form form = new Form(mContext, wrapper, dittoDataRecord);
            LogUtils.log(ApplicationStore.class, Level.INFO, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            LogUtils.log(ApplicationStore.class, Level.INFO, "OPENING Form: " + model.getIdentifier());
            LogUtils.log(ApplicationStore.class, Level.INFO, "Dispatch ID: " + form.getDataRecordMetadata().getDispatchedId());
            LogUtils.log(ApplicationStore.class, Level.INFO, form.getDataRecordMetadata().toString());
            LogUtils.log(ApplicationStore.class, Level.INFO, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            return form;
        } catch (FormLoadException e) {
            // A FormLoadException passes through unchanged so its specific type is kept. Anything
            // else is wrapped with its message and cause.
            throw e;
        } catch (Exception e) {
            throw new FormLoadException(e.getMessage(), e);
        }
    }

    public synchronized Form createFormByDataRecordId(String dataRecordId, FormPath path) throws FormLoadException {
        // Delegates with isViewed false, so the draft is loaded rather than the upload record.
        return createFormByDataRecordId(dataRecordId, path, false);
    }

    /**
     * isViewed is passed both to the metadata lookup and as the isUpload flag of createForm, so
     * true opens the stored upload record instead of the draft.
     */
    public synchronized Form createFormByDataRecordId(String dataRecordId, FormPath path, boolean isViewed) throws FormLoadException {
        DataRecordMetadata metadata = mDataRecordStore.getDataRecordMetadata(dataRecordId, isViewed);
        if (metadata == null) {
            throw DataRecordNotFoundException.createByDataRecordId(dataRecordId);
        }
        return createForm(metadata, path, isViewed);
    }

    /**
     * Dispatched-id lookups always open the draft copy.
     */
    public synchronized Form createFormByDispatchedDataRecordId(String dispatchedDataRecordId) throws FormLoadException {
        DataRecordMetadata metadata = mDataRecordStore.getDataRecordMetadataByDispatchedId(dispatchedDataRecordId);
        if (metadata == null) {
            throw DataRecordNotFoundException.createByDispatchedId(dispatchedDataRecordId);
        }
        return createForm(metadata, null, false);
    }

    public synchronized Form createFormByClientDataRecordId(String clientDataRecordId) throws FormLoadException {
        // Passes false here, whereas getOutboxDataRecordMetadataByClientId passes true for the
        // same lookup, so this path opens the draft copy.
        DataRecordMetadata metadata = mDataRecordStore.getDataRecordMetadataByClientId(clientDataRecordId, false);
        if (metadata == null) {
            throw DataRecordNotFoundException.createByClientId(clientDataRecordId, false);
        }
        return createForm(metadata, null, false);
    }

    /**
     * Opens an existing record. It loads the definition by the record's form id, checks pending
     * downloads, loads the upload or draft, converts attachments and then builds the Form with the
     * given path. No ditto is used on this path.
     */
    private Form createForm(DataRecordMetadata metadata, FormPath path, boolean isUpload) throws FormLoadException {
        try {
            FormModel model = getFormModel(metadata.getFormId());
            // The record can outlive its definition, which getFormModel then returns as null. This
            // is reported as a missing form.
            if (model == null) {
                throw FormNotFoundException.createById(metadata.getFormId());
            }

            DataRecordWrapper wrapper = new DataRecordWrapper(model);

            if (!Collections.disjoint(wrapper.getOpenFormItemIds(), mDownloadingItemIds)) {
                throw new FormIncompleteException();
            }
            mOpenFormItemIds = wrapper.getOpenFormItemIds();

            DataRecord record;
            if (isUpload) {
                record = mDataRecordStore.getUploadDataRecord(metadata);
            } else {
                record = mDataRecordStore.loadDraft(metadata);
            }

            // Runs before the Form is constructed, so the Form sees answers that point to local
            // attachment files rather than downloaded resource ids.
            convertDataRecordAttachments(metadata, model, record);

            // Unlike the blank-form overload, path is passed through. It is null for the
            // dispatched-id and client-id entry points.
            Form form = new Form(mContext, wrapper, record, path);

            LogUtils.log(ApplicationStore.class, Level.INFO, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            LogUtils.log(ApplicationStore.class, Level.INFO, "OPENING Form: " + model.getIdentifier());
            LogUtils.log(ApplicationStore.class, Level.INFO, "Dispatch ID: " + form.getDataRecordMetadata().getDispatchedId());
            LogUtils.log(ApplicationStore.class, Level.INFO, form.getDataRecordMetadata().toString());
            LogUtils.log(ApplicationStore.class, Level.INFO, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            return form;
        } catch (FormLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new FormLoadException(e.getMessage(), e);
        }
    }

    /**
     * Loads a draft record without building a Form. An unknown id throws instead of returning
     * null.
     */
    public synchronized DataRecord getDataRecord(String dataRecordId) throws DraftLoadException {
        DataRecordMetadata metadata = mDataRecordStore.getDataRecordMetadata(dataRecordId, false);
        if (metadata == null) {
            throw DataRecordNotFoundException.createByDataRecordId(dataRecordId);
        }
        return mDataRecordStore.loadDraft(metadata);
    }

    /**
     * Any failure while reading the open draft is logged and turned into null, so callers cannot
     * tell a read failure from the value getOpenDraft itself returns.
     */
    public DataRecordMetadata getOpenForm() {
        try {
            return mDataRecordStore.getOpenDraft();
        } catch (Exception e) {
            LogUtils.log(ApplicationStore.class, Level.INFO, "Failed to recover open form", e);
            return null;
        }
    }

    public DataRecordMetadata getOutboxDataRecordMetadataByClientId(String clientDataRecordId) throws DataRecordNotFoundException {
        // true selects the outbox copy, in contrast with createFormByClientDataRecordId.
        DataRecordMetadata metadata = mDataRecordStore.getDataRecordMetadataByClientId(clientDataRecordId, true);
        if (metadata == null) {
            throw DataRecordNotFoundException.createByClientId(clientDataRecordId, true);
        }
        return metadata;
    }

    /**
     * Synchronized with the form-opening methods, so a save cannot interleave with a form being
     * built on this instance.
     */
    public synchronized void saveDraft(DataRecord dataRecord) {
        mDataRecordStore.saveDraft(dataRecord);
    }

    public synchronized void replaceDraft(DataRecord dataRecord) {
        mDataRecordStore.replaceDraft(dataRecord);
    }

    public void deleteOpenDataRecord(DataRecordMetadata metadata) {
        mDataRecordStore.deleteOpenDataRecord(metadata);
    }

    /**
     * Deletes the draft even when it was dispatched, whereas requestDeleteDraft declines
     * dispatched drafts instead.
     */
    public void requestDiscard(DataRecordMetadata metadata) {
        mDataRecordStore.deleteDraft(metadata);
    }

    public void requestDeleteDraft(DataRecordMetadata metadata) throws DraftLoadException {
        // Dispatched drafts are declined rather than deleted. Other drafts are removed outright.
        if (metadata.isDispatched()) {
            mDataRecordStore.declineDraft(metadata);
        } else {
            mDataRecordStore.deleteDraft(metadata);
        }
    }

    /**
     * The ditto is a deep copy made by a JSON round trip, so stripping ditto-incompatible data
     * leaves the upload record untouched. Any exception is only logged; a failure while saving the
     * ditto does not stop the upload itself from being saved.
     */
    public void requestSaveUpload(Form form, DataRecord dataRecord) {
        try {
            // Same condition createForm uses before loading the ditto, so a ditto is only written
            // for forms that can later be prefilled from it.
            if (UserSettings.getInstance().isPrefillForm() && !form.getDataRecordWrapper().isInMemory()) {
                try {
                    DataRecordModel dittoDataRecordModel = JsonUtils.fromJson(JsonUtils.toJson(dataRecord.getDataRecordModel()), DataRecordModel.class);
                    DataRecordMetadata dittoMetadata = new DataRecordMetadata(DataRecordMetadata.DataRecordFormat.DITTO);
                    dittoMetadata.setFormId(form.getDataRecordWrapper().getVersion());
                    DataRecord dittoDataRecord = new DataRecord(dittoMetadata, dittoDataRecordModel);
                    FormUtils.removeDittoIncompatibleData(dittoDataRecord.getDataRecordModel(), form.getDataRecordWrapper());
                    mDataRecordStore.saveDitto(dittoDataRecord);
                } catch (Exception e) {
                    LogUtils.log(ApplicationStore.class, Level.INFO, "Failed to save ditto", e);
                }
            }

            // Runs after the ditto copy has been taken, so only the record being uploaded loses
            // the extra answer data.
            FormUtils.removeAnswersExtraData(dataRecord.getDataRecordModel());
            mDataRecordStore.saveUpload(dataRecord);
            LogUtils.log(ApplicationStore.class, Level.INFO, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        } catch (Exception e) {
            LogUtils.log(ApplicationStore.class, Level.INFO, "Failed to save draft", e);
            LogUtils.log(ApplicationStore.class, Level.INFO, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
    }

    /**
     * Null metadata is ignored. After the upload is deleted, a dispatched record is rebuilt as a
     * fresh draft from the stored dispatched JSON, so it shows up again.
     */
    public void requestDeleteUpload(DataRecordMetadata metadata) {
        if (metadata != null) {
            mDataRecordStore.deleteUpload(metadata);
            if (metadata.isDispatched()) {
                createDispatchedDataRecord(metadata.getDispatchedId());
                LogUtils.log(ApplicationStore.class, Level.INFO, "Reset dispatched data record: " + metadata.getDispatchedId());
            }
        }
    }

    /**
     * The draft is deleted first and then recreated from the stored dispatched JSON, which
     * discards local edits. It has no null check, unlike requestDeleteUpload.
     */
    public void requestDispatchedReset(DataRecordMetadata metadata) {
        mDataRecordStore.deleteDraft(metadata);
        createDispatchedDataRecord(metadata.getDispatchedId());
    }

    public void requestDecline(List<DataRecordMetadata> metadatas) throws DraftLoadException {
        // Give each decline its own timestamp, one second apart
        Calendar calendar = new GregorianCalendar();
        for (DataRecordMetadata metadata : metadatas) {
            // GregorianCalendar is lenient by default, so second 60 rolls into the next minute.
            // Starting at 10:00:59, two declines get 10:01:00 and 10:01:01; even the first one is
            // one second after the current time.
            calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 1);
            mDataRecordStore.declineDraft(metadata, calendar.getTime().getTime());
        }
    }

    /**
     * Removes the sent record. Unlike requestDeleteUpload, it never recreates a dispatched draft.
     */
    public void uploadComplete(DataRecordMetadata metadata) {
        mDataRecordStore.deleteUpload(metadata);
    }

    public List<DataRecordMetadata> getUploads() {
        return mDataRecordStore.getUploads();
    }

    public DataRecord getInMemoryUpload() {
        return mDataRecordStore.getInMemoryUpload();
    }

    public Object getEmailAttachment(DataRecordMetadata metadata) throws DraftLoadException {
        // Null metadata returns null without touching the store.
        if (metadata == null) {
            return null;
        }

        return mDataRecordStore.getDataRecordEmailAttachment(metadata);
    }

    public void clearDitto() {
        mDataRecordStore.deleteAllDitto();
    }

    public void discardInMemoryDataRecord() {
        mDataRecordStore.discardInMemoryDataRecord();
    }

    /**
     * Applies data-source changes that saveItem and deleteItem deferred while a form used them.
     * Clearing mOpenFormItemIds first means no source is treated as in use from here on, including
     * by later saveItem calls.
     */
    public void processPendingUpdates() {
        mOpenFormItemIds.clear();
        Cursor cursor = null;
        try {
            cursor = getItemsTable().queryPendingUpdateAvailableItems();
            while (cursor.moveToNext()) {
                FormDefinitionMetadata metadata = ItemsTable.parse(cursor);
                try {
                    // Only source items are applied and cleared here. Pending items of any other
                    // type keep their flag.
                    if (metadata.isSource()) {
                        if (metadata.isRemoved()) {
                            DataSourceOpenHelper.deleteDataSource(mContext, metadata.getId());
                        } else {
                            // The cached content saved by saveItem replaces the source. Whether
                            // the name starts with "{MDS}" is passed through exactly as saveItem
                            // does.
                            DataSourceOpenHelper.createDataSourceFromCache(mContext, metadata.getId(), metadata.getName().startsWith("{MDS}"));
                        }
                        // The flag is cleared only after the change succeeds. On an exception the
                        // item stays pending, and the next call retries it.
                        getItemsTable().setPendingUpdateAvailable(metadata.getId(), false);
                    }
                } catch (Exception e) {
                    LogUtils.log(ApplicationStore.class, Level.ERROR, "Failed to save downloaded item " + metadata.getType() + " " + metadata.getId(), e);
                }
            }
        } finally {
            // The finally block closes the cursor even if iteration throws.
            IOUtils.closeQuietly(cursor);
        }
    }

    /**
     * Writes one downloaded item into the store for its type and then records its metadata in the
     * items table. Any exception is logged and skips the items-table update, so requireDownload
     * finds no newer stored timestamp and the item is fetched again on the next sync.
     */
    public void saveItem(FormDefinitionMetadata metadata, InputStream content) {
        long start = System.currentTimeMillis();
        try {
            if (metadata.isSource()) {
                // If item is in use add to open cache otherwise just update the database
                if (mOpenFormItemIds.contains(metadata.getId())) {
                    // The pending flag is saved with the metadata at the end of this method, and
                    // processPendingUpdates later swaps the cached content in.
                    metadata.setPendingUpdateAvailable(true);
                    DataSourceOpenHelper.createDataSourceInCache(mContext, metadata.getId(), content);
                } else {
                    // The old source is deleted before the new one is created, so the result is a
                    // replacement rather than a merge.
                    DataSourceOpenHelper.deleteDataSource(mContext, metadata.getId());
                    DataSourceOpenHelper.createDataSource(mContext, metadata.getId(), content, metadata.getName().startsWith("{MDS}"));
                }
            } else if (metadata.isBranding()) {
                BrandingOpenHelper.getInstance(mContext).addBrandingText(content);
            } else if (metadata.isBrandingLogo()) {
                BrandingOpenHelper.getInstance(mContext).addBrandingLogo(content);
            } else if (metadata.isResource() || metadata.isDataRecordAttachment()) {
                FileUtils.saveResourceFile(metadata.getId(), content);
            } else if (metadata.isDataRecord()) {
                String json = FileUtils.convertStreamToString(content);
                // When record storage is disabled, the pages are dropped before storing, so the
                // saved JSON carries no page answers.
                if (metadata.getDisableDataRecordStorage()) {
                    DataRecordModel model = JsonUtils.fromJson(json, DataRecordModel.class);
                    model.getPages().clear();
                    json = JsonUtils.toJson(model);
                }

                // The dispatched JSON is stored first, because createDispatchedDataRecord reads
                // the model back from this table.
                getDispatchedDRsTable().insertOrUpdate(metadata.getId(), json);
                DataRecordMetadata existingMetadata = mDataRecordStore.getDataRecordMetadataByDispatchedId(metadata.getId());
                if (existingMetadata == null) {
                    createDispatchedDataRecord(metadata.getId(), metadata);
                } else {
                    existingMetadata.setDispatchMetadata(metadata.getDispatchMetadata());
                    existingMetadata.setEditRequested(metadata.isEditRequested());
                    existingMetadata.setTags(getFormTagsTable().getTagsById(existingMetadata.getFormId()));
                    existingMetadata.setTimestamp(metadata.getTimestamp());
                    existingMetadata.setInMemory(metadata.getDisableDataRecordStorage());
                    updateDataRecordMetadata(existingMetadata);
                }
            } else if (metadata.isFormDefinition()) {
                String json = FileUtils.convertStreamToString(content);
                FormModel formModel = JsonUtils.fromJson(json, FormModel.class);
                // Name, description, state, visibility and deletable are copied from the parsed
                // definition into metadata, so the items-table row written below carries them.
                // Deletable comes from the definition's dispatch-declinable value.
                metadata.setName(formModel.getName());
                metadata.setDescription(formModel.getDescription());
                metadata.setState(formModel.getState());
                metadata.setVisibility(formModel.getInitiationMethod());
                metadata.setDeletable(formModel.getDispatchDeclinable());
                getFormsTable().insertOrUpdate(formModel.getIdentifier(), json, metadata.getTags(), FormUtils.extractDataSourceIds(formModel));
            } else if (metadata.isSupportInfo()) {
                String json = FileUtils.convertStreamToString(content);
                getSupportInfoTable().insertOrUpdateJsonContent(json);
            } else if (metadata.isConfiguration()) {
                String json = FileUtils.convertStreamToString(content);
                getConfigurationTable().insertOrUpdateJsonContent(json);
            }

            // Reached on success by every branch, and also for item types none of the branches
            // match.
            getItemsTable().insertOrUpdate(metadata);

            LogUtils.log(ApplicationStore.class, Level.INFO, "Processed " + metadata.getType() + " " + metadata.getId() + " in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            LogUtils.log(ApplicationStore.class, Level.ERROR, "Failed to save " + metadata.getType() + " " + metadata.getId(), e);
        }
    }

    /**
     * Removes one item from its store and from the items table. Exceptions are logged and not
     * rethrown, so a failed delete leaves the items row in place.
     */
    public void deleteItem(FormDefinitionMetadata metadata) {
        try {
            if (metadata.isSource()) {
                // If item is in use flag it as removed, otherwise just delete it
                if (mOpenFormItemIds.contains(metadata.getId())) {
                    getItemsTable().setRemoved(metadata.getId(), true);
                    getItemsTable().setPendingUpdateAvailable(metadata.getId(), true);
                } else {
                    DataSourceOpenHelper.deleteDataSource(mContext, metadata.getId());
                    getItemsTable().delete(metadata.getId());
                }
            } else if (metadata.isBranding()) {
                BrandingOpenHelper.getInstance(mContext).resetBranding();
                getItemsTable().delete(metadata.getId());
            } else if (metadata.isBrandingLogo()) {
                BrandingOpenHelper.getInstance(mContext).resetBrandingLogo();
                getItemsTable().delete(metadata.getId());
            } else if (metadata.isResource() || metadata.isDataRecordAttachment()) {
                FileUtils.deleteResourceFile(metadata.getId());
                getItemsTable().delete(metadata.getId());
            } else if (metadata.isDataRecord()) {
                DataRecordMetadata existingMetadata = mDataRecordStore.getDataRecordMetadataByDispatchedId(metadata.getId());
                if (existingMetadata != null) {
                    // The local draft built from this dispatch goes first, then the stored
                    // dispatched JSON and the item row.
                    mDataRecordStore.deleteDraft(existingMetadata);
                }
                getDispatchedDRsTable().delete(metadata.getId());
                getItemsTable().delete(metadata.getId());
            } else if (metadata.isFormDefinition()) {
                // The ditto is dropped in every case, since it was saved against this definition.
                mDataRecordStore.deleteDitto(metadata.getId());

                // Delete any form drafts as no longer valid
                List<DataRecordMetadata> metadatas = mDataRecordStore.getDraftsByForm(metadata.getId());
                // For example, if two drafts exist and the form is not in draft state, only the
                // removed flag is set. The definition stays in FormsTable, so getFormModel can
                // still open those drafts.
                if (metadatas.isEmpty() || metadata.isDraftState()) {
                    LogUtils.log(ApplicationStore.class, Level.INFO, "Deleting all drafts related to the following form because the form Definition has been removed: " + metadata.getName());
                    for (DataRecordMetadata metadataTemp : metadatas) {
                        mDataRecordStore.deleteDraft(metadataTemp);
                    }

                    getItemsTable().delete(metadata.getId());
                    getFormsTable().delete(metadata.getId());
                } else { // Drafts still exist, so only mark the form as removed
                    getItemsTable().setRemoved(metadata.getId(), true);
                }
            } else if (metadata.isSupportInfo()) {
                // Support info and configuration are each held as a single JSON document, so
                // deleting means clearing the whole table.
                getSupportInfoTable().deleteAllRows();
                getItemsTable().delete(metadata.getId());
            } else if (metadata.isConfiguration()) {
                getConfigurationTable().deleteAllRows();
                getItemsTable().delete(metadata.getId());
            }
        } catch (Exception e) {
            LogUtils.log(ApplicationStore.class, Level.ERROR, "Failed to save " + metadata.getType() + " " + metadata.getId(), e);
        }
    }

    public void saveSentItems(InputStream inputStream) throws IOException {
        getSentItemTable().saveSentItems(inputStream);
    }

    /**
     * Rewrites metadatas in place into the list of items to download. It deletes stored items the
     * server no longer lists, drops unchanged items and puts data records and sources last. It
     * relies on FormDefinitionMetadata equality for the contains checks.
     */
    public void filterDownloadList(List<FormDefinitionMetadata> metadatas, boolean isForceDownloadMode) {
        // Remove items that are not relevant any more.
        Cursor cursor = getItemsTable().query();
        try {
            while (cursor.moveToNext()) {
                FormDefinitionMetadata metadata = ItemsTable.parse(cursor);

                if (metadata.isRemoved()) {
                    // Items already flagged removed are never deleted here. In force mode they are
                    // appended so that they are downloaded again.
                    if (isForceDownloadMode && !metadatas.contains(metadata)) {
                        LogUtils.log(ApplicationStore.class, Level.INFO, "Adding removed item for upgrade " + metadata.getId());
                        metadatas.add(metadata);
                    }
                } else if (!metadatas.contains(metadata)) {
                    // deleteItem is called while the items cursor is still open. Sources used by
                    // the open form are only flagged, not deleted.
                    deleteItem(metadata);
                    LogUtils.log(ApplicationStore.class, Level.INFO, "Deleted " + metadata.getType() + " " + metadata.getId() + " (not found in download list)");
                }
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        // Remove items that do not have any changes
        Map<String, List<FormDefinitionMetadata>> map = new HashMap<>();
        Iterator<FormDefinitionMetadata> iterator = metadatas.iterator();
        while (iterator.hasNext()) {
            FormDefinitionMetadata metadata = iterator.next();
            // In force mode, short-circuiting skips requireDownload entirely, so its side effects
            // of deleting drafts and clearing the removed flag do not happen.
            if (isForceDownloadMode || requireDownload(metadata)) {
                List<FormDefinitionMetadata> list = map.get(metadata.getType());
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(metadata.getType(), list);
                }
                list.add(metadata);
                continue;
            }
            iterator.remove();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("{");

        // Rebuild the list grouped by type, with data records and sources last
        metadatas.clear();

        // "DataRecord" and "Source" are taken out of the map so they are appended after all other
        // types. The remaining types follow HashMap iteration order, which has no fixed sequence.
        List<FormDefinitionMetadata> dataRecordList = map.remove("DataRecord");
        List<FormDefinitionMetadata> sourceList = map.remove("Source");

        for (Map.Entry<String, List<FormDefinitionMetadata>> entry : map.entrySet()) {
            metadatas.addAll(entry.getValue());
            builder.append(entry.getKey());
            builder.append(": ");
            builder.append(entry.getValue().size());
            builder.append("; ");
        }
        if (dataRecordList != null) {
            metadatas.addAll(dataRecordList);
            builder.append("DataRecord");
            builder.append(": ");
            builder.append(dataRecordList.size());
            builder.append("; ");
        }
        if (sourceList != null) {
            metadatas.addAll(sourceList);
            builder.append("Source");
            builder.append(": ");
            builder.append(sourceList.size());
            builder.append("; ");
        }

        // For example, two items of another type, one DataRecord and three Source give the order
        // other, DataRecord, Source, and the log ends with "TOTAL: 6".
        int count = metadatas.size();
        builder.append("TOTAL: ");
        builder.append(count);
        builder.append('}');
        LogUtils.log(ApplicationStore.class, Level.INFO, "Items to download: " + builder.toString());
    }

    /**
     * Decides whether one item must be fetched: yes if the items table has no row for it, or if
     * the incoming timestamp is strictly newer. For example, stored 100 and incoming 100 means no,
     * while incoming 101 means yes.
     */
    private boolean requireDownload(FormDefinitionMetadata metadata) {
        boolean download;
        FormDefinitionMetadata storedValue = getItemsTable().getItem(metadata.getId());
        if (storedValue == null) {
            download = true;
        } else {
            download = metadata.getTimestamp() > storedValue.getTimestamp();

            // A newer version of a form in draft state invalidates its ditto and drafts
            if (download && storedValue.isDraftState()) {
                mDataRecordStore.deleteDitto(metadata.getId());

                List<DataRecordMetadata> metadatas = mDataRecordStore.getDraftsByForm(metadata.getId());
                for (DataRecordMetadata dataRecordMetadata : metadatas) {
                    mDataRecordStore.deleteDraft(dataRecordMetadata);
                }
            }

            // An unchanged item that is listed by the server again loses its removed flag instead
            // of being downloaded.
            if (!download && storedValue.isRemoved()) {
                getItemsTable().setRemoved(storedValue.getId(), false);
            }
        }
        return download;
    }

    private void createDispatchedDataRecord(String id) {
        // Looks up the metadata in the items table. If no row exists, the null ends in the other
        // overload's logged catch and no draft is created.
        createDispatchedDataRecord(id, readFormDefinitionMetadata(id));
    }

    /**
     * Builds a fresh draft from the dispatched JSON stored by saveItem. The parameter is then
     * reused for the record's form definition row, so deletable and tags come from the form rather
     * than the dispatch item.
     */
    private void createDispatchedDataRecord(String id, FormDefinitionMetadata metadata) {
        try {
            LogUtils.log(ApplicationStore.class, Level.INFO, "Creating dispatched data record for " + id);
            DataRecordModel dataRecordModel = getDispatchedDRsTable().getDataRecordsModel(id);
            DataRecord dataRecord = convertToDispatchedDataRecord(metadata, dataRecordModel);
            metadata = readFormDefinitionMetadata(dataRecord.getFormId());
            dataRecord.setDeletable(metadata.isDeletable());
            dataRecord.getMetadata().setTags(metadata.getTags());
            mDataRecordStore.saveDraft(dataRecord.getMetadata(), dataRecordModel);
        } catch (Exception e) {
            LogUtils.log(ApplicationStore.class, Level.ERROR, "Failed to create dispatched data record for " + id, e);
        }
    }

    /**
     * Failures are logged only, so the caller continues as if the metadata was saved.
     */
    private void updateDataRecordMetadata(DataRecordMetadata metadata) {
        try {
            mDataRecordStore.saveDraftMetadata(metadata);
        } catch (Exception e) {
            LogUtils.log(ApplicationStore.class, Level.ERROR, "Failed to update dispatched data record metadata", e);
        }
    }

    /**
     * The dispatched id comes from the model's identifier and the form id from its iteration id.
     * The dispatch details, edit flag, timestamp and in-memory flag come from the item metadata.
     */
    private DataRecord convertToDispatchedDataRecord(FormDefinitionMetadata formDefinitionMetadata, DataRecordModel model) throws IOException {
        DataRecordMetadata metadata = new DataRecordMetadata(DataRecordMetadata.DataRecordFormat.DISPATCHED);
        metadata.setName(model.getName());
        metadata.setDispatchedId(model.getIdentifier());
        metadata.setFormId(model.getIterationId());
        metadata.setDispatchMetadata(formDefinitionMetadata.getDispatchMetadata());
        metadata.setEditRequested(formDefinitionMetadata.isEditRequested());
        metadata.setTimestamp(formDefinitionMetadata.getTimestamp());
        metadata.setInMemory(formDefinitionMetadata.getDisableDataRecordStorage());
        return new DataRecord(metadata, model);
    }

    public FormModel getFormModel(String id) {
        return getFormsTable().getFormModel(id);
    }

    public FormModel getFormModelByFormId(String id) {
        return getFormsTable().getFormModelByFormId(id);
    }

    /**
     * Returns the first matching row, or null when the items table has no row for id. The cursor
     * is closed in both cases.
     */
    public FormDefinitionMetadata readFormDefinitionMetadata(String id) {
        Cursor cursor = getItemsTable().query(id);
        FormDefinitionMetadata metadata = cursor.moveToNext() ? ItemsTable.parse(cursor) : null;
        IOUtils.closeQuietly(cursor);
        return metadata;
    }

    public SupportInfo readSupportInfo() {
        String json = getSupportInfoTable().getJsonContent();
        // Both an empty and a null stored value give null rather than an empty object.
        // readConfiguration follows the same rule.
        return TextUtils.isEmpty(json) ? null : JsonUtils.fromJson(json, SupportInfo.class);
    }

    public Configuration readConfiguration() {
        String json = getConfigurationTable().getJsonContent();
        return TextUtils.isEmpty(json) ? null : JsonUtils.fromJson(json, Configuration.class);
    }

    /**
     * Wipes attachments, caches, cookies, records, the items database, branding and data sources.
     * The stored storage version and the in-memory id sets are left as they are.
     */
    public void reset() {
        AttachmentStore.getInstance().deleteAll();
        FileUtils.deleteAllCaches(mContext);
        CookieManager.getInstance().removeAllCookie();
        mDataRecordStore.deleteAll();
        ItemDatabaseHelper.getInstance(mContext).deleteAll();
        BrandingOpenHelper.getInstance(mContext).resetBranding();
        DataSourceOpenHelper.deleteAll(mContext);
        LogUtils.log(ApplicationStore.class, Level.INFO, "Application Reset by client");
    }

    public boolean isUpgradeNeeded() {
        // Any difference triggers an upgrade, whether the stored version is lower or higher.
        return UserSettings.getInstance().getStorageVersion() != VERSION;
    }

    public void upgrade() {
        if (!isUpgradeNeeded()) {
            return;
        }

        // Migration runs before the new version is saved, so if onUpgrade throws, the version
        // stays old and upgrade runs again next time.
        onUpgrade(UserSettings.getInstance().getStorageVersion());
        UserSettings.getInstance().saveStorageVersion(VERSION);
    }

    /**
     * For example, oldVersion 3 runs both steps; 4, 0 or -1 only renames backups; 5 runs nothing.
     */
    public void onUpgrade(int oldVersion) {
        if (oldVersion > 0 && oldVersion < BASE_64_PASS_VERSION) {
            // Storage from before Base64 passwords: migrate passwords and encrypt attachments
            EncryptionManager.getInstance().updateLegacyDbPasswords();
            AttachmentStore.getInstance().encryptLegacyAttachments();
        }

        if (oldVersion < ATTACHMENT_BACKUP) {
            AttachmentStore.getInstance().renameLegacyBackups();
        }
    }

    /**
     * Returns the new attachment's path, or null when the downloaded resource file is absent or no
     * attachment is created.
     */
    public String copyDataRecordAttachment(DataRecordMetadata metadata, Question question, String fileId, String name) {
        File file = FileUtils.getResourceFile(fileId);
        if (file.exists()) {
            Attachment attachment = AttachmentStore.getInstance().createImageAttachment(metadata, question, name, file.getPath(), true);
            return attachment != null ? attachment.getPath() : null;
        }
        return null;
    }

    private void convertDataRecordAttachments(DataRecordMetadata metadata, FormModel formModel, DataRecord record) throws FormIncompleteException {
        convertDataRecordAttachments(metadata, formModel, record.getPages());
    }

    /**
     * Walks every page and section, recursing into the pages nested in each row. It rewrites
     * attachment answers in place on the record that createForm passes to the Form.
     */
    private void convertDataRecordAttachments(DataRecordMetadata metadata, FormModel formModel, List<Page> pages) throws FormIncompleteException {
        for (Page page : pages) {
            for (Section section : page.getSections()) {
                if (section.getRows() != null) {
                    for (Row row : section.getRows()) {
                        convertDataRecordAttachments(metadata, formModel, row.getPages());
                    }
                }

                for (QuestionAnswer answer : section.getAnswers()) {
                    QuestionDataType dataType = QuestionDataType.fromValue(answer.getQuestionDataType());
                    // Only audio, file, signature and image answers carry attachments. Every other
                    // data type falls through untouched.
                    switch (dataType) {
                        case AUDIO:
                        case FILE:
                        case SIGNATURE:
                        case IMAGE:
                            // The question is searched for only in the first view's pages.
                            Question question = FormUtils.findQuestionRecursively(formModel.getViews().get(0).getPages(), answer.getQuestionId());
                            List<AttachmentAnswer> answers = (List) answer.getAnswers();
                            if (answers != null) {
                                for (AttachmentAnswer attachmentAnswer : answers) {
                                    // A non-empty identifier means the answer still points to a
                                    // downloaded resource file. After a successful copy, the
                                    // filename holds the local path and the identifier is cleared,
                                    // so the next open does not copy it again.
                                    if (!TextUtils.isEmpty(attachmentAnswer.getIdentifier())) {
                                        String identifier = attachmentAnswer.getIdentifier();
                                        // The whole open is aborted rather than leaving this
                                        // attachment unresolved.
                                        if (mDownloadingItemIds.contains(identifier)) {
                                            throw new FormIncompleteException();
                                        }
                                        identifier = copyDataRecordAttachment(metadata, question, identifier, attachmentAnswer.getFilename());
                                        if (!TextUtils.isEmpty(identifier)) {
                                            attachmentAnswer.setFilename(identifier);
                                            attachmentAnswer.setIdentifier(null);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Logs item counts on a new single-thread executor so the caller is not blocked. For example,
     * item type rows with counts 3 and 2 log "TOTAL: 5"; the record counts under "DRs" and the
     * open drafts are printed but not added to that total.
     */
    public void printItemsCountAsync() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            @SuppressLint("DefaultLocale")
            public void run() {
                StringBuilder builder = new StringBuilder("{");
                int count = 0;
                try (Cursor queryItemsCount = getItemsTable().queryItemsCount()) {
                    while (queryItemsCount.moveToNext()) {
                        String type = CursorUtils.getString(queryItemsCount, "_type");
                        int value = CursorUtils.getInt(queryItemsCount, "_count");
                        builder.append(String.format("%s: %d;", type, value));
                        count += value;
                    }
                }

                builder.append("DRs: {");
                ItemsCountStore itemsCountStore = new ItemsCountStore(mContext);
                for (ItemsCountStore.ItemType item : ItemsCountStore.ItemType.values()) {
                    int value = itemsCountStore.getCount(item);
                    if (value > 0) {
                        builder.append(String.format("%s: %d;", item, value));
                    }
                }

                try (Cursor openDrafts = DataRecordOpenHelper.getInstance(mContext).getTable().queryOpenDrafts()) {
                    int value = openDrafts.getCount();
                    if (value > 0) {
                        builder.append(String.format("%s: %d;", DataRecordMetadata.DataRecordFormat.OPEN, value));
                    }
                }
                builder.append("} TOTAL: ").append(count).append('}');
                LogUtils.log(ApplicationStore.class, Level.INFO, "Number of items at start: " + builder.toString());
            }
        });
    }

    public void copyTagsForDrafts() {
        ((DraftTagsTable) getDraftTagsTable()).copyFromFormTags();
    }

    public void copyTagsForOutbox() {
        ((OutboxTagsTable) getOutboxTagsTable()).copyFromFormTags();
    }

    private ItemsTable getItemsTable() {
        // The table is fetched from the helper singleton on each call rather than cached in a
        // field.
        return ItemDatabaseHelper.getInstance(mContext).getItemsTable();
    }

    private FormsTable getFormsTable() {
        return ItemDatabaseHelper.getInstance(mContext).getFormsTable();
    }

    private SupportInfoTable getSupportInfoTable() {
        return ItemDatabaseHelper.getInstance(mContext).getSupportInfoTable();
    }

    private ConfigurationTable getConfigurationTable() {
        return ItemDatabaseHelper.getInstance(mContext).getConfigurationTable();
    }

    private DispatchedDRsTable getDispatchedDRsTable() {
        return ItemDatabaseHelper.getInstance(mContext).getDispatchedDRsTable();
    }

    private SentItemTable getSentItemTable() {
        return ItemDatabaseHelper.getInstance(mContext).getSentItemTable();
    }

    private TagsTable getFormTagsTable() { return ItemDatabaseHelper.getInstance(mContext).getFormTagsTable(); }

    private TagsTable getDraftTagsTable() { return DataRecordOpenHelper.getInstance(mContext).getDraftTagsTable(); }

    private TagsTable getOutboxTagsTable() { return ItemDatabaseHelper.getInstance(mContext).getOutboxTagsTable(); }
}
