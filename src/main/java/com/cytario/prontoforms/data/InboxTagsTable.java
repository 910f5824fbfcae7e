package com.cytario.prontoforms.data;

/**
 * The inbox_tags table: one row per (id, tag) pair.
 */
public class InboxTagsTable extends TagsTable {

    public static final String TABLE_NAME = "inbox_tags";

    /**
     * The tags of each grouped row joined by ",", as column "_tags".
     */
    public static final String GROUP_CONCAT = "GROUP_CONCAT(" + getFullName(Columns.FORM_TAG) + ") AS " + Columns.TAGS;

    public InboxTagsTable(DatabaseHelper helper) {
        super(helper, TABLE_NAME);
    }

    public static String getFullName(String column) {
        return TABLE_NAME + "." + column;
    }
}
