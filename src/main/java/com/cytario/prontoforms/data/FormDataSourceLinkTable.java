package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Links forms to DataSources.
 */
public class FormDataSourceLinkTable extends Table {

    /**
     * The table has no files and no URI routing. It is used only through the methods below, which
     * take the database from the caller.
     */
    public static final String TABLE_NAME = "form_data_source_link";
    public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item" + "/" + TABLE_NAME);

    /**
     * Add the table name to the column, with "." seperator.
     */
    public static String getFullName(String column) {
        // For example, getFullName("form_id") gives "form_data_source_link.form_id", which
        // qualifies the column in joins.
        return TABLE_NAME + "." + column;
    }

    /**
     * Columns of the form data source link table.
     */
    public interface Columns extends BaseColumns {
        String FORM_ID = "form_id";
        String DATA_SOURCE_ID = "data_source_id";
    }

    /**
     * SQL statement for creating a table linking form IDs to data source IDs.
     */
    private final static String CREATE_TABLE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT)",
            TABLE_NAME,
            Columns._ID,
            Columns.FORM_ID,
            Columns.DATA_SOURCE_ID);

    public FormDataSourceLinkTable(DatabaseHelper helper) {
        super(helper);
    }

    @Override
    public boolean matches(Uri uri) {
        // This always returns false, so the provider never routes a URI to this table.
        return false;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * @param formId The Form ID we want to Join on.
     * @return A cursor to the links of the given Form ID.
     */
    public Cursor queryByFormId(String formId) {
        return openReadable().query(TABLE_NAME, null, Columns.FORM_ID + " = ?", new String[] { formId }, null, null, null);
    }

    /**
     * @param dataSourceId The Data Source ID we want to Join on.
     * @return A cursor to the links of the given Data Source ID.
     */
    public Cursor queryByDataSourceId(String dataSourceId) {
        return openReadable().query(TABLE_NAME, null, Columns.DATA_SOURCE_ID + " = ?", new String[] { dataSourceId }, null, null, null);
    }

    /**
     * @param parentTable The database.
     * @param formId The parent Form ID associated to the given Data Source IDs.
     * @param dataSourceIds The Data Source IDs to Join.
     */
    public void insert(SQLiteDatabase parentTable, String formId, List<String> dataSourceIds) {
        // A null or empty list writes nothing and opens no transaction.
        if (dataSourceIds != null && !dataSourceIds.isEmpty()) {
            // If the caller already holds a transaction, as FormsTable.insert does, the link rows
            // commit or roll back with it. This method begins and ends a transaction only when
            // none is open.
            boolean externalTransaction = parentTable.inTransaction();
            if (!externalTransaction) {
                parentTable.beginTransaction();
            }
            try {
                insertAll(parentTable, formId, dataSourceIds);

                if (!externalTransaction) {
                    parentTable.setTransactionSuccessful();
                }
            } finally {
                if (!externalTransaction) {
                    parentTable.endTransaction();
                }
            }
        }
    }

    /**
     * Inserts all the given data source IDs into the database table with the given form ID.
     *
     * @param parentTable The database.
     * @param formId The parent Form ID associated to the given Data Source IDs.
     * @param dataSourceIds The IDs of the data sources to add.
     */
    private void insertAll(SQLiteDatabase parentTable, String formId, List<String> dataSourceIds) {
        // One row is written per list entry. There is no uniqueness constraint, so a repeated ID
        // gives repeated rows.
        for (String dataSourceId : dataSourceIds) {
            ContentValues values = new ContentValues();
            values.put(Columns.FORM_ID, formId);
            values.put(Columns.DATA_SOURCE_ID, dataSourceId);

            parentTable.insert(TABLE_NAME, null, values);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Deletes all the record associated with the given form ID.
     *
     * @param parentTable The database.
     * @param formId The parent form ID associate to the record the removed.
     */
    public void delete(SQLiteDatabase parentTable, String formId) {
        // Every link for this form is removed. The caller owns any transaction.
        parentTable.delete(TABLE_NAME, Columns.FORM_ID + " = ? ", new String[]{ formId });
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Deletes ALL the rows in the Form Data Source Link Table.
     */
    public void deleteAllRows(SQLiteDatabase parentTable) {
        // This opens no transaction of its own; the caller's transaction decides whether the
        // delete commits.
        parentTable.delete(TABLE_NAME, null, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * First, delete all the previous Data Source IDs associated with the given Form.
     * Second, update the Form Data Source Link Table with the given data source IDs (if not null or empty).
     *
     * @param parentTable The database.
     * @param formId The known associated form ID.
     * @param dataSourceIds The data source IDs to update with. Can be null or empty.
     */
    public void update(SQLiteDatabase parentTable, String formId, List<String> dataSourceIds) {
        // The form's whole link set is replaced by delete-then-insert under one transaction. A
        // null or empty list leaves the form with no links.
        boolean externalTransaction = parentTable.inTransaction();
        if (!externalTransaction) {
            parentTable.beginTransaction();
        }
        try {
            delete(parentTable, formId);

            if (dataSourceIds != null && !dataSourceIds.isEmpty()) {
                insertAll(parentTable, formId, dataSourceIds);
            }

            if (!externalTransaction) {
                parentTable.setTransactionSuccessful();
            }
        } finally {
            if (!externalTransaction) {
                parentTable.endTransaction();
            }
        }
    }

}
