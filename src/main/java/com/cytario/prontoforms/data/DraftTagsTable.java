package com.cytario.prontoforms.data;

import android.database.Cursor;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.IOUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The draft_tags table (in the data records database): one row per (data record id, tag) pair.
 */
public class DraftTagsTable extends TagsTable {

    public static final String TABLE_NAME = "draft_tags";

    /**
     * The tags of each grouped row joined by ",", as column "_tags".
     */
    public static final String GROUP_CONCAT = "GROUP_CONCAT(" + getFullName(Columns.FORM_TAG) + ") AS " + Columns.TAGS;

    public DraftTagsTable(DatabaseHelper helper) {
        super(helper, TABLE_NAME);
    }

    public static String getFullName(String column) {
        return TABLE_NAME + "." + column;
    }

    /**
     * Gives each draft (a DRAFT record with no dispatched id) the tags of its form, replacing the
     * tags it had. The form tags live in the items database, so they are read from there.
     */
    public void copyFromFormTags() {
        Map<String, String> draftForms = new LinkedHashMap<>();
        SQLiteDatabase db = openWritable();
        Cursor cursor = db.query(DataRecordsTable.TABLE_NAME,
                new String[]{ DataRecordsTable.Columns.DATA_RECORD_ID, DataRecordsTable.Columns.FORM_ID },
                DataRecordsTable.Columns.DATA_RECORD_FORMAT + " = ? AND " + DataRecordsTable.Columns.DISPATCHED_ID + " IS NULL",
                new String[]{ DataRecordMetadata.DataRecordFormat.DRAFT.name() }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                draftForms.put(CursorUtils.getString(cursor, DataRecordsTable.Columns.DATA_RECORD_ID),
                        CursorUtils.getString(cursor, DataRecordsTable.Columns.FORM_ID));
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        TagsTable formTags = ItemDatabaseHelper.getInstance(getContext()).getFormTagsTable();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> draft : draftForms.entrySet()) {
                List<String> tags = formTags.getTagsById(draft.getValue());
                update(db, draft.getKey(), tags);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
