/*
 * Holds the app's single SQLCipher database helper, which owns one data-records table and two tag
 * tables (draft and inbox). Most of its methods forward draft, open-record and ditto work to the
 * records table. getInstance builds the helper once, after loading the native libraries. The
 * constructor creates the tag tables first and passes them to the records table, so all three
 * share one helper. onCreate and onUpgrade hand the schema work to each table in a fixed order.
 * The list queries turn a cursor into DataRecordMetadata rows and close the cursor in a finally
 * block.
 */
package com.cytario.prontoforms.data.v4_0;

import android.content.Context;
import android.database.Cursor;

import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.prontoforms.data.DBUtil;
import com.cytario.prontoforms.data.DatabaseHelper;
import com.cytario.prontoforms.data.DraftLoadException;
import com.cytario.prontoforms.data.DraftTagsTable;
import com.cytario.prontoforms.data.InboxTagsTable;
import com.cytario.prontoforms.data.TagsTable;
import com.cytario.prontoforms.utils.IOUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public final class DataRecordOpenHelper extends DatabaseHelper {
    /**
     * The field is volatile so that double-checked locking in getInstance publishes a fully
     * constructed helper to other threads.
     */
    private static volatile DataRecordOpenHelper _instance;

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    public static final int VERSION_4 = 4;
    public static final int VERSION_5 = 5;
    public static final int VERSION_6 = 6;
    public static final int VERSION_7 = 7;
    public static final int VERSION_8 = 8;
    public static final int VERSION_9 = 9;

    public static final String DATABASE_NAME = "v4_0DataRecords";
    /**
     * This is passed to the base helper as the schema version, and the upgrade branches compare
     * the stored version against the VERSION_n constants above.
     */
    public static final int DATABASE_VERSION = DataRecordOpenHelper.VERSION_9;


    private DataRecordsTable mDataRecordsTable;
    /**
     * Field initializers run before the constructor body, so both tag tables already exist when
     * the constructor hands them to DataRecordsTable.
     */
    private TagsTable mDraftTagsTable = new DraftTagsTable(this);
    private TagsTable mInboxTagsTable = new InboxTagsTable(this);

    public static DataRecordOpenHelper getInstance(Context context) {
        if (_instance == null) {
            synchronized (DataRecordOpenHelper.class) {
                if (_instance == null) {
                    // The application context is used so the long-lived singleton does not keep a
                    // shorter-lived context; once the instance exists, the context passed on later
                    // calls is ignored.
                    context = context.getApplicationContext();
                    // The native libraries are loaded inside the lock and before construction, so
                    // this happens once, ahead of any database use.
                    DBUtil.loadDependantLibs(context);
                    _instance = new DataRecordOpenHelper(context);
                }
            }
        }

        return _instance;
    }

    private DataRecordOpenHelper(Context context) {
        super(context, DataRecordOpenHelper.DATABASE_NAME, DATABASE_VERSION);
        mDataRecordsTable = new DataRecordsTable(this, mDraftTagsTable, mInboxTagsTable);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The records table is created before the two tag tables.
        mDataRecordsTable.onCreate(db);
        mDraftTagsTable.onCreate(db);
        mInboxTagsTable.onCreate(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Each table gets only the old version and picks its own upgrade steps; the target version
        // is not used here.
        mDataRecordsTable.onUpgrade(db, from);
        mDraftTagsTable.onUpgrade(db, from);
        mInboxTagsTable.onUpgrade(db, from);

        // Databases older than VERSION_6 had no tag tables, so they are created after the
        // per-table upgrades. For example, from = 4 runs all three onUpgrade calls and then both
        // onCreate calls.
        if (from < VERSION_6) {
            /**
             * Create the draft and inbox tag tables.
             */
            mDraftTagsTable.onCreate(db);
            mInboxTagsTable.onCreate(db);
        }
    }

    /**
     * This does the same as getDataRecord.
     */
    public DataRecord loadDraft(DataRecordMetadata draftData) throws DraftLoadException {
        return getDataRecord(draftData);
    }

    public void deleteDraft(DataRecordMetadata id) {
        mDataRecordsTable.delete(id);
    }

    public void deleteOpenDataRecord(DataRecordMetadata id) {
        mDataRecordsTable.deleteOpenDataRecord(id);
    }

    public void replaceDraft(DataRecordMetadata id, DataRecordModel data) {
        mDataRecordsTable.replaceDraftModel(id, data);
    }

    public List<DataRecordMetadata> getDraftsList() {
        List<DataRecordMetadata> list = new ArrayList<DataRecordMetadata>();
        Cursor cur = mDataRecordsTable.queryDrafts(null, null, null);
        try {
            // Each row is parsed with DataRecordsTable.parse, and the finally block closes the
            // cursor even if parsing throws. With no rows the result is an empty list, not null.
            while (cur.moveToNext()) {
                list.add(DataRecordsTable.parse(cur));
            }
        } finally {
            IOUtils.closeQuietly(cur);
        }
        return list;
    }

    public DataRecordsTable getTable() {
        return mDataRecordsTable;
    }

    public void saveDraft(DataRecordMetadata mmd, DataRecordModel model) {
        mDataRecordsTable.saveDraftModel(mmd, model);
    }

    public boolean draftExists(DataRecordMetadata mmd) {
        boolean result = mDataRecordsTable.draftExists(mmd);
        return result;
    }

    /**
     * Returns null when no ditto model is stored for the form. Otherwise the model is wrapped in
     * new DITTO-format metadata that carries only the form id.
     */
    public DataRecord loadDitto(String formId) {
        DataRecordModel model = mDataRecordsTable.getDittoModel(formId);
        DataRecord newDataRecord = null;
        if (model != null) {
            DataRecordMetadata meta = new DataRecordMetadata(DataRecordMetadata.DataRecordFormat.DITTO);
            meta.setFormId(formId);
            newDataRecord = new DataRecord(meta, model);
        }
        return newDataRecord;
    }

    public void saveDitto(String formId, DataRecordModel model) {
        // The metadata is built the same way as in loadDitto: DITTO format plus the form id.
        DataRecordMetadata meta = new DataRecordMetadata(DataRecordMetadata.DataRecordFormat.DITTO);
        meta.setFormId(formId);
        mDataRecordsTable.saveDittoModel(meta, model);
    }

    public void deleteDitto (String formId) {
        mDataRecordsTable.deleteDitto(formId);
    }

    public void deleteAllDitto() {
        mDataRecordsTable.deleteAllDittoRows();
    }

    public DataRecord getDataRecord(DataRecordMetadata draftData) throws DraftLoadException {
        // A DraftLoadException from getDraftModel propagates to the caller. The caller's own
        // metadata object is reused in the returned record.
        DataRecordModel model = mDataRecordsTable.getDraftModel(draftData);
        return new DataRecord(draftData, model);
    }

    public DataRecordMetadata getDataRecordMetadata(String id) {
        return mDataRecordsTable.getDataRecordMetadata(id);
    }

    public DataRecordMetadata getDataRecordMetadataByDispatchedId(String id) {
        return mDataRecordsTable.getDataRecordMetadataByDispatchedId(id);
    }

    public DataRecordMetadata getDataRecordMetadataByClientId(String id) {
        return mDataRecordsTable.getDataRecordMetadataByClientId(id);
    }

    public List<DataRecordMetadata> getOpenDrafts() {
        List<DataRecordMetadata> list = new ArrayList<DataRecordMetadata>();
        Cursor cur = mDataRecordsTable.queryOpenDrafts();
        try {
            while (cur.moveToNext()) {
                list.add(DataRecordsTable.parse(cur));
            }
        } finally {
            IOUtils.closeQuietly(cur);
        }
        return list;
    }

    /**
     * Same cursor-to-list pattern as getDraftsList, filtered by form id.
     */
    public List<DataRecordMetadata> getDraftsByForm(String formid) {
        List<DataRecordMetadata> list = new ArrayList<DataRecordMetadata>();
        Cursor cur = mDataRecordsTable.queryDraftsByForm(formid);
        try {
            while (cur.moveToNext()) {
                list.add(DataRecordsTable.parse(cur));
            }
        } finally {
            IOUtils.closeQuietly(cur);
        }
        return list;
    }

    public void deleteAll() {
        mDataRecordsTable.deleteAllRows();
    }


    /**
     * Only the draft tag table has a getter; the inbox tag table is used only inside this helper.
     */
    public TagsTable getDraftTagsTable() {
        return mDraftTagsTable;
    }

}
