package com.cytario.prontoforms.data;

import android.provider.BaseColumns;

/**
 * Holds the JSON of the last downloaded SupportInfo item in a single row.
 */
public class SupportInfoTable extends SingleRecordJsonTable {

    public static final String TABLE_NAME = "support_info";

    public SupportInfoTable(ItemDatabaseHelper helper) {
        super(helper, TABLE_NAME);
    }

    @Override
    protected String getCreateTableSql() {
        return "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Columns.JSON + " TEXT);";
    }
}
