package com.cytario.prontoforms.data;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The outbox_tags table: one row per (data record id, tag) pair of the records waiting to upload.
 */
public class OutboxTagsTable extends TagsTable {

    public static final String TABLE_NAME = "outbox_tags";

    /**
     * The tags of each grouped row joined by ",", as column "_tags".
     */
    public static final String GROUP_CONCAT = "GROUP_CONCAT(" + getFullName(Columns.FORM_TAG) + ") AS " + Columns.TAGS;

    public OutboxTagsTable(DatabaseHelper helper) {
        super(helper, TABLE_NAME);
    }

    public static String getFullName(String column) {
        return TABLE_NAME + "." + column;
    }

    /**
     * Gives each outbox record the tags of its form, replacing the tags it had. Both tables are in
     * the same database, so this is one transaction.
     */
    public void copyFromFormTags() {
        SQLiteDatabase db = openWritable();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + Columns.FORM_ID + " IN (SELECT "
                    + UploadDRsTable.Columns.DATA_RECORD_ID + " FROM " + UploadDRsTable.TABLE_NAME + ")");
            db.execSQL("INSERT INTO " + TABLE_NAME + " (" + Columns.FORM_ID + ", " + Columns.FORM_TAG + ")"
                    + " SELECT " + UploadDRsTable.TABLE_NAME + "." + UploadDRsTable.Columns.DATA_RECORD_ID + ", "
                    + FormTagsTable.getFullName(Columns.FORM_TAG)
                    + " FROM " + UploadDRsTable.TABLE_NAME + " JOIN " + FormTagsTable.TABLE_NAME
                    + " ON " + UploadDRsTable.TABLE_NAME + "." + UploadDRsTable.Columns.FORM_ID + " = "
                    + FormTagsTable.getFullName(Columns.FORM_ID));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
