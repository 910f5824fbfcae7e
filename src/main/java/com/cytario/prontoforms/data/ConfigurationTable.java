package com.cytario.prontoforms.data;

import android.provider.BaseColumns;

/**
 * Holds the JSON of the last downloaded Configuration item in a single row.
 */
public class ConfigurationTable extends SingleRecordJsonTable {

    public static final String TABLE_NAME = "configuration";

    public ConfigurationTable(ItemDatabaseHelper helper) {
        super(helper, TABLE_NAME);
    }

    @Override
    protected String getCreateTableSql() {
        return "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Columns.JSON + " TEXT);";
    }
}
